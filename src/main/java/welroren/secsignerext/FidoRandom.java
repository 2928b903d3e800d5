package welroren.secsignerext;

import java.security.SecureRandom;

/**
 * Random values of WebAuthn ceremonies: challenges (standard Base64) and user handles (Base64url),
 * 32 random bytes each.
 */
public final class FidoRandom {

	private static final SecureRandom RANDOM = new SecureRandom();

	private FidoRandom() {
	}

	public static String newChallenge() {
		return Base64Codec.encode(randomBytes());
	}

	public static String newUserHandle() {
		return Base64Codec.encodeBase64Url(randomBytes());
	}

	private static byte[] randomBytes() {
		byte[] b = new byte[32];
		RANDOM.nextBytes(b);
		return b;
	}
}
