package welroren.secsignerext;

import welroren.mobile.bo.OidcAttrClient;

/**
 * Data access for OidcAttrClient rows; all behaviour comes from AbstractDao.
 */
public class OidcAttrClientDao extends AbstractDao<OidcAttrClient> {

	public OidcAttrClientDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected OidcAttrClient newEntity() {
		return new OidcAttrClient();
	}
}
