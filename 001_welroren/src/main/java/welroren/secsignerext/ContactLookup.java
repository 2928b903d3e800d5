package welroren.secsignerext;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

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

	/**
	 * @return whether the user is a member of the org's local user group of this name; the
	 *         config, listener and logon address serve external directories, which are not asked
	 */
	public boolean isUserInGroup(Long userId, String groupName, Long orgId, ServerConfig config, EmailNotificationListener listener,
			InetAddress logonAddress) throws SQLException, ServiceException {
		UserGroupDao groups = DaoFactory.getDao(UserGroupDao.class);
		UserGroup group = groups.getByName(groupName, orgId, connection);
		return group != null && groups.hasUserStepAccess(userId, group.getId(), connection);
	}
}
