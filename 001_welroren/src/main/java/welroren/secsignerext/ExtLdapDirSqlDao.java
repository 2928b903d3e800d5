package welroren.secsignerext;

import welroren.mobile.bo.ExtLdapDir;

/**
 * Data access for ExtLdapDir rows; all behaviour comes from AbstractDao.
 */
public class ExtLdapDirSqlDao extends AbstractDao<ExtLdapDir> {

	public ExtLdapDirSqlDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected ExtLdapDir newEntity() {
		return new ExtLdapDir();
	}
}
