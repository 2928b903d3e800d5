package welroren.secsignerext;

import welroren.workflow.bo.WorkflAdmin;

/**
 * Data access for WorkflAdmin rows: the administrators of workflows.
 */
public class WorkflAdminDao extends AbstractDao<WorkflAdmin> {

	public WorkflAdminDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected WorkflAdmin newEntity() {
		return new WorkflAdmin();
	}
}
