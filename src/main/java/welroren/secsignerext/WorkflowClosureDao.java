package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflClosure;

/**
 * Data access for WorkflClosure rows: the closure mails configured for workflow templates.
 */
public class WorkflowClosureDao extends AbstractDao<WorkflClosure> {

	public WorkflowClosureDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected WorkflClosure newEntity() {
		return new WorkflClosure();
	}

	/** @return the closures of the workflow template */
	@NotNull
	public List<WorkflClosure> findByTemplateId(@NotNull Long workflowTemplateId, @NotNull Connection con) throws SQLException {
		WorkflClosure filter = newEntity();
		filter.setWorkflowTemplateId(workflowTemplateId);
		return findByExample(filter, con);
	}
}
