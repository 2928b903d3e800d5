package welroren.secsignerext;

import welroren.mobile.bo.ExtAppUser;

/**
 * Data access for ExtAppUser rows; all behaviour comes from AbstractDao.
 */
public class ExtAppUserDao extends AbstractDao<ExtAppUser> {

	public ExtAppUserDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected ExtAppUser newEntity() {
		return new ExtAppUser();
	}
}
