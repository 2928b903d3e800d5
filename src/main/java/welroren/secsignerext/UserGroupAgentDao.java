package welroren.secsignerext;

import welroren.user.bo.UserGroupAgent;

/**
 * Data access for UserGroupAgent rows; all behaviour comes from AbstractDao.
 */
public class UserGroupAgentDao extends AbstractDao<UserGroupAgent> {

	public UserGroupAgentDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected UserGroupAgent newEntity() {
		return new UserGroupAgent();
	}
}
