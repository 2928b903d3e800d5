package welroren.secsignerext;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.jetbrains.annotations.Nullable;

/**
 * Texts of the signature portal's actions and documents, looked up by their message tag.
 */
public final class ActionUtil {

	private ActionUtil() {
	}

	/**
	 * @return the text of the message tag in the language, from the {@code messages} bundle that
	 *         serves every organisation, or null if there is none
	 */
	@Nullable
	public static String getLocalizedString(@Nullable String tag, @Nullable String language, @Nullable Long orgId) {
		if (tag == null) {
			return null;
		}
		try {
			return ResourceBundle.getBundle("messages", Locale.forLanguageTag(language == null ? "" : language)).getString(tag);
		} catch (MissingResourceException e) {
			return null;
		}
	}
}
