/*
 * Verifies WebAuthn attestation statements in three formats. forFormat maps a format string to a
 * constant, and verify then checks a statement against the authenticator data and the client data
 * hash. For packed with certificates and for fido-u2f, checkedLeaf parses the first certificate
 * and, outside conformance tests, checks that it is currently valid. The private verify then maps
 * a COSE algorithm number to a JCA Signature. Packed without certificates is self attestation and
 * is checked with the credential's own COSE key. Provider failures come out as a
 * FidoProtocolException.
 */
package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * The WebAuthn attestation statement formats this server verifies (WebAuthn section 8): none,
 * packed and fido-u2f.
 */
public enum AttestationFormats {
	NONE("none"),
	PACKED("packed"),
	FIDO_U2F("fido-u2f");

	/** Certificate extension id-fido-gen-ce-aaguid, which carries the authenticator's AAGUID. */
	private static final String AAGUID_EXTENSION = "1.3.6.1.4.1.45724.1.1.4";

	/**
	 * The format identifier as it appears in the attestation object.
	 */
	private final String format;

	AttestationFormats(String format) {
		this.format = format;
	}

	/** @throws FidoProtocolException for a format that is not supported */
	@NotNull
	public static AttestationFormats forFormat(String format) throws FidoProtocolException {
		// An exact, case-sensitive match against each constant in turn, so a value such as
		// "Packed" is rejected.
		for (AttestationFormats f : values()) {
			if (f.format.equals(format)) {
				return f;
			}
		}
		throw new FidoProtocolException("The FIDO attestation format " + format + " is not supported.");
	}

	/**
	 * Verifies the statement's signature over the authenticator data and the client data hash.
	 *
	 * @param conformanceTest true to accept attestation certificates outside their validity period
	 * @throws FidoProtocolException if the statement is malformed or its signature is wrong
	 */
	public AttestationResult verify(@NotNull AttestationStatement statement, @NotNull AuthenticatorData authData, @NotNull SortableBytes clientDataHash,
			boolean conformanceTest) throws FidoProtocolException, ParseException {
		// The signature covers these raw authenticator data bytes as received.
		byte[] authBytes = authData.getRawData().getBytes();
		byte[] hash = clientDataHash.getBytes();
		List<byte[]> certs = statement.getCertificates();
		try {
			switch (this) {
			case NONE:
				// For format none, any content in the statement is an error, and the result
				// carries type NONE and no certificates.
				if (!statement.isEmpty()) {
					throw new FidoProtocolException("The attestation statement of format none must be empty.");
				}
				return new AttestationResult(AttestationType.NONE, new ArrayList<>());
			case PACKED:
				Long alg = statement.getAlgorithm();
				byte[] sig = statement.getSignature();
				if (alg == null || sig == null) {
					throw new FidoProtocolException("The packed attestation statement lacks alg or sig.");
				}
				// Packed signs the authenticator data followed directly by the client data hash.
				byte[] signed = concat(authBytes, hash);
				if (certs.isEmpty()) {
					// Without certificates this is self attestation. The statement's alg must
					// equal the credential key's algorithm entry, and the signature is checked
					// with that key.
					Map<Long, Object> key = authData.getPublicKeyParameters();
					if (key == null || !alg.equals(key.get(CoseKeys.algorithm))) {
						throw new FidoProtocolException("The self attestation algorithm " + alg + " differs from the credential key's.");
					}
					if (!CoseKeys.verifyWithPublicKey(key, signed, sig)) {
						throw new FidoProtocolException("The self attestation signature is not valid.");
					}
					return new AttestationResult(AttestationType.SELF, certs);
				}
				X509Certificate leaf = checkedLeaf(certs, conformanceTest);
				// getExtensionValue returns the value still wrapped in DER, so the AAGUID is taken
				// as the last 16 bytes. When the extension is present, those bytes must equal the
				// authenticator data's AAGUID. A value shorter than 16 bytes, or a missing AAGUID,
				// fails.
				byte[] aaguidExt = leaf.getExtensionValue(AAGUID_EXTENSION);
				if (aaguidExt != null && (aaguidExt.length < 16 || authData.getAaguid() == null
						|| !Arrays.equals(Arrays.copyOfRange(aaguidExt, aaguidExt.length - 16, aaguidExt.length), authData.getAaguid().getBytes()))) {
					throw new FidoProtocolException("The AAGUID of the attestation certificate differs from the authenticator data's.");
				}
				// getBasicConstraints returns -1 for a certificate that is not a CA, so any other
				// value rejects it.
				if (leaf.getBasicConstraints() != -1) {
					throw new FidoProtocolException("The attestation certificate must not be a CA certificate.");
				}
				// The statement's alg, narrowed to int, selects the scheme used with the leaf
				// certificate's public key.
				if (!verify(leaf, alg.intValue(), signed, sig)) {
					throw new FidoProtocolException("The packed attestation signature is not valid.");
				}
				return new AttestationResult(AttestationType.BASIC, certs);
			// The default branch handles FIDO_U2F, the only constant left.
			default:
				if (certs.size() != 1 || statement.getSignature() == null) {
					throw new FidoProtocolException("The fido-u2f attestation statement needs exactly one certificate and a signature.");
				}
				X509Certificate u2fCert = checkedLeaf(certs, conformanceTest);
				// Accepts an EC key whose curve field has 256 bits. A key that is not EC, or a
				// field of another size, fails.
				if (!(u2fCert.getPublicKey() instanceof ECPublicKey)
						|| ((ECPublicKey) u2fCert.getPublicKey()).getParams().getCurve().getField().getFieldSize() != 256) {
					throw new FidoProtocolException("The fido-u2f attestation certificate has no P-256 key.");
				}
				Map<Long, Object> key = authData.getPublicKeyParameters();
				// Both coordinates must be byte arrays, because they form the uncompressed point
				// below.
				if (key == null || !(key.get(CoseKeys.xCoordinate) instanceof byte[]) || !(key.get(CoseKeys.yCoordinate) instanceof byte[])) {
					throw new FidoProtocolException("The fido-u2f credential key is no EC2 key.");
				}
				// The U2F signed data is a zero byte, the RP ID hash, the client data hash, the
				// credential ID, and then the public key as an uncompressed point (0x04, x, y).
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				data.write(0);
				data.writeBytes(authData.getRpIdHash().getBytes());
				data.writeBytes(hash);
				data.writeBytes(authData.getCredentialId().getBytes());
				data.write(4);
				data.writeBytes((byte[]) key.get(CoseKeys.xCoordinate));
				data.writeBytes((byte[]) key.get(CoseKeys.yCoordinate));
				// Here the signature is always checked as ES256, whatever the statement's alg
				// says.
				if (!verify(u2fCert, CoseAlgorithm.ES256.getValue(), data.toByteArray(), statement.getSignature())) {
					throw new FidoProtocolException("The fido-u2f attestation signature is not valid.");
				}
				return new AttestationResult(AttestationType.BASIC, certs);
			}
		} catch (GeneralSecurityException e) {
			throw new FidoProtocolException("Can't verify the " + format + " attestation: " + e.getMessage());
		}
	}

