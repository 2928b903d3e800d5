package welroren.secsignerext;

import welroren.user.bo.UserIdLgnType;

/**
 * Data access for UserIdLgnType rows; all behaviour comes from AbstractDao.
 */
public class UserIdLgnTypeDao extends AbstractDao<UserIdLgnType> {

	public UserIdLgnTypeDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected UserIdLgnType newEntity() {
		return new UserIdLgnType();
	}
}
