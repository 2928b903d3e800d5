package welroren.secsignerext;

import welroren.user.bo.UserIdType;

/**
 * Data access for UserIdType rows; all behaviour comes from AbstractDao.
 */
public class UserIdTypeDao extends AbstractDao<UserIdType> {

	public UserIdTypeDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected UserIdType newEntity() {
		return new UserIdType();
	}
}
