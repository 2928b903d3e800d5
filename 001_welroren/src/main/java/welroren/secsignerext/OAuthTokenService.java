package welroren.secsignerext;

import java.security.SecureRandom;

/**
 * The token service of the OpenID provider: random values for codes and tokens.
 */
public class OAuthTokenService {

	private static final SecureRandom RANDOM = new SecureRandom();

	private OAuthTokenService() {
	}

	/** Returns {@code length} bytes from a cryptographically strong random source. */
	public static byte[] randomBytes(int length) {
		byte[] bytes = new byte[length];
		RANDOM.nextBytes(bytes);
		return bytes;
	}
}
