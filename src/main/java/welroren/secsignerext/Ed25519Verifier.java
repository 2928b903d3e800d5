package welroren.secsignerext;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.EdECPoint;
import java.security.spec.EdECPublicKeySpec;
import java.security.spec.NamedParameterSpec;

/**
 * Checks Ed25519 signatures (RFC 8032) made with a raw 32-byte public key, through the JDK's
 * provider.
 */
public final class Ed25519Verifier {

	private Ed25519Verifier() {
	}

	/** @return true if the JDK offers Ed25519 */
	public static boolean isAvailable() {
		try {
			KeyFactory.getInstance("Ed25519");
			return true;
		} catch (NoSuchAlgorithmException e) {
			return false;
		}
	}

	/**
	 * @param publicKey the encoded point: y little-endian, the top bit the parity of x
	 * @return true if the signature over the data is valid for the key; false for a bad signature or
	 *         key
	 */
	public static boolean verify(byte[] publicKey, byte[] data, byte[] signature) {
		if (publicKey == null || publicKey.length != 32) {
			Logger.error("Can't verify Ed25519 signature because the public key is not 32 bytes long");
			return false;
		}
		byte[] y = new byte[32];
		for (int i = 0; i < 32; i++) {
			y[i] = publicKey[31 - i];
		}
		boolean xOdd = (y[0] & 0x80) != 0;
		y[0] &= 0x7f;
		try {
			PublicKey key = KeyFactory.getInstance("Ed25519")
					.generatePublic(new EdECPublicKeySpec(NamedParameterSpec.ED25519, new EdECPoint(xOdd, new BigInteger(1, y))));
			Signature sig = Signature.getInstance("Ed25519");
			sig.initVerify(key);
			sig.update(data);
			return sig.verify(signature);
		} catch (GeneralSecurityException e) {
			Logger.error(e, "Can't verify Ed25519 signature: " + e.getMessage());
			return false;
		}
	}
}
