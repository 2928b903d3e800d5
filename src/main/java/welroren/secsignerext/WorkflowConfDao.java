package welroren.secsignerext;

import welroren.workflow.bo.WorkflowConf;

/**
 * Data access for WorkflowConf rows; all behaviour comes from AbstractDao.
 */
public class WorkflowConfDao extends AbstractDao<WorkflowConf> {

	public WorkflowConfDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected WorkflowConf newEntity() {
		return new WorkflowConf();
	}
}
