package welroren.secsignerext;

import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * The languages of mail templates: a template's language id is the position (from 1) of its
 * language code among the supported languages.
 */
public final class EmailAddressUtil {

	private static final List<String> LANGUAGES = List.of("de", "en", "fr", "it", "pl");

	private EmailAddressUtil() {
	}

	/** @return the id of the language code ("en", "de_DE", ...), 0 for an unknown or missing one */
	public static int getLanguageId(@Nullable String languageCode) {
		if (languageCode == null || languageCode.length() < 2) {
			return 0;
		}
		return LANGUAGES.indexOf(languageCode.substring(0, 2).toLowerCase(Locale.ROOT)) + 1;
	}

	/** @return the language code of the id, or null for an unknown id */
	@Nullable
	public static String getLanguageCode(int languageId) {
		return languageId >= 1 && languageId <= LANGUAGES.size() ? LANGUAGES.get(languageId - 1) : null;
	}
}
