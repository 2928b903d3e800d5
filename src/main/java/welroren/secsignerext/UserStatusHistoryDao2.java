package welroren.secsignerext;

import welroren.user.bo.UserStatusHistory;

/**
 * Data access for UserStatusHistory rows; all behaviour comes from AbstractDao.
 */
public class UserStatusHistoryDao2 extends AbstractDao<UserStatusHistory> {

	public UserStatusHistoryDao2(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected UserStatusHistory newEntity() {
		return new UserStatusHistory();
	}
}
