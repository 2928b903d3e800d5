package welroren.secsignerext;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Map;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Checks request values for e-mail addresses: a value that holds an '@' and is no URL must be a
 * valid e-mail address. URLs are checked for their syntax.
 */
public final class EmailAddressValidator {

	private static final Pattern EMAIL = Pattern.compile("^[^@\\s<>\"]+@[^@\\s<>\"]+\\.[^@\\s<>\"]+$");

	private EmailAddressValidator() {
	}

	/** Checks one value; null and empty values pass. */
	public static void validateValue(@Nullable String value) throws ValidationException {
		if (value == null || value.isBlank() || value.contains("://") || value.indexOf('@') < 0) {
			return;
		}
		if (!EMAIL.matcher(value.trim()).matches()) {
			throw new ValidationException("Invalid e-mail address: " + value);
		}
	}

	/** Checks each text value, also inside lists and arrays. */
	public static void validate(@NotNull Collection<?> values) throws ValidationException {
		for (Object value : values) {
			validateObject(value);
		}
	}

	/** Checks each text value of the map, also inside lists and arrays. */
	public static void validate(@NotNull Map<String, ?> values) throws ValidationException {
		validate(values.values());
	}

	/** Checks the e-mail settings of a theme: each of their values. */
	public static void validateEmailSettings(@NotNull Map<String, ?> settings) throws ValidationException {
		validate(settings);
	}

	/** Checks a URL: its syntax, and an e-mail address in it if it has no scheme. */
	public static void validate(@NotNull String url) throws ValidationException, MalformedURLException, URISyntaxException {
		validateValue(url);
		URI uri = new URI(url);
		if (uri.isAbsolute()) {
			uri.toURL();
		}
	}

	/** @return the value trimmed, null for null; checked as {@link #validateValue(String)} checks it */
	@Nullable
	public static String sanitize(@Nullable String value) throws ValidationException {
		validateValue(value);
		return value == null ? null : value.trim();
	}

	private static void validateObject(@Nullable Object value) throws ValidationException {
		if (value instanceof String) {
			validateValue((String) value);
		} else if (value instanceof Collection) {
			validate((Collection<?>) value);
		} else if (value instanceof Object[]) {
			for (Object o : (Object[]) value) {
				validateObject(o);
			}
		}
	}
}
