package welroren.secsignerext;

import welroren.mobile.bo.FidoSettings;

/**
 * Data access for FidoSettings rows; all behaviour comes from AbstractDao.
 */
public class FidoSettingsDao extends AbstractDao<FidoSettings> {

	public FidoSettingsDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected FidoSettings newEntity() {
		return new FidoSettings();
	}
}
