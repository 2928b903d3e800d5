package welroren.secsignerext;

import welroren.user.bo.UserGroupAttribute;

/**
 * Data access for UserGroupAttribute rows: the attributes of user groups.
 */
public class UserGroupAttributeDao extends AbstractDao<UserGroupAttribute> {

	public UserGroupAttributeDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected UserGroupAttribute newEntity() {
		return new UserGroupAttribute();
	}
}
