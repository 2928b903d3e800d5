package welroren.secsignerext;

import welroren.mobile.bo.OidcAutoType;

/**
 * Data access for OidcAutoType rows: the user types that OIDC logins are given automatically.
 */
public class AutoUserTypeMapper extends AbstractDao<OidcAutoType> {

	public AutoUserTypeMapper(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected OidcAutoType newEntity() {
		return new OidcAutoType();
	}
}
