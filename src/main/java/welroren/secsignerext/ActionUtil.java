package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.DayOfWeek;
import java.time.format.TextStyle;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.regex.Matcher;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.user.bo.IdProfile;
import welroren.user.bo.UserId;
import welroren.workflow.bo.WorkflApprType;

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
	 * @return the text of the tag in the language of the user's ID profile (the request's language
	 *         when it names none) with its first "%s" filled with the argument; the tag itself when
	 *         it has no text
	 */
	@NotNull
	public static String getLocalizedMessage(@NotNull String tag, @Nullable String argument, @Nullable Long userIdId) {
		String language = RequestContext.getCurrent().getLanguage();
		if (userIdId != null) {
			try {
				UserId user = ServiceLocator.getInstance().resolve(UserIdRepository.class).getById(userIdId);
				IdProfile profile = user == null || user.getName() == null ? null
						: ServiceLocator.getInstance().getIdProfileService().getIdProfileForUser(user.getName(), user.getOrgId());
				if (profile != null && profile.getLanguage() != null) {
					language = profile.getLanguage();
				}
			} catch (SecSignException e) {
				Logger.warn("Cannot read the language of user " + userIdId + ": " + e.getMessage());
			}
		}
		String text = getLocalizedString(tag, language, null);
		if (text == null) {
			return tag;
		}
		return text.replaceFirst("%s", Matcher.quoteReplacement(argument == null ? "" : argument));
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

	/**
	 * @return the short name of the signer type ("user", "group", "external", ...); the names have
	 *         no translations, so it is the same in every language; null without a type
	 */
	@Nullable
	public static String getSignerTypeName(@Nullable Integer signerType, @Nullable String language, @Nullable Long orgId) {
		return signerType == null ? null : SignerType2.getTypeName(signerType.intValue());
	}

	/**
	 * @return the name of the day of the week (1 Monday to 7 Sunday) in the language, or in the
	 *         locale without one; the number as text for any other value
	 */
	@NotNull
	public static String getDayName(int day, @Nullable String language, @Nullable String locale) {
		if (day < 1 || day > 7) {
			return String.valueOf(day);
		}
		String tag = language != null && !language.isEmpty() ? language : locale == null ? "" : locale;
		return DayOfWeek.of(day).getDisplayName(TextStyle.FULL, Locale.forLanguageTag(tag.replace('_', '-')));
	}

	/**
	 * @return the description of the signature approval type (table WorkflApprType), the same in
	 *         every language as the descriptions have no translations; the id as text if it has none
	 */
	@Nullable
	public static String getSigApprovalDescription(@Nullable Long sigApprovalId, @Nullable String language, @Nullable Long orgId) {
		if (sigApprovalId == null) {
			return null;
		}
		RequestContext context = RequestContext.getCurrent();
		Connection con = null;
		try {
			con = context.openConnection();
			WorkflApprType type = new EntityTypeDao<>(WorkflApprType::new).findById(sigApprovalId, con);
			return type != null && type.getDescription() != null ? type.getDescription() : String.valueOf(sigApprovalId);
		} catch (SQLException | ServiceException e) {
			Logger.error(e);
			return String.valueOf(sigApprovalId);
		} finally {
			context.closeConnection(con);
		}
	}
}
