/*
 * Reads COSE public keys from CBOR and uses them to describe keys or verify signatures. parse and
 * parseMap turn a CBOR map into a map keyed by integer labels that holds Long or byte[] values.
 * describe and verifyWithPublicKey read that map through the label constants, whose meaning
 * depends on the key type. verifyWithPublicKey picks the curve or RSA parameters from the key type
 * and then either calls Ed25519Verifier on the raw data or passes to verifySignature.
 * verifySignature hashes the data with getHashAlgorithm and dispatches on the algorithm family.
 */
package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

/**
 * Parse COSE Public Keys
 */
public class CoseKeys {

	/**
	 * curve and modulus share label -1, and xCoordinate and exponent share -2. One map slot
	 * therefore means different things for EC and RSA keys, and it must be read according to kty.
	 */
	public final static Long keyType = 1L;
	public final static Long algorithm = 3L;
	public final static Long curve = -1L;
	public final static Long xCoordinate = -2L;
	public final static Long yCoordinate = -3L;
	public final static Long modulus = -1L;
	public final static Long exponent = -2L;

	/**
	 * Parse a COSE public key
	 */
	public static Map<Long, Object> parse(byte[] coseKeyBytes) throws IOException {
		ByteArrayInputStream bain = new ByteArrayInputStream(coseKeyBytes);
		CborReader rdr = new CborReader(bain);
		return parseMap(rdr);
	}

	public static Map<Long, Object> parseMap(CborReader rdr) throws IOException {
		// The entry count from the header drives the loop below.
		long numKeys = rdr.readLength();
		Map<Long, Object> map = new HashMap<>();

		for (int i = 0; i < numKeys; i++) {
			// Each entry key is read as an integer label.
			Long key = rdr.readLong();
			CborHeader typeInfo = rdr.readHeader();
			// major types: 0 = unsigned int, 1 = negative int, 2 = byte string
			if (typeInfo.getMajorType() == 0 || typeInfo.getMajorType() == 1) {
				map.put(key, rdr.readLong());
			} else if (typeInfo.getMajorType() == 2) {
				map.put(key, rdr.readBytes());
			} else {
				throw new IllegalArgumentException("Can't parse public Key because type for value " + key + " is not implemented: " + CborHeader.typeName(typeInfo.getMajorType()));
			}
		}
		return map;
	}

