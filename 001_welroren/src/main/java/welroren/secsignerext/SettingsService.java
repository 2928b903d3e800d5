package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.ContactDirConfig;
import welroren.secpki.bo.UserSetting;

/** Service for settings. */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class SettingsService {

	@Injected
	private Connection connection;

	/** @return the user's value of the setting; the default if he has none */
	public boolean getBooleanSetting(@NotNull SettingKeys.BooleanKey key, @NotNull Long userId, boolean defaultValue) throws WorkflowException {
		UserSetting filter = new UserSetting();
		filter.setName(key.name());
		filter.setUserIdId(userId);
		try {
			List<UserSetting> found = DaoFactory.getDao(UserSettingDao.class).findByExample(filter, connection);
			return found.isEmpty() || found.get(0).getValue() == null ? defaultValue : Boolean.parseBoolean(found.get(0).getValue());
		} catch (SQLException e) {
			throw new WorkflowException("Cannot read setting " + key + " of user " + userId + ": " + e.getMessage(), e);
		}
	}

	/** @return the org's setting of this name, stored like OrgSettingService's; one never stored comes back without a value */
	@NotNull
	public ContactDirConfig getSetting(@NotNull String name, @NotNull Long orgId, Connection con) throws SQLException {
		ContactDirConfig filter = new ContactDirConfig();
		filter.accept(orgId);
		filter.setName(name);
		List<ContactDirConfig> found = DaoFactory.getDao(ContactDirConfigDao.class).findByExample(filter, con);
		return found.isEmpty() ? filter : found.get(0);
	}
}
