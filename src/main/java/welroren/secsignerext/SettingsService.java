package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.ContactDirConfig;
import welroren.mobile.bo.SecSignID;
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

	/**
	 * @return the users of the org who are absent now (their absence_from_date has come and their
	 *         absence_to_date, if set, has not passed) and name a delegate, with the delegate's
	 *         SecSign ID name (delegate_secsignid)
	 */
	@NotNull
	public Map<Long, String> findAbsentUsers(@NotNull Long orgId) throws SQLException {
		UserSettingDao dao = DaoFactory.getDao(UserSettingDao.class);
		UserSetting filter = new UserSetting();
		filter.setName(SettingKeys.StringKey.delegate_secsignid.name());
		Date now = new Date();
		Map<Long, String> absent = new HashMap<>();
		for (UserSetting delegate : dao.findByExample(filter, connection)) {
			Long userId = delegate.getUserIdId();
			if (StringUtils.isBlank(delegate.getValue()) || userId == null) {
				continue;
			}
			Date from = getDateSetting(dao, SettingKeys.DateKey.absence_from_date, userId);
			Date to = getDateSetting(dao, SettingKeys.DateKey.absence_to_date, userId);
			SecSignID member = new SecSignID();
			member.setUserId(userId);
			member.setOrgId(orgId);
			if (from != null && !from.after(now) && (to == null || !to.before(now))
					&& !DaoFactory.getDao(SecSignIdLookup.class).findByExample(member, connection).isEmpty()) {
				absent.put(userId, delegate.getValue());
			}
		}
		return absent;
	}

	/**
	 * @return the user's settings, one for each key of {@link SettingKeys} with the type of its
	 *         group, and the stored value (the date value for dates) or null
	 */
	@NotNull
	public List<UserSettingEntry> getSettings(@NotNull Long userId) throws SQLException {
		String[] types = { "string", "boolean", "numeric", "date" };
		Enum<?>[][] keys = { SettingKeys.StringKey.values(), SettingKeys.BooleanKey.values(), SettingKeys.NumericKey.values(), SettingKeys.DateKey.values() };
		List<UserSettingEntry> settings = new ArrayList<>();
		for (int i = 0; i < types.length; i++) {
			for (Enum<?> key : keys[i]) {
				UserSetting stored = findSetting(key.name(), userId);
				Object value = stored == null ? null : "date".equals(types[i]) ? stored.getDateValue() : stored.getValue();
				settings.add(new UserSettingEntry(types[i], key.name(), value));
			}
		}
		return settings;
	}

	/** @return the user's stored value of the setting, or null */
	public String getSettingValue(@NotNull SettingKeys.StringKey key, @NotNull Long userId) throws SQLException {
		UserSetting stored = findSetting(key.name(), userId);
		return stored == null ? null : stored.getValue();
	}

	/**
	 * Stores the user's settings, each given with its key as description, its type as name and its
	 * value; a date goes into the date value, any other value as text; a null value clears it.
	 */
	public void saveSettings(@NotNull Long userId, @NotNull List<NameValueTO> settings) throws WorkflowException {
		UserSettingDao dao = DaoFactory.getDao(UserSettingDao.class);
		try {
			for (NameValueTO entry : settings) {
				UserSetting setting = findSetting(entry.getDescription(), userId);
				if (setting == null) {
					setting = new UserSetting();
					setting.setName(entry.getDescription());
					setting.setUserIdId(userId);
				}
				if ("date".equals(entry.getName())) {
					setting.setDateValue((Date) entry.getValue());
				} else {
					setting.setValue(entry.getValue() == null ? null : entry.getValue().toString());
				}
				// a value left empty clears the stored one
				setting.includeColumns("date".equals(entry.getName()) ? "dateValue" : "value");
				dao.save(setting, connection);
			}
		} catch (SQLException | ServiceException | ValidationException e) {
			throw new WorkflowException("Cannot save the settings of user " + userId + ": " + e.getMessage(), e);
		}
	}

	private UserSetting findSetting(String name, Long userId) throws SQLException {
		UserSetting filter = new UserSetting();
		filter.setName(name);
		filter.setUserIdId(userId);
		List<UserSetting> found = DaoFactory.getDao(UserSettingDao.class).findByExample(filter, connection);
		return found.isEmpty() ? null : found.get(0);
	}

	private Date getDateSetting(UserSettingDao dao, SettingKeys.DateKey key, Long userId) throws SQLException {
		UserSetting filter = new UserSetting();
		filter.setName(key.name());
		filter.setUserIdId(userId);
		List<UserSetting> found = dao.findByExample(filter, connection);
		return found.isEmpty() ? null : found.get(0).getDateValue();
	}
}
