package welroren.secsignerext;

import welroren.user.bo.UserGroup;

/**
 * Data access for UserGroup rows; all behaviour comes from AbstractDao.
 */
public class UserGroupDao extends AbstractDao<UserGroup> {

	public UserGroupDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected UserGroup newEntity() {
		return new UserGroup();
	}
}
