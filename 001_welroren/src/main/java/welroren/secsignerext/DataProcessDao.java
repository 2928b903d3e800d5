package welroren.secsignerext;

import welroren.workflow.bo.DataProcess;

/**
 * Data access for DataProcess rows; all behaviour comes from AbstractDao.
 */
public class DataProcessDao extends AbstractDao<DataProcess> {

	public DataProcessDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected DataProcess newEntity() {
		return new DataProcess();
	}
}
