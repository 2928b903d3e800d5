package welroren.secsignerext;

import welroren.user.bo.WorksFor;

/**
 * Data access for WorksFor rows; all behaviour comes from AbstractDao.
 */
public class WorksForDao extends AbstractDao<WorksFor> {

	public WorksForDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected WorksFor newEntity() {
		return new WorksFor();
	}
}
