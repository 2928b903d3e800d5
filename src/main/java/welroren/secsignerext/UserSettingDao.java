package welroren.secsignerext;

import welroren.secpki.bo.UserSetting;

/**
 * Data access for UserSetting rows; all behaviour comes from AbstractDao.
 */
public class UserSettingDao extends AbstractDao<UserSetting> {

	public UserSettingDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected UserSetting newEntity() {
		return new UserSetting();
	}
}
