package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.jetbrains.annotations.Nullable;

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
			WorkflApprType type = new AbstractDao<WorkflApprType>(context, null) {
				@Override
				protected WorkflApprType newEntity() {
					return new WorkflApprType();
				}
			}.findById(sigApprovalId, con);
			return type != null && type.getDescription() != null ? type.getDescription() : String.valueOf(sigApprovalId);
		} catch (SQLException | ServiceException e) {
			Logger.error(e);
			return String.valueOf(sigApprovalId);
		} finally {
			context.closeConnection(con);
		}
	}
}
