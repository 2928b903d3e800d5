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
}
