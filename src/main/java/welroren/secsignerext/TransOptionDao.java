package welroren.secsignerext;

import welroren.webforms.bo.WFormTransOption;

/**
 * Data access for WFormTransOption rows; all behaviour comes from AbstractDao.
 */
public class TransOptionDao extends AbstractDao<WFormTransOption> {

	public TransOptionDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected WFormTransOption newEntity() {
		return new WFormTransOption();
	}
}
