package welroren.secsignerext;

import welroren.secpki.bo.TrustedCAAccess;

/**
 * Data access for TrustedCAAccess rows; all behaviour comes from AbstractDao.
 */
public class TrustedCAAccessDao extends AbstractDao<TrustedCAAccess> {

	public TrustedCAAccessDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected TrustedCAAccess newEntity() {
		return new TrustedCAAccess();
	}
}
