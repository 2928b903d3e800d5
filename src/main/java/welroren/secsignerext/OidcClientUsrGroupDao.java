package welroren.secsignerext;

import welroren.mobile.bo.OidcClientUsrGroup;

/**
 * Data access for OidcClientUsrGroup rows; all behaviour comes from AbstractDao.
 */
public class OidcClientUsrGroupDao extends AbstractDao<OidcClientUsrGroup> {

	public OidcClientUsrGroupDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected OidcClientUsrGroup newEntity() {
		return new OidcClientUsrGroup();
	}
}
