package welroren.secsignerext;

import welroren.workflow.bo.WorkflAccess;

/**
 * Data access for WorkflAccess rows: the access of users and groups to workflows.
 */
public class WorkflAccessDao extends AbstractDao<WorkflAccess> {

	public WorkflAccessDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected WorkflAccess newEntity() {
		return new WorkflAccess();
	}
}
