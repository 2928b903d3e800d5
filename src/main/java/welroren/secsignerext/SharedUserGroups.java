package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.bo.TenantConfig;

/**
 * Whether a tenant sees all user groups, also those with reserved names: its tenant config
 * "shared_user_groups".
 */
public final class SharedUserGroups {

	private SharedUserGroups() {
	}

	/** @return whether the session's tenant shares the user groups; false if that can't be read (logged) */
	public static boolean isEnabled(@NotNull ServerConfig session, @NotNull Connection con) {
		TenantConfig filter = new TenantConfig();
		filter.setTenantId(session.getPort());
		filter.setName("shared_user_groups");
		try {
			List<TenantConfig> found = OrgConfigService.repositoryOf(TenantConfig.class).findByExample(filter, con);
			return !found.isEmpty() && Boolean.parseBoolean(found.get(0).getValue());
		} catch (SQLException e) {
			Logger.error(e, "Cannot read whether tenant " + session.getPort() + " shares the user groups");
			return false;
		}
	}
}
