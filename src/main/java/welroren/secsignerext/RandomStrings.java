package welroren.secsignerext;

import java.security.SecureRandom;

import org.jetbrains.annotations.NotNull;

/**
 * Random strings for tickets and one-time codes, drawn from a SecureRandom.
 */
public final class RandomStrings {

	private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final SecureRandom RANDOM = new SecureRandom();

	private RandomStrings() {
	}

	/** @return a new random string of 32 letters and digits */
	@NotNull
	public static String generate() {
		StringBuilder sb = new StringBuilder(32);
		for (int i = 0; i < 32; i++) {
			sb.append(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length())));
		}
		return sb.toString();
	}
}
