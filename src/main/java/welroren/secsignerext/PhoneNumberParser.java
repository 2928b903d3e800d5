package welroren.secsignerext;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads phone numbers given in international form ("+49 170 1234567", "0049-170/1234567"), or as
 * a national number with a separate country code. Spaces, dashes, dots, slashes and brackets are
 * ignored; a number that does not fit E.164 (at most 15 digits) is not parsed.
 */
public final class PhoneNumberParser {

	/** The two-digit country calling codes; 1 and 7 have one digit, all others three. */
	private static final Set<Integer> TWO_DIGIT_CODES = Set.of(20, 27, 30, 31, 32, 33, 34, 36, 39, 40, 41, 43, 44, 45,
			46, 47, 48, 49, 51, 52, 53, 54, 55, 56, 57, 58, 60, 61, 62, 63, 64, 65, 66, 81, 82, 84, 86, 90, 91, 92, 93, 94,
			95, 98);

	private PhoneNumberParser() {
	}

	/** @return the number, or null if the text is empty or no number in international form */
	@Nullable
	public static PhoneNumber parse(@Nullable String number) {
		String digits = digits(number);
		if (digits == null || !(digits.startsWith("+") || digits.startsWith("00"))) {
			return null;
		}
		digits = digits.startsWith("+") ? digits.substring(1) : digits.substring(2);
		if (digits.isEmpty() || digits.charAt(0) == '0') {
			return null;
		}
		int length = digits.charAt(0) == '1' || digits.charAt(0) == '7' ? 1
				: digits.length() >= 2 && TWO_DIGIT_CODES.contains(Integer.parseInt(digits.substring(0, 2))) ? 2 : 3;
		return digits.length() <= length ? null : create(Integer.parseInt(digits.substring(0, length)), digits.substring(length));
	}

	/**
	 * @param countryCode the country calling code, with or without "+" or "00"
	 * @return the national number (a leading trunk 0 dropped) in that country, or null if either is
	 *         missing or invalid
	 */
	@Nullable
	public static PhoneNumber parse(@Nullable String number, @Nullable String countryCode) {
		String digits = digits(number);
		String code = digits(countryCode);
		if (digits == null || code == null) {
			return null;
		}
		code = code.replaceFirst("^(\\+|00)", "");
		if (!code.matches("[1-9]\\d{0,2}") || digits.startsWith("+")) {
			return null;
		}
		return create(Integer.parseInt(code), digits.replaceFirst("^0", ""));
	}

	/** @return the number under the first of the keys that has a value, or null */
	@Nullable
	public static PhoneNumber parse(@Nullable Map<String, ?> values, @NotNull List<String> keys) {
		String value = MapUtil.getString(values, keys.toArray(new String[0]));
		return parse(value);
	}

	/**
	 * @return true if both texts are empty or name the same number; texts that do not parse are
	 *         compared digit by digit
	 */
	public static boolean isSamePhoneNumber(@Nullable String first, @Nullable String second) {
		PhoneNumber a = parse(first);
		PhoneNumber b = parse(second);
		if (a != null && b != null) {
			return a.getNumber().equals(b.getNumber());
		}
		String x = digits(first);
		String y = digits(second);
		if (x == null && y == null) {
			return (first == null || first.trim().isEmpty()) && (second == null || second.trim().isEmpty());
		}
		return Objects.equals(x, y);
	}

	@Nullable
	private static PhoneNumber create(int countryCode, String national) {
		if (!national.matches("\\d{4,14}") || String.valueOf(countryCode).length() + national.length() > 15) {
			return null;
		}
		return new PhoneNumber(countryCode, national);
	}

	/** @return the text without separators, or null if it is empty or holds other characters */
	@Nullable
	private static String digits(@Nullable String text) {
		if (text == null) {
			return null;
		}
		String stripped = text.replaceAll("[\\s\\-./()]", "");
		return stripped.matches("\\+?\\d+") ? stripped : null;
	}
}
