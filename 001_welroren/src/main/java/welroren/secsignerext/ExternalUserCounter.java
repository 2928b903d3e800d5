package welroren.secsignerext;

import welroren.user.bo.ExternalUser;

/**
 * Data access for ExternalUser rows; all behaviour comes from AbstractDao.
 */
public class ExternalUserCounter extends AbstractDao<ExternalUser> {

	public ExternalUserCounter(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected ExternalUser newEntity() {
		return new ExternalUser();
	}
}
