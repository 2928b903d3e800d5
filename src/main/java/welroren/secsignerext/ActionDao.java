package welroren.secsignerext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.workflow.bo.WflActionOption;

/**
 * Data access for the workflow actions: an action is the set of WflActionOption rows that share
 * its id.
 */
public class ActionDao extends AbstractDao<WflActionOption> {

	public ActionDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected WflActionOption newEntity() {
		return new WflActionOption();
	}

	/**
	 * Copies the options of the action into a new action, with the given action type, signature
	 * approval and access type in place of those of each option where they are not null.
	 *
	 * @return the id of the new action
	 */
	@NotNull
	public Long deriveAction(@NotNull Long workflowActionId, @Nullable Long actionTypeId, @Nullable Long sigApprovalId, @Nullable Long accessTypeId,
			@NotNull Connection con) throws SQLException, ValidationException, ServiceException {
		WflActionOption filter = new WflActionOption();
		filter.setWorkflowActionId(workflowActionId);
		Long newActionId = nextActionId(con);
		for (WflActionOption option : findByExample(filter, con)) {
			option.setWorkflowActionId(newActionId);
			if (actionTypeId != null) {
				option.setWflActionTypeId(actionTypeId);
			}
			if (sigApprovalId != null) {
				option.setSigApprovalId(sigApprovalId);
			}
			if (accessTypeId != null) {
				option.setAccessTypeId(accessTypeId);
			}
			insert(option, con, false);
		}
		return newActionId;
	}

	/**
	 * Creates an action with one option for each access type and each pair of action type and
	 * signature approval (those two lists are paired by position); the first option is the default.
	 *
	 * @return the id of the new action
	 */
	@NotNull
	public Long create(@NotNull List<Long> accessTypeIds, @NotNull List<Long> actionTypeIds, @NotNull List<Long> sigApprovalIds,
			@NotNull Connection con) throws SQLException, ValidationException, ServiceException {
		Long newActionId = nextActionId(con);
		boolean first = true;
		for (Long accessTypeId : accessTypeIds) {
			for (int i = 0; i < actionTypeIds.size(); i++) {
				WflActionOption option = newEntity();
				option.setWorkflowActionId(newActionId);
				option.setWflActionTypeId(actionTypeIds.get(i));
				option.setSigApprovalId(sigApprovalIds.get(i));
				option.setAccessTypeId(accessTypeId);
				option.setDfltAlternative(first);
				first = false;
				insert(option, con, false);
			}
		}
		return newActionId;
	}

	/**
	 * Creates an action with the single default option of the action type, the signature level as
	 * its signature approval and access type 1 (no access protection).
	 *
	 * @return the id of the new action
	 */
	@NotNull
	public Long insert(@NotNull Long actionTypeId, @NotNull Long signatureLevel, @NotNull Connection con)
			throws SQLException, ValidationException, ServiceException {
		return create(List.of(1L), List.of(actionTypeId), List.of(signatureLevel), con);
	}

	/** Deletes the options of the action. @return how many were deleted */
	public long deleteAction(@NotNull Long workflowActionId, @NotNull Connection con) throws SQLException, ServiceException {
		WflActionOption filter = new WflActionOption();
		filter.setWorkflowActionId(workflowActionId);
		return delete(filter, con);
	}

	/** @return an action id no option uses yet */
	@NotNull
	private static Long nextActionId(@NotNull Connection con) throws SQLException {
		try (PreparedStatement st = con.prepareStatement("SELECT MAX(workflowActionId) FROM WflActionOption"); ResultSet rs = st.executeQuery()) {
			return rs.next() ? rs.getLong(1) + 1 : 1L;
		}
	}
}
