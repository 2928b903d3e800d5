package welroren.secsignerext;

import welroren.mobile.bo.FidoAllowAaguid;

/**
 * Data access for FidoAllowAaguid rows; all behaviour comes from AbstractDao.
 */
public class FidoAllowAaguidDao extends AbstractDao<FidoAllowAaguid> {

	public FidoAllowAaguidDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected FidoAllowAaguid newEntity() {
		return new FidoAllowAaguid();
	}
}
