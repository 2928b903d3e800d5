package welroren.secsignerext;

import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

/**
 * Checks of values entered by users.
 */
public final class InputValidator {

	private static final Pattern EMAIL_ADDRESS = Pattern.compile("[^@\\s]+@[^@\\s.]+(\\.[^@\\s.]+)+");
	/** characters that would end or break out of a mail header or HTML attribute */
	private static final Pattern FORBIDDEN_CHARS = Pattern.compile("[<>\"'\\p{Cntrl}]");

	private InputValidator() {
	}

	/** @return true if the text is one mail address: local part, '@' and a dotted domain */
	public static boolean isValidEmailAddress(@Nullable String text) {
		return text != null && EMAIL_ADDRESS.matcher(text).matches();
	}

	/** @return true if the text holds a markup character ({@code < > " '}) or a control character */
	public static boolean containsForbiddenChars(@Nullable String text) {
		return text != null && FORBIDDEN_CHARS.matcher(text).find();
	}

	/**
	 * @return the value as given
	 * @throws ValidationException if the value holds a forbidden character
	 */
	@Nullable
	public static String validate(@Nullable String value) throws ValidationException {
		if (containsForbiddenChars(value)) {
			throw new ValidationException("The value contains a forbidden character.");
		}
		return value;
	}

	/** @throws ValidationException naming the first of the keys whose value in the map holds a forbidden character */
	public static void checkCharacters(@Nullable java.util.Map<String, Object> values, String... keys) throws ValidationException {
		for (String key : keys) {
			Object value = values == null ? null : values.get(key);
			if (value != null && containsForbiddenChars(value.toString())) {
				throw new ValidationException("The value of '" + key + "' contains a forbidden character.");
			}
		}
	}
}
