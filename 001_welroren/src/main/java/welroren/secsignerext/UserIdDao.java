package welroren.secsignerext;

import welroren.user.bo.UserId;

/**
 * Data access for UserId rows; all behaviour comes from AbstractDao.
 */
public class UserIdDao extends AbstractDao<UserId> {

	public UserIdDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected UserId newEntity() {
		return new UserId();
	}
}
