package welroren.secsignerext;

import welroren.workflow.bo.ProcessAccess;

/**
 * Data access for ProcessAccess rows; all behaviour comes from AbstractDao.
 */
public class ProcessAccessDao extends AbstractDao<ProcessAccess> {

	public ProcessAccessDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected ProcessAccess newEntity() {
		return new ProcessAccess();
	}
}
