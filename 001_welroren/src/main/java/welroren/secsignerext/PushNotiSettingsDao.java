package welroren.secsignerext;

import welroren.mobile.bo.PushNotiSettings;

/**
 * Data access for PushNotiSettings rows; all behaviour comes from AbstractDao.
 */
public class PushNotiSettingsDao extends AbstractDao<PushNotiSettings> {

	public PushNotiSettingsDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected PushNotiSettings newEntity() {
		return new PushNotiSettings();
	}
}
