package welroren.secsignerext;

import welroren.user.bo.UserRole;

/**
 * Data access for UserRole rows; all behaviour comes from AbstractDao.
 */
public class UserGroupMemberDao extends AbstractDao<UserRole> {

	public UserGroupMemberDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected UserRole newEntity() {
		return new UserRole();
	}
}
