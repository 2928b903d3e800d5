package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

/** Checks the permissions of the request's session user, handed out by {@link ServiceLocator}. */
@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class PermissionChecker {

	/** Rights that grant nothing. */
	public static final DataPermissions EMPTY_PERMISSIONS = new DataPermissions();

	@Injected
	private BaseSession session;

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
}
