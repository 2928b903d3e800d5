package welroren.secsignerext;

import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

/**
 * Checks of values entered by users.
 */
public final class InputValidator {

	private static final Pattern EMAIL_ADDRESS = Pattern.compile("[^@\\s]+@[^@\\s.]+(\\.[^@\\s.]+)+");

	private InputValidator() {
	}

	/** @return true if the text is one mail address: local part, '@' and a dotted domain */
	public static boolean isValidEmailAddress(@Nullable String text) {
		return text != null && EMAIL_ADDRESS.matcher(text).matches();
	}
}
