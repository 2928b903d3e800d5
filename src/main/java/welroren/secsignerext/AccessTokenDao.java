package welroren.secsignerext;

import welroren.mobile.bo.AccessToken;

/**
 * Data access for AccessToken rows; all behaviour comes from AbstractDao.
 */
public class AccessTokenDao extends AbstractDao<AccessToken> {

	public AccessTokenDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected AccessToken newEntity() {
		return new AccessToken();
	}
}
