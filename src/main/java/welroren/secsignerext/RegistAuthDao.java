package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import welroren.ca.certmanage.bo.RegAuthExtLdapDr;
import welroren.ca.certmanage.bo.RegistAuth;
import welroren.mobile.bo.GenericUserGroup;

/**
 * Data access for RegistAuth rows.
 */
public class RegistAuthDao extends AbstractDao<RegistAuth> {

	public RegistAuthDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected RegistAuth newEntity() {
		return new RegistAuth();
	}

	/**
	 * The generic user groups mapped to the registration authorities whose admin user group the
	 * session user is member of (through the directory of the session's org).
	 */
	public List<GenericUserGroup> getAllowedUserGroups(BaseSession session, Connection con) throws SQLException, ServiceException {
		List<GenericUserGroup> groups = new ArrayList<>();
		if (session == null || session.getUserId() == null) {
			return groups;
		}
		List<Long> memberOf = ExternalDirectory.forUser(session).getUserGroupIds(session.getUserId().getId(), con, true);
		if (memberOf.isEmpty()) {
			return groups;
		}
		RegistAuth filter = new RegistAuth();
		filter.setOrgId(session.getOrgId());
		try {
			filter.addCondition("adminUserGroupID", Entity.IN, memberOf);
		} catch (ValidationException e) {
			throw new ServiceException("Cannot find the registration authorities administered by the session user: " + e.getMessage(), e);
		}
		RegAuthUserGroupService mapping = new RegAuthUserGroupService(requestContext, dbSessionConfig);
		for (RegistAuth ra : findByExample(filter, con)) {
			groups.addAll(mapping.findGenericUserGroups(ra.getId(), session.getOrgId(), con));
		}
		return groups;
	}
	/**
	 * The IDs of the LDAP directories linked to the registration authorities whose admin user group
	 * the session user is member of; empty if there are none.
	 */
	public List<Long> findLdapDirectoryIds(BaseSession session, Connection con) throws SQLException, ServiceException {
		List<Long> ids = new ArrayList<>();
		if (session == null || session.getUserId() == null) {
			return ids;
		}
		List<Long> memberOf = ExternalDirectory.forUser(session).getUserGroupIds(session.getUserId().getId(), con, true);
		if (memberOf.isEmpty()) {
			return ids;
		}
		RegistAuth filter = new RegistAuth();
		filter.setOrgId(session.getOrgId());
		try {
			filter.addCondition("adminUserGroupID", Entity.IN, memberOf);
		} catch (ValidationException e) {
			throw new ServiceException("Cannot find the registration authorities administered by the session user: " + e.getMessage(), e);
		}
		for (RegistAuth ra : findByExample(filter, con)) {
			RegAuthExtLdapDr link = new RegAuthExtLdapDr();
			link.setRegistAuthId(ra.getId());
			for (RegAuthExtLdapDr found : findByExample(link, con)) {
				if (found.getExtLdapDirId() != null && !ids.contains(found.getExtLdapDirId())) {
					ids.add(found.getExtLdapDirId());
				}
			}
		}
		return ids;
	}
}
