package welroren.secsignerext;

import welroren.mobile.bo.GlobLoginSetting;

/**
 * Data access for GlobLoginSetting rows; all behaviour comes from AbstractDao.
 */
public class GlobLoginSettingDao extends AbstractDao<GlobLoginSetting> {

	public GlobLoginSettingDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected GlobLoginSetting newEntity() {
		return new GlobLoginSetting();
	}
}
