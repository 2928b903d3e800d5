package welroren.secsignerext;

import welroren.secpki.bo.TrustedCA;

/**
 * Data access for TrustedCA rows; all behaviour comes from AbstractDao.
 */
public class TrustedCaRepository extends AbstractDao<TrustedCA> {

	public TrustedCaRepository(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected TrustedCA newEntity() {
		return new TrustedCA();
	}
}
