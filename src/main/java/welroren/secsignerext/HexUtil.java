package welroren.secsignerext;

/**
 * Hexadecimal text of byte arrays and back.
 */
public final class HexUtil {

	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	private HexUtil() {
	}

	/**
	 * @return the bytes as upper-case hex digits, or null for null
	 */
	public static String toHex(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		char[] out = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			out[2 * i] = DIGITS[(bytes[i] >> 4) & 0xF];
			out[2 * i + 1] = DIGITS[bytes[i] & 0xF];
		}
		return new String(out);
	}

	/**
	 * @return the bytes as upper-case hex digit pairs between separators, e.g. "0A 1B"
	 */
	public static String toHex(byte[] bytes, char separator) {
		StringBuilder sb = new StringBuilder();
		String hex = toHex(bytes);
		for (int i = 0; i < hex.length(); i += 2) {
			sb.append(i > 0 ? String.valueOf(separator) : "").append(hex, i, i + 2);
		}
		return sb.toString();
	}

	/**
	 * @return the bytes of the hex digits (upper or lower case)
	 * @throws IllegalArgumentException if the text has an odd length or a non-hex character
	 */
	public static byte[] decode(String hex) {
		if (hex.length() % 2 != 0) {
			throw new IllegalArgumentException("Odd number of hex digits: " + hex.length());
		}
		byte[] out = new byte[hex.length() / 2];
		for (int i = 0; i < out.length; i++) {
			int hi = Character.digit(hex.charAt(2 * i), 16);
			int lo = Character.digit(hex.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0) {
				throw new IllegalArgumentException("Not a hex string: " + hex);
			}
			out[i] = (byte) (hi << 4 | lo);
		}
		return out;
	}
}
