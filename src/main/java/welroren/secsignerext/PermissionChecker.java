package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.SecSignID;

/** Checks the permissions of the request's session user, handed out by {@link ServiceLocator}. */
@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class PermissionChecker {

	/** Rights that grant nothing. */
	public static final DataPermissions EMPTY_PERMISSIONS = new DataPermissions();

	@Injected
	private SessionContext session;

	@Injected
	private SecSignIdService2 secSignIds;

	@Injected
	private Connection connection;

	/** @return whether the session user holds the permission */
	public boolean hasPermission(@NotNull String permission) {
		return session.hasPermission(permission);
	}

	/** @return whether the session user holds at least one of the permissions */
	public boolean hasAnyPermission(@NotNull String... permissions) {
		for (String p : permissions) {
			if (session.hasPermission(p)) return true;
		}
		return false;
	}

	/** @return the permissions of the session user */
	@NotNull
	public DataPermissions getPermissions() {
		DataPermissions rights = new DataPermissions();
		rights.addAll(session.getPermissions());
		return rights;
	}

	/** @return whether the session user holds the role's permission */
	public boolean hasRole(@NotNull UserRole2 role) {
		return session.hasPermission(role.getDefinitionName());
	}

	/** @throws WorkflowException (403) if the session user holds none of the roles the permission is restricted to */
	public void restrictToRoles(@NotNull String permission, @NotNull UserRole2... roles) throws WorkflowException {
		for (UserRole2 role : roles) {
			if (hasRole(role)) return;
		}
		throw new WorkflowException("Permission '" + permission + "' needs one of the roles " + java.util.Arrays.toString(roles) + ".", 403);
	}

	/** @return whether the session user holds the named data right */
	public boolean hasDataRight(@NotNull String right) {
		return session.hasPermission(right);
	}

	/** @throws WorkflowException (403) if the session user lacks the permission */
	public void checkPermission(@NotNull String permission) throws WorkflowException {
		if (!hasPermission(permission)) {
			throw new WorkflowException("Permission '" + permission + "' is missing.", 403);
		}
	}

	/** @throws WorkflowException (403) if the session user holds none of the permissions */
	public void checkAnyPermission(@NotNull String... permissions) throws WorkflowException {
		if (!hasAnyPermission(permissions)) {
			throw new WorkflowException("None of the permissions " + String.join(", ", permissions) + " is granted.", 403);
		}
	}

	/**
	 * @return whether one of the org's user groups the named user (SecSign ID name) belongs to is a
	 *         permission group granting the permission; an unknown user or a failed lookup is false
	 */
	public boolean hasUserDataAccess(@NotNull String permission, @NotNull String userName, @NotNull Long orgId) {
		try {
			SecSignID user = secSignIds.findSecSignId(userName, orgId, false);
			return user != null && Arrays.stream(DaoFactory.getDao(UserGroupDao.class).getGroupNames(user.getUserId(), orgId, false, connection))
					.anyMatch(group -> hasGroupDataAccess(permission, group, orgId));
		} catch (WorkflowException | SQLException | ServiceException e) {
			Logger.error(e);
			return false;
		}
	}

	/** @return whether the user group of this name is a permission group granting the permission; those groups are the same in every org */
	public boolean hasGroupDataAccess(@NotNull String permission, @NotNull String groupName, @NotNull Long orgId) {
		return ApiBindingBase.getAll().stream().anyMatch(group -> group.getName().equals(groupName) && group.allows(permission));
	}
}
