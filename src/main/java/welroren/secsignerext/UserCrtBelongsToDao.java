package welroren.secsignerext;

import welroren.user.bo.UserCrtBelongsTo;

/**
 * Data access for UserCrtBelongsTo rows: the links of user certificates to user IDs and organisations.
 */
public class UserCrtBelongsToDao extends AbstractDao<UserCrtBelongsTo> {

	public UserCrtBelongsToDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected UserCrtBelongsTo newEntity() {
		return new UserCrtBelongsTo();
	}
}
