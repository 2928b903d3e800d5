package welroren.secsignerext;

import welroren.bo.Country;

/**
 * Data access for Country rows; all behaviour comes from AbstractDao.
 */
public class CountryDao extends AbstractDao<Country> {

	public CountryDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected Country newEntity() {
		return new Country();
	}
}
