/*
 * Builds COSE public keys by hand in CBOR from freshly generated P-256 and Ed25519 key pairs and
 * parses them with CoseKeys.parse. verifyWithPublicKey must accept a signature the JDK made and
 * reject it for other data or after one bit of it is flipped. fixed and bstr produce the
 * byte-string entries of the key map.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** WebAuthn credential keys in COSE form: parsed from CBOR and used to check assertion signatures. */
class CoseKeysTest {

	/**
	 * A coordinate must take exactly 32 bytes; BigInteger.toByteArray adds a leading zero byte
	 * when the top bit is set, giving 33 bytes, and keeping the last 32 drops it.
	 */
	static byte[] fixed(java.math.BigInteger v) {
		byte[] b = v.toByteArray();
		return Arrays.copyOfRange(b, b.length - 32, b.length);
	}

	/**
	 * Writes the one-byte map key, a header byte and a one-byte length before the value, so a
	 * value must be shorter than 256 bytes; the 32-byte keys here fit.
	 */
	static byte[] bstr(int key, byte[] value) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(key);
		out.write(0x58);
		out.write(value.length);
		out.writeBytes(value);
		return out.toByteArray();
	}

	@Test
	void es256KeyChecksSignature() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
		gen.initialize(new ECGenParameterSpec("secp256r1"));
		KeyPair pair = gen.generateKeyPair();
		ECPublicKey pub = (ECPublicKey) pair.getPublic();
		ByteArrayOutputStream cose = new ByteArrayOutputStream();
		// The fixed prefix opens the map and holds its entries before the coordinates; the
		// describe check below shows they give ECDSA with SHA-256 on secp256r1.
		cose.writeBytes(new byte[] { (byte) 0xa5, 0x01, 0x02, 0x03, 0x26, 0x20, 0x01 });
		cose.writeBytes(bstr(0x21, fixed(pub.getW().getAffineX())));
		cose.writeBytes(bstr(0x22, fixed(pub.getW().getAffineY())));
		Map<Long, Object> key = CoseKeys.parse(cose.toByteArray());

		byte[] data = "authenticatorData|clientDataHash".getBytes();
		Signature s = Signature.getInstance("SHA256withECDSA");
		s.initSign(pair.getPrivate());
		s.update(data);
		byte[] sig = s.sign();
		assertTrue(CoseKeys.verifyWithPublicKey(key, data, sig));
		// The same signature over other bytes must be rejected.
		assertFalse(CoseKeys.verifyWithPublicKey(key, "other".getBytes(), sig));
		assertTrue(CoseKeys.describe(key).startsWith("Algorithm: ECDSA w/ SHA-256, Type: Elliptic Curve (EC2), Curve: secp256r1"));
	}

	@Test
	void ed25519KeyChecksSignature() throws Exception {
		KeyPair pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
		byte[] spki = pair.getPublic().getEncoded();
		// In the JDK's X.509 encoding of an Ed25519 public key the raw 32-byte key comes last, so
		// it is cut from the end.
		byte[] raw = Arrays.copyOfRange(spki, spki.length - 32, spki.length);
		ByteArrayOutputStream cose = new ByteArrayOutputStream();
		cose.writeBytes(new byte[] { (byte) 0xa4, 0x01, 0x01, 0x03, 0x27, 0x20, 0x06 });
		cose.writeBytes(bstr(0x21, raw));
		Map<Long, Object> key = CoseKeys.parse(cose.toByteArray());

		Signature s = Signature.getInstance("Ed25519");
		s.initSign(pair.getPrivate());
		s.update("data".getBytes());
		byte[] sig = s.sign();
		assertTrue(CoseKeys.verifyWithPublicKey(key, "data".getBytes(), sig));
		// Flipping one bit of the signature must make the check fail.
		sig[0] ^= 1;
		assertFalse(CoseKeys.verifyWithPublicKey(key, "data".getBytes(), sig));
	}
}
