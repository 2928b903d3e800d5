package welroren.secsignerext;

import java.io.ByteArrayOutputStream;

import org.jetbrains.annotations.NotNull;

/**
 * Base32 text (RFC 4648 alphabet A-Z, 2-7), as TOTP shared secrets are given and handed out.
 */
public class Base32Codec {

	private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

	/**
	 * @return the bytes of the Base32 text; case, spaces and trailing '=' padding are ignored
	 * @throws IllegalArgumentException if the text has another character or is empty
	 */
	@NotNull
	public byte[] decode(@NotNull String text) {
		String digits = text.replace(" ", "").replaceAll("=+$", "").toUpperCase();
		if (digits.isEmpty()) {
			throw new IllegalArgumentException("Empty Base32 text.");
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int buffer = 0;
		int bits = 0;
		for (char c : digits.toCharArray()) {
			int value = ALPHABET.indexOf(c);
			if (value < 0) {
				throw new IllegalArgumentException("'" + c + "' is no Base32 character.");
			}
			buffer = (buffer << 5) | value;
			bits += 5;
			if (bits >= 8) {
				bits -= 8;
				out.write((buffer >> bits) & 0xff);
			}
		}
		return out.toByteArray();
	}

	/**
	 * @return the Base32 text of the bytes, without '=' padding
	 */
	@NotNull
	public String encode(@NotNull byte[] bytes) {
		StringBuilder text = new StringBuilder();
		int buffer = 0;
		int bits = 0;
		for (byte b : bytes) {
			buffer = (buffer << 8) | (b & 0xff);
			bits += 8;
			while (bits >= 5) {
				bits -= 5;
				text.append(ALPHABET.charAt((buffer >> bits) & 0x1f));
			}
		}
		if (bits > 0) {
			text.append(ALPHABET.charAt((buffer << (5 - bits)) & 0x1f));
		}
		return text.toString();
	}
}
