package welroren.secsignerext;

import welroren.workflow.bo.WorkflDocAccess;

/**
 * Data access for WorkflDocAccess rows; all behaviour comes from AbstractDao.
 */
public class DocRestrictionDao extends AbstractDao<WorkflDocAccess> {

	public DocRestrictionDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected WorkflDocAccess newEntity() {
		return new WorkflDocAccess();
	}
}
