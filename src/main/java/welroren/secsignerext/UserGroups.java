package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.UserGroup;
import welroren.user.bo.UserRole;

/** Request-scoped service for the user groups of an org and their members. */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class UserGroups {

	@Injected
	private Connection connection;

	/** @return the ids of the org's groups with the names; names without a group are skipped */
	@NotNull
	public List<Long> getUserGroupIds(@NotNull List<String> groupNames, @NotNull Long orgId) throws SQLException, ServiceException {
		Objects.requireNonNull(groupNames, "Can't get user group ids because groupNames is null");
		Objects.requireNonNull(orgId, "Can't get user group ids because orgId is null");
		UserGroupDao groupDao = DaoFactory.getDao(UserGroupDao.class);
		List<Long> ids = new ArrayList<>();
		for (String name : groupNames) {
			UserGroup group = groupDao.getByName(name, orgId, connection);
			if (group != null) {
				ids.add(group.getId());
			} else {
				Logger.warn("There is no user group '" + name + "' in the org " + orgId);
			}
		}
		return ids;
	}

	/** Makes the user a member of the groups it is not a member of yet. */
	public void addUserGroups(@NotNull Long userIdId, @NotNull List<Long> groupIds, @NotNull Long orgId) throws SQLException, ServiceException, ValidationException {
		Objects.requireNonNull(userIdId, "Can't add user groups because userIdId is null");
		UserGroupDao groupDao = DaoFactory.getDao(UserGroupDao.class);
		UserGroupMemberDao memberDao = DaoFactory.getDao(UserGroupMemberDao.class);
		for (Long groupId : groupIds) {
			if (!groupDao.hasUserStepAccess(userIdId, groupId, connection)) {
				UserRole role = new UserRole();
				role.setUserIdId(userIdId);
				role.setUserGroupId(groupId);
				memberDao.insert(role, connection);
				Logger.info("Added user " + userIdId + " to user group " + groupId + " of org " + orgId);
			}
		}
	}

	/** Ends the user's membership in the groups. */
	public void removeUserGroups(@NotNull Long userIdId, @NotNull List<Long> groupIds, @NotNull Long orgId) throws SQLException, ServiceException {
		Objects.requireNonNull(userIdId, "Can't remove user groups because userIdId is null");
		UserGroupMemberDao memberDao = DaoFactory.getDao(UserGroupMemberDao.class);
		for (Long groupId : groupIds) {
			UserRole role = new UserRole();
			role.setUserIdId(userIdId);
			role.setUserGroupId(groupId);
			memberDao.delete(role, connection);
			Logger.info("Removed user " + userIdId + " from user group " + groupId + " of org " + orgId);
		}
	}
}
