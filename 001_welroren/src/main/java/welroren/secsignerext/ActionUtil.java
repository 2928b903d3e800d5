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

	/**
	 * @return the title of the portfolio state in the language, or null if it has no text there
	 */
	@Nullable
	public static String getStatusName(int stateId, @Nullable String language, @Nullable Long orgId) {
		return getLocalizedString(PortfolioState.fromStateId(stateId).getTitleCode(), language, orgId);
	}

	/**
	 * @return the name of the workflow action type; the names have no translations, so it is the
	 *         same in every language
	 */
	public static String getActionTypeName(int actionTypeId, @Nullable String language, @Nullable Long orgId) {
		return ActionCodeUtil.getActionTypeName(actionTypeId);
	}
}
