package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.mobile.bo.ExtLdapAutoGroup;

/**
 * Data access for ExtLdapAutoGroup rows: the generic user groups that users of an LDAP directory
 * join automatically.
 */
public class ExtLdapAutoGroupSqlDao extends AbstractDao<ExtLdapAutoGroup> {

	public ExtLdapAutoGroupSqlDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected ExtLdapAutoGroup newEntity() {
		return new ExtLdapAutoGroup();
	}

	/** @return the automatic groups of the directory in the org */
	public List<ExtLdapAutoGroup> findAutoGroups(Long extLdapDirId, Long orgId, Connection con) throws SQLException {
		ExtLdapAutoGroup filter = newEntity();
		filter.setExtLdapDirID(extLdapDirId);
		filter.setOrgID(orgId);
		return findByExample(filter, con);
	}
}