	/**
	 * Describe the COSE Key
	 * 
	 * @param coseKey Key from {@link #parse(byte[])}
	 * @return string describing the Key params
	 */
	public static String describe(Map<Long, Object> coseKey) {
		StringBuilder sb = new StringBuilder();
		// kty and alg must both be present and stored as Long. Otherwise the unboxing throws
		// NullPointerException or the cast throws ClassCastException.
		int kty = ((Long) coseKey.get(keyType)).intValue();
		int alg = ((Long) coseKey.get(algorithm)).intValue();
		sb.append("Algorithm: ");
		if (alg == CoseAlgorithm.ES256.getValue()) {
			sb.append("ECDSA w/ SHA-256");
		} else if (alg == CoseAlgorithm.ES384.getValue()) {
			sb.append("ECDSA w/ SHA-384");
		} else if (alg == CoseAlgorithm.ES512.getValue()) {
			sb.append("ECDSA w/ SHA-512");
		} else if (alg == CoseAlgorithm.PS256.getValue()) {
			sb.append("RSASSA-PSS w/ SHA-256");
		} else if (alg == CoseAlgorithm.PS384.getValue()) {
			sb.append("RSASSA-PSS w/ SHA-384");
		} else if (alg == CoseAlgorithm.PS512.getValue()) {
			sb.append("RSASSA-PSS w/ SHA-512");
		} else if (alg == CoseAlgorithm.RS256.getValue()) {
			sb.append("RSASSA-PKCS1-v1_5 w/ SHA-256");
		} else if (alg == CoseAlgorithm.RS384.getValue()) {
			sb.append("RSASSA-PKCS1-v1_5 w/ SHA-384");
		} else if (alg == CoseAlgorithm.RS512.getValue()) {
			sb.append("RSASSA-PKCS1-v1_5 w/ SHA-512");
		} else if (alg == CoseAlgorithm.RS1.getValue()) {
			sb.append("RSASSA-PKCS1-v1_5 w/ SHA-1");
		} else if (alg == CoseAlgorithm.EdDSA.getValue()) {
			sb.append("EdDSA");
		} else {
			// An algorithm outside the listed constants is still described by its number rather
			// than rejected.
			sb.append("Unknown (" + alg + ")");
		}

		sb.append(", Type: ");
		byte[] x, y;
		switch (kty) {
		case 1: // Octet Key Pair
			sb.append("Elliptic Curve (OKP)");
			int crv = ((Long) coseKey.get(curve)).intValue();
			// Only curve 6 gets a scheme name for OKP keys. Any other curve value is printed as
			// unknown, but its X value is still appended.
			if (crv == 6) { 
				sb.append(", Scheme: Ed25519 (Curve25519 w/ SHA-512)");
			} else {
				sb.append(", Curve: Unknown (" + crv + ")");
			}
			x = (byte[]) coseKey.get(xCoordinate);
			sb.append(", X-Pos: " + Base64Codec.encode(x));
			break;

		case 2: // Elliptic Curve
			sb.append("Elliptic Curve (EC2)");
			crv = ((Long) coseKey.get(curve)).intValue();
			switch (crv) {
			case 1:
				sb.append(", Curve: secp256r1 (NIST P-256)");
				break;
			case 2:
				sb.append(", Curve: secp384r1 (NIST P-384)");
				break;
			case 3:
				sb.append(", Curve: secp521r1 (NIST P-521)");
				break;
			// Curve 8 is named here, yet verifyWithPublicKey rejects it, so a key can be
			// describable but not verifiable.
			case 8:
				sb.append(", Curve: secp256k1");
				break;
			default:
				sb.append(", Curve: Unknown (" + crv + ")");
				break;
			}
			x = (byte[]) coseKey.get(xCoordinate);
			y = (byte[]) coseKey.get(yCoordinate);
			sb.append(", X-Pos: " + Base64Codec.encode(x));
			sb.append(", Y-Pos: " + Base64Codec.encode(y));
			break;

		case 3: // RSA
			sb.append("RSA");
			byte[] mod = (byte[]) coseKey.get(modulus);
			byte[] pub = (byte[]) coseKey.get(exponent);
			sb.append(", Modulus: " + Base64Codec.encode(mod));
			sb.append(", Exponent: " + Base64Codec.encode(pub));
			break;

		// An unknown kty is printed as a number directly after the Type label, with no key
		// parameters.
		default:
			sb.append("Unknown (" + kty + ")");
		}
		return sb.toString();
	}

	/**
	 * Returns a fresh, unused digest per call. EdDSA maps to SHA-512 here, but the OKP branch of
	 * verifyWithPublicKey never calls this.
	 */
	public static Digest getHashAlgorithm(CoseAlgorithm alg) {
		if (alg == null) {
			throw new IllegalArgumentException("Can't get hash algorithm because COSE alg is null");
		}

		switch (alg) {
		case ES256:
		case PS256:
		case RS256:
			return new Sha256Digest();
		case ES384:
		case PS384:
		case RS384:
			return new Sha384Digest();
		case EdDSA:
		case ES512:
		case PS512:
		case RS512:
			return new Sha512Digest();
		case RS1:
			return new Sha1Digest();
		default:
			throw new IllegalArgumentException("Can't get hash algorithm because COSE alg has the unknown value " + alg);
		}
	}

