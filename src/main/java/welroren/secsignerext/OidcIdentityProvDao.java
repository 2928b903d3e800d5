package welroren.secsignerext;

import welroren.mobile.bo.OidcIdentityProv;

/**
 * Data access for OidcIdentityProv rows; all behaviour comes from AbstractDao.
 */
public class OidcIdentityProvDao extends AbstractDao<OidcIdentityProv> {

	public OidcIdentityProvDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected OidcIdentityProv newEntity() {
		return new OidcIdentityProv();
	}
}
