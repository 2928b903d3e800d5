package welroren.secsignerext;

import welroren.mobile.bo.OidcTokenAttrib;

/**
 * Data access for OidcTokenAttrib rows; all behaviour comes from AbstractDao.
 */
public class OidcTokenAttribDao extends AbstractDao<OidcTokenAttrib> {

	public OidcTokenAttribDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected OidcTokenAttrib newEntity() {
		return new OidcTokenAttrib();
	}
}
