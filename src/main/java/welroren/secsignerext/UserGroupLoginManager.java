package welroren.secsignerext;

import java.sql.Connection;

import org.jetbrains.annotations.NotNull;

/**
 * Keeps the group-based permissions of logins of an organization in step with changed group
 * mappings: after a change, the cached permission checks of the server are dropped so that the
 * next requests evaluate the new group hierarchy.
 */
public class UserGroupLoginManager {

	@NotNull
	private final Long orgId;
	private final long serverId;

	public UserGroupLoginManager(@NotNull Long orgId, long serverId) {
		this.orgId = orgId;
		this.serverId = serverId;
	}

	/**
	 * Makes the changed group mappings take effect.
	 *
	 * @param force whether to rebuild even if nothing is known to have changed; the cache is always dropped
	 */
	public void rebuildGroupHierarchy(@NotNull Connection con, boolean force) {
		Logger.debug("Rebuilding the group hierarchy of org " + orgId + (force ? " (forced)." : "."));
		PermissionCache.clearCache(serverId);
	}
}
