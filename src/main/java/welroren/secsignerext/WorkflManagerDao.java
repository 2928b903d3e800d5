package welroren.secsignerext;

import welroren.workflow.bo.WorkflowManager;

/**
 * Data access for WorkflowManager rows; all behaviour comes from AbstractDao.
 */
public class WorkflManagerDao extends AbstractDao<WorkflowManager> {

	public WorkflManagerDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected WorkflowManager newEntity() {
		return new WorkflowManager();
	}
}
