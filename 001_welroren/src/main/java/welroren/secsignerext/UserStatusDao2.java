package welroren.secsignerext;

import welroren.user.bo.UserStatus;

/**
 * Data access for UserStatus rows; all behaviour comes from AbstractDao.
 */
public class UserStatusDao2 extends AbstractDao<UserStatus> {

	public UserStatusDao2(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected UserStatus newEntity() {
		return new UserStatus();
	}
}
