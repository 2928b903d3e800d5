package welroren.secsignerext;

import welroren.secpki.bo.LicenceCounter;

/**
 * Data access for the single row of the licence counters; all behaviour comes from AbstractDao.
 */
public class LicenceCounterDao extends AbstractDao<LicenceCounter> {

	public LicenceCounterDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected LicenceCounter newEntity() {
		return new LicenceCounter();
	}
}
