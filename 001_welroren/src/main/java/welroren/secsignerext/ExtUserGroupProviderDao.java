package welroren.secsignerext;

import welroren.mobile.bo.ExtUserGroup;

/**
 * Data access for ExtUserGroup rows; all behaviour comes from AbstractDao.
 */
public class ExtUserGroupProviderDao extends AbstractDao<ExtUserGroup> {

	public ExtUserGroupProviderDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected ExtUserGroup newEntity() {
		return new ExtUserGroup();
	}
}
