package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.workflow.bo.WorkflowContext;

/**
 * Data access for WorkflowContext rows: the workflow contexts of an organisation, in their sort
 * order. A context is only found or deleted within its organisation.
 */
public class WorkflowContextDao extends AbstractDao<WorkflowContext> {

	public WorkflowContextDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected WorkflowContext newEntity() {
		return new WorkflowContext();
	}

	/** @return the organisation's context with this id, or null if it has none */
	@Nullable
	public WorkflowContext load(@NotNull Long id, @NotNull Long orgId, @NotNull Connection con) throws SQLException {
		List<WorkflowContext> found = findByExample(filter(id, orgId), con);
		return found.isEmpty() ? null : found.get(0);
	}

	/** @return the contexts of the organisation in their sort order */
	@NotNull
	public List<WorkflowContext> findByUser(@NotNull Long orgId, @NotNull Connection con) throws SQLException {
		WorkflowContext filter = filter(null, orgId);
		filter.setOrderBy("sortOrder, " + filter.getIdName());
		return findByExample(filter, con);
	}

	/** Deletes the organisation's context with this id. @return the number of deleted rows */
	public long deleteContext(@NotNull Long id, @NotNull Long orgId, @NotNull Connection con) throws SQLException, ServiceException {
		return delete(filter(id, orgId), con);
	}

	private static WorkflowContext filter(Long id, Long orgId) {
		WorkflowContext filter = new WorkflowContext();
		filter.setId(id);
		filter.setOrgId(orgId);
		return filter;
	}
}