	public static boolean verifySignature(CoseAlgorithm alg, CertificateProfile certProfile, byte[] modulus, byte[] exponent, byte[] data, byte[] signature) throws ParseException {
		if (alg == null) {
			throw new IllegalArgumentException("Can't verify COSE signature because alg is null");
		}

		// The data is hashed once here, and each verifier below receives the digest rather than
		// the raw data.
		Digest digestAlg = getHashAlgorithm(alg);
		digestAlg.update(data);
		byte[] toBeSigned = digestAlg.digest();

		boolean verOk;

		// The ECDSA signature must be a DER sequence, and the cast fails with ClassCastException
		// otherwise. certProfile supplies the curve and the public point, so it must be non-null
		// on this branch, while modulus and exponent are unused.
		if (alg == CoseAlgorithm.ES256 || alg == CoseAlgorithm.ES384 || alg == CoseAlgorithm.ES512) {
			EcdsaVerifier verifier = new EcdsaVerifier(certProfile.getCurve());
			ASN1Sequence sigData = (ASN1Sequence) AsnReader.read(signature);
			verOk = verifier.verify(sigData, toBeSigned, certProfile);
		}
		else if (alg == CoseAlgorithm.PS256 || alg == CoseAlgorithm.PS384 || alg == CoseAlgorithm.PS512) {
			// The PSS salt length equals the digest length, for example 32 bytes for PS256 and 64
			// for PS512.
			int saltLength = digestAlg.getDigestLength();

			// BigInteger(1, ...) reads the bytes as an unsigned big-endian number, so a modulus
			// starting with byte 0x80 stays positive instead of becoming negative.
			CertificateRequestParams certParams = new CertificateRequestParams(new BigInteger(1, modulus), new BigInteger(1, exponent));
			verOk = RsaVerifier.verify(signature, toBeSigned, saltLength, digestAlg.getAlgorithmOid(), certParams);
		}
		else if (alg == CoseAlgorithm.RS256 || alg == CoseAlgorithm.RS384 || alg == CoseAlgorithm.RS512 || alg == CoseAlgorithm.RS1) {
			CertificateRequestParams certParams = new CertificateRequestParams(new BigInteger(1, modulus), new BigInteger(1, exponent));
			// RS1 also reaches this branch, with the SHA-1 digest chosen by getHashAlgorithm.
			verOk = RsaVerifier.verify(signature, toBeSigned, 0, digestAlg.getAlgorithmOid(), certParams);
		}
		else {
			throw new IllegalArgumentException("Can't verify COSE signature because alg has the unknown value " + alg);
		}
		
		// A mismatch is logged with the signature and the digest, and it returns false instead of
		// throwing.
		if(!verOk) {
			Logger.error("Can't verify signature because the sig " + HexUtil.toHex(signature) + " doesn't match the expected hash " + HexUtil.toHex(toBeSigned));
		}
		return verOk;	
	}
	
	public static boolean verifyWithPublicKey(Map<Long, Object> coseKey, byte[] data, byte[] signature) throws ParseException {
		boolean verOk;
		
		// Only kty and alg are checked up front. A missing curve or coordinate surfaces later as a
		// NullPointerException or ClassCastException.
		if (coseKey == null || !coseKey.containsKey(keyType) || !coseKey.containsKey(algorithm)) {
			throw new IllegalArgumentException("Can't parse COSE public key because it's null or missing the kty or alg parameter");
		}
		
		int keyTypeNum = ((Long) coseKey.get(keyType)).intValue();
		CoseAlgorithm alg = CoseAlgorithm.fromValue(((Long) coseKey.get(algorithm)).intValue());
		
		switch (keyTypeNum) {
		case 1:
			// Octet Key Pair
			byte[] x = (byte[]) coseKey.get(CoseKeys.xCoordinate);
			int crv = ((Long) coseKey.get(CoseKeys.curve)).intValue();
			// The Ed25519 path verifies over the unhashed data and does not compare the key's alg
			// value with EdDSA.
			if (crv == 6) { 
				// Curve25519 w/ SHA-512 EdDSA
				verOk = Ed25519Verifier.verify(x, data, signature);
			}
			else {
				throw new IllegalArgumentException("Can't parse COSE public key because OKP curveType is not supported: " + crv);
			}
			break;
			
		case 2:
			// Elliptic Curve
			EcCurve curve;
			crv = ((Long) coseKey.get(CoseKeys.curve)).intValue();
			switch (crv) {
			case 1:
				curve = new P256Curve();
				break;
			case 2:
				curve = new P384Curve();
				break;
			case 3:
				curve = new P521Curve();
				break;
			case 8:
				throw new IllegalArgumentException("Can't parse COSE public key because EC curveType SecP521k1 is not yet supported.");
			default:
				throw new IllegalArgumentException("Can't parse COSE public key because EC curveType is not supported: " + crv);
			}

			x = (byte[]) coseKey.get(CoseKeys.xCoordinate);
			byte[] y = (byte[]) coseKey.get(CoseKeys.yCoordinate);	
			// The EC point is built from unsigned X and Y, and null RSA parameters are passed
			// because the ECDSA branch does not read them.
			CertificateProfile profile = new CertificateProfile(curve, new BigInteger(1, x), new BigInteger(1, y));
			verOk = verifySignature(alg, profile, null, null, data, signature);
			break;
			
		case 3:
			// RSA
			byte[] modulus = (byte[]) coseKey.get(CoseKeys.modulus);
			byte[] exponent = (byte[]) coseKey.get(CoseKeys.exponent);
			// The RSA key's alg value alone decides between PSS and PKCS#1 v1.5 padding in
			// verifySignature.
			verOk = verifySignature(alg, null, modulus, exponent, data, signature);
			break;
			
		default:
			throw new IllegalArgumentException("Can't parse COSE public key because kty has the unknown value " + keyTypeNum);
		}
		
		return verOk;
	}
}
