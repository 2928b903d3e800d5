package welroren.secsignerext;

import welroren.ca.certmanage.bo.CrtProfExtKeyUsg;

/**
 * Data access for CrtProfExtKeyUsg rows; all behaviour comes from AbstractDao.
 */
public class CrtProfExtKeyUsgDao extends AbstractDao<CrtProfExtKeyUsg> {

	public CrtProfExtKeyUsgDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected CrtProfExtKeyUsg newEntity() {
		return new CrtProfExtKeyUsg();
	}
}
