package welroren.secsignerext;

import welroren.ca.certmanage.bo.CrtProfExpiryWrn;

/**
 * Data access for CrtProfExpiryWrn rows (the expiry warning times of certificate profiles); all
 * behaviour comes from AbstractDao.
 */
public class CrtProfExpiryWrnDao extends AbstractDao<CrtProfExpiryWrn> {

	public CrtProfExpiryWrnDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected CrtProfExpiryWrn newEntity() {
		return new CrtProfExpiryWrn();
	}
}
