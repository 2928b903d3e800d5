package welroren.secsignerext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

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
