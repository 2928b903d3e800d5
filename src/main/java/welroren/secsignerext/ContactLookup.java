package welroren.secsignerext;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import welroren.user.bo.UserGroup;

/** Looks up contacts. */
public class ContactLookup {

	@Injected
	private Connection connection;

	/**
	 * @param ignoreCase whether the name is compared ignoring case
	 * @return the id of the org's contact directory entry with this user name, or null if there is none
	 */
	public Long findContactId(String name, boolean ignoreCase, Long orgId) throws SQLException {
		String sql = ignoreCase
				? "SELECT ContactDirEntryId FROM ContactDirEntry WHERE orgId = ? AND LOWER(userName) = LOWER(?)"
				: "SELECT ContactDirEntryId FROM ContactDirEntry WHERE orgId = ? AND userName = ?";
		try (PreparedStatement ps = connection.prepareStatement(sql)) {
			ps.setLong(1, orgId);
			ps.setString(2, name);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getLong(1) : null;
			}
		}
	}

	/** @return the org's user group of this name */
	public UserGroup findByName(String name, Long orgId) throws SQLException, ServiceException {
		UserGroup group = DaoFactory.getDao(UserGroupDao.class).getByName(name, orgId, connection);
		if (group == null) {
			throw new ServiceException("The org " + orgId + " has no user group " + name);
		}
		return group;
	}

	/** @return the org's user group with this id */
	public UserGroup findById(Long userGroupId, Long orgId) throws SQLException, ServiceException {
		UserGroup group = DaoFactory.getDao(UserGroupDao.class).findById(userGroupId, connection);
		if (group == null || !orgId.equals(group.getOrgId())) {
			throw new ServiceException("The org " + orgId + " has no user group with id " + userGroupId);
		}
		return group;
	}

	/** @return the user group with this id if it belongs to the org, otherwise null */
	public UserGroup getUserGroup(Long userGroupId, Long orgId) throws SQLException, ServiceException {
		UserGroup group = DaoFactory.getDao(UserGroupDao.class).findById(userGroupId, connection);
		return group != null && orgId != null && orgId.equals(group.getOrgId()) ? group : null;
	}

	/** @return the user ids of the members of the user group, empty if the group is not one of the org */
	public Set<Long> getUserIdsByGroupId(Long userGroupId, Long orgId) throws SQLException, ServiceException {
		if (getUserGroup(userGroupId, orgId) == null) {
			return new HashSet<>();
		}
		return new HashSet<>(new UserGroupMemberDao(RequestContext.getCurrent(), null).findMemberIds(userGroupId, connection));
	}

	/**
	 * @return whether the user is a member of the org's local user group of this name; the
	 *         config, listener and logon address serve external directories, which are not asked
	 */
	public boolean isUserInGroup(Long userId, String groupName, Long orgId, Object config, EmailNotificationListener listener,
			InetAddress logonAddress) throws SQLException, ServiceException {
		UserGroupDao groups = DaoFactory.getDao(UserGroupDao.class);
		UserGroup group = groups.getByName(groupName, orgId, connection);
		return group != null && groups.hasUserStepAccess(userId, group.getId(), connection);
	}
}