	private static X509Certificate checkedLeaf(List<byte[]> certs, boolean conformanceTest) throws GeneralSecurityException {
		// Only the first certificate is parsed. The whole list is passed on to the
		// AttestationResult unparsed.
		X509Certificate leaf = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(certs.get(0)));
		if (!conformanceTest) {
			// Outside conformance tests, a certificate that has expired or is not yet valid
			// throws, and verify turns that into a FidoProtocolException.
			leaf.checkValidity(new Date());
		}
		return leaf;
	}

	private static boolean verify(X509Certificate cert, int coseAlg, byte[] data, byte[] sig) throws GeneralSecurityException {
		// An unknown algorithm number gives null and is rejected as a GeneralSecurityException.
		CoseAlgorithm alg = CoseAlgorithm.fromValue(coseAlg);
		if (alg == null) {
			throw new GeneralSecurityException("unknown COSE algorithm " + coseAlg);
		}
		Signature s;
		switch (alg) {
		case ES256: s = Signature.getInstance("SHA256withECDSA"); break;
		case ES384: s = Signature.getInstance("SHA384withECDSA"); break;
		case ES512: s = Signature.getInstance("SHA512withECDSA"); break;
		case RS256: s = Signature.getInstance("SHA256withRSA"); break;
		case RS384: s = Signature.getInstance("SHA384withRSA"); break;
		case RS512: s = Signature.getInstance("SHA512withRSA"); break;
		case RS1: s = Signature.getInstance("SHA1withRSA"); break;
		case EdDSA: s = Signature.getInstance("Ed25519"); break;
		default:
			// Every constant not named above lands here. PS256 and PS384 get SHA-256 and SHA-384,
			// and any other constant gets SHA-512. The salt length is the hash length in bytes,
			// for example 256/8 = 32, and the trailer field is 1.
			int bits = alg == CoseAlgorithm.PS256 ? 256 : alg == CoseAlgorithm.PS384 ? 384 : 512;
			s = Signature.getInstance("RSASSA-PSS");
			s.setParameter(new PSSParameterSpec("SHA-" + bits, "MGF1", new MGF1ParameterSpec("SHA-" + bits), bits / 8, 1));
		}
		s.initVerify(cert.getPublicKey());
		s.update(data);
		return s.verify(sig);
	}

	/**
	 * Returns a new array holding a and then b, so lengths 37 and 32 give an array of 69 bytes.
	 */
	private static byte[] concat(byte[] a, byte[] b) {
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}
}
