package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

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

	/** @return the directory stored with the host URL(s), or null */
	public ExtLdapDir findDirectory(String host, Connection con) throws SQLException {
		ExtLdapDir filter = new ExtLdapDir();
		filter.setHost(host);
		return CollectionUtil.getFirst(findByExample(filter, con));
	}

	/**
	 * @param useCase the use of the directories (3: dashboard login); the schema keeps no use per
	 *                directory, so every directory of the org serves each use
	 * @return the directories of the org
	 */
	public List<LdapAccount> findDirectories(int useCase, Long orgId, Connection con) throws SQLException {
		ExtLdapDir filter = new ExtLdapDir();
		filter.setOrgId(orgId);
		return findByExample(filter, con).stream().map(d -> new LdapAccount(d)).collect(Collectors.toList());
	}

	/**
	 * @param required whether a directory that is not in the org is an error
	 * @return the directory with the id in the org, or null if there is none and it is not required
	 */
	public LdapAccount getConnector(Long dirId, Long orgId, boolean required, Connection con) throws SQLException, ServiceException {
		ExtLdapDir filter = new ExtLdapDir();
		filter.setId(dirId);
		filter.setOrgId(orgId);
		List<ExtLdapDir> found = findByExample(filter, con);
		if (found.isEmpty() && required) {
			throw new ServiceException("There is no LDAP directory " + dirId + " in the org " + orgId + ".");
		}
		return found.isEmpty() ? null : new LdapAccount(found.get(0));
	}
}
