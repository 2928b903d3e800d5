package welroren.secsignerext;

import welroren.mobile.bo.ExtLdapAutoGroup;

/**
 * Data access for ExtLdapAutoGroup rows; all behaviour comes from AbstractDao.
 */
public class ExtLdapAutoGroupSqlDao extends AbstractDao<ExtLdapAutoGroup> {

	public ExtLdapAutoGroupSqlDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected ExtLdapAutoGroup newEntity() {
		return new ExtLdapAutoGroup();
	}
}
