package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.workflow.bo.WflActionOption;

/**
 * Data access for WflActionOption rows: the alternatives (action type, signature approval, access
 * type) of a workflow action. The default alternative comes first.
 */
public class ActionTypeDao extends AbstractDao<WflActionOption> {

	public ActionTypeDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected WflActionOption newEntity() {
		return new WflActionOption();
	}

	/** @return the options of the workflow action, the default alternative first */
	@NotNull
	public List<WflActionOption> getActionOptions(@NotNull Long workflowActionId, @NotNull Connection con) throws SQLException {
		WflActionOption filter = new WflActionOption();
		filter.setWorkflowActionId(workflowActionId);
		filter.setOrderBy("dfltAlternative DESC, wflActionTypeId, sigApprovalId, accessTypeId");
		return findByExample(filter, con);
	}

	public boolean hasMultipleOptions(@NotNull Long workflowActionId, @NotNull Connection con) throws SQLException {
		return getActionOptions(workflowActionId, con).size() > 1;
	}

	/**
	 * @return one option per pair of action type and signature approval, in the given order; the
	 *         access types of one such alternative are listed by {@link #getAccessTypeIds}
	 */
	@NotNull
	public static List<WflActionOption> distinctActions(@NotNull List<WflActionOption> options) {
		List<WflActionOption> result = new ArrayList<>();
		List<List<Long>> seen = new ArrayList<>();
		for (WflActionOption option : options) {
			List<Long> key = java.util.Arrays.asList(option.getWflActionTypeId(), option.getSigApprovalId());
			if (!seen.contains(key)) {
				seen.add(key);
				result.add(option);
			}
		}
		return result;
	}

	/** @return the action type of the workflow action's default option, or null without options */
	@Nullable
	public Long getActionTypeId(@NotNull Long workflowActionId, @NotNull Connection con) throws SQLException {
		return first(getActionTypeIds(workflowActionId, con));
	}

	/** @return the distinct action types of the workflow action's options */
	@NotNull
	public List<Long> getActionTypeIds(@NotNull Long workflowActionId, @NotNull Connection con) throws SQLException {
		return distinct(workflowActionId, WflActionOption::getWflActionTypeId, con);
	}

	@Nullable
	public Long getAccessTypeId(@NotNull Long workflowActionId, @NotNull Connection con) throws SQLException {
		return first(getAccessTypeIds(workflowActionId, con));
	}

	@NotNull
	public List<Long> getAccessTypeIds(@NotNull Long workflowActionId, @NotNull Connection con) throws SQLException {
		return distinct(workflowActionId, WflActionOption::getAccessTypeId, con);
	}

	@Nullable
	public Long getSigApprovalTypeId(@NotNull Long workflowActionId, @NotNull Connection con) throws SQLException {
		return first(getSigApprovalTypeIds(workflowActionId, con));
	}

	@NotNull
	public List<Long> getSigApprovalTypeIds(@NotNull Long workflowActionId, @NotNull Connection con) throws SQLException {
		return distinct(workflowActionId, WflActionOption::getSigApprovalId, con);
	}

	/**
	 * Chooses one alternative of the workflow action: the options of other action types or
	 * signature approvals are removed, so the chosen pair (with its access types) is left.
	 */
	public void setAlternative(@NotNull Long workflowActionId, @NotNull Long actionTypeId, @NotNull Long sigApprovalId, @NotNull Connection con)
			throws SQLException, ServiceException {
		for (WflActionOption option : getActionOptions(workflowActionId, con)) {
			if (!actionTypeId.equals(option.getWflActionTypeId()) || !sigApprovalId.equals(option.getSigApprovalId())) {
				WflActionOption filter = new WflActionOption();
				filter.setWorkflowActionId(workflowActionId);
				filter.setWflActionTypeId(option.getWflActionTypeId());
				filter.setSigApprovalId(option.getSigApprovalId());
				filter.setAccessTypeId(option.getAccessTypeId());
				delete(filter, con);
			}
		}
	}

	/**
	 * Chooses one access type of the workflow action: the options with another access type are
	 * removed.
	 */
	public void selectAccessType(@NotNull Long workflowActionId, @NotNull Long accessTypeId, @NotNull Connection con) throws SQLException, ServiceException {
		for (WflActionOption option : getActionOptions(workflowActionId, con)) {
			if (!accessTypeId.equals(option.getAccessTypeId())) {
				WflActionOption filter = new WflActionOption();
				filter.setWorkflowActionId(workflowActionId);
				filter.setWflActionTypeId(option.getWflActionTypeId());
				filter.setSigApprovalId(option.getSigApprovalId());
				filter.setAccessTypeId(option.getAccessTypeId());
				delete(filter, con);
			}
		}
	}

	@Nullable
	private static Long first(List<Long> ids) {
		return ids.isEmpty() ? null : ids.get(0);
	}

	private List<Long> distinct(Long workflowActionId, Function<WflActionOption, Long> column, Connection con) throws SQLException {
		List<Long> ids = new ArrayList<>();
		for (WflActionOption option : getActionOptions(workflowActionId, con)) {
			Long id = column.apply(option);
			if (id != null && !ids.contains(id)) {
				ids.add(id);
			}
		}
		return ids;
	}
}
