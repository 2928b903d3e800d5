package welroren.secsignerext;

import welroren.mobile.bo.OidcClient;

/**
 * Data access for OidcClient rows; all behaviour comes from AbstractDao.
 */
public class OidcClientDao extends AbstractDao<OidcClient> {

	public OidcClientDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected OidcClient newEntity() {
		return new OidcClient();
	}
}
