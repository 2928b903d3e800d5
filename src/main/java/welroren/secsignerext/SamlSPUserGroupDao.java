package welroren.secsignerext;

import welroren.mobile.bo.SamlSPUserGroup;

/**
 * Data access for SamlSPUserGroup rows; all behaviour comes from AbstractDao.
 */
public class SamlSPUserGroupDao extends AbstractDao<SamlSPUserGroup> {

	public SamlSPUserGroupDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected SamlSPUserGroup newEntity() {
		return new SamlSPUserGroup();
	}
}
