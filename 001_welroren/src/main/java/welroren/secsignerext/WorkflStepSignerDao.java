package welroren.secsignerext;

import welroren.workflow.bo.WorkflStepSigner;

/**
 * Data access for WorkflStepSigner rows; all behaviour comes from AbstractDao.
 */
public class WorkflStepSignerDao extends AbstractDao<WorkflStepSigner> {

	public WorkflStepSignerDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected WorkflStepSigner newEntity() {
		return new WorkflStepSigner();
	}
}
