package welroren.secsignerext;

import java.security.SecureRandom;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Checks and random values for e-mail addresses, tokens and PINs.
 */
public final class EmailValidator {

	private static final String ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	private EmailValidator() {
	}

	/**
	 * @param alphabet the characters to draw from; null for letters and digits
	 * @return a random string of the given length, drawn with a secure random source
	 */
	@NotNull
	public static String randomString(@Nullable String alphabet, int length) {
		String chars = alphabet == null ? ALPHANUMERIC : alphabet;
		SecureRandom rnd = RequestContext.getSecureRandom();
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(chars.charAt(rnd.nextInt(chars.length())));
		}
		return sb.toString();
	}
}
