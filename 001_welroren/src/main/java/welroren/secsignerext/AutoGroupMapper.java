package welroren.secsignerext;

import welroren.mobile.bo.OidcAutoGroup;

/**
 * Data access for OidcAutoGroup rows: the groups that OIDC logins are assigned to automatically.
 */
public class AutoGroupMapper extends AbstractDao<OidcAutoGroup> {

	public AutoGroupMapper(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected OidcAutoGroup newEntity() {
		return new OidcAutoGroup();
	}
}
