package welroren.secsignerext;

import java.sql.SQLException;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Loads and stores the dashboard settings of an organisation.
 */
public class DashboardSettingsService {

	/** The settings of an organisation that has none stored: all unset, language "en". */
	@NotNull
	public static DashboardSettings defaultSettings(@NotNull Long orgId) {
		DashboardSettings settings = new DashboardSettings();
		settings.setOrgId(orgId);
		settings.setDefaultLang("en");
		return settings;
	}

	@NotNull
	public DashboardSettings loadSettings(@NotNull Long orgId) throws SQLException, WorkflowException {
		try {
			return new ThemeDao().loadOrgConfig(orgId);
		} catch (ServiceException e) {
			throw new WorkflowException("The dashboard settings could not be loaded: " + e.getMessage(), 500, e);
		}
	}

	/** Stores the settings: inserted if new, else updated. */
	public void save(@NotNull DashboardSettings settings) throws SQLException, WorkflowException {
		try {
			ThemeDao.transact(con -> {
				AbstractDao<DashboardSettings> dao = OrgConfigService.repositoryOf(DashboardSettings.class);
				if (settings.getId() == null) {
					dao.insert(settings, con);
				} else {
					DashboardSettings filter = new DashboardSettings();
					filter.setId(settings.getId());
					dao.update(settings, filter, con);
				}
				return null;
			});
		} catch (ServiceException e) {
			throw new WorkflowException("The dashboard settings could not be saved: " + e.getMessage(), 500, e);
		}
	}

	/** Stores each entry of the data as a named setting of the org, except "baseurl", which the org's OrgConfig holds. */
	public void updateOrgConfig(@NotNull Map<String, Object> data, @NotNull Long orgId) throws SQLException, WorkflowException {
		DashboardSettings settings = loadSettings(orgId);
		data.forEach((name, value) -> {
			if (!"baseurl".equals(name)) {
				settings.setSetting(name, value);
			}
		});
		save(settings);
	}

	public void saveSetting(@NotNull String name, Object value, @NotNull Long orgId) throws SQLException, WorkflowException {
		DashboardSettings settings = loadSettings(orgId);
		settings.setSetting(name, value);
		save(settings);
	}

	/** Sets the image of a logo ("servicelogo", "loginlogo", "extsiglogo", "favicon", "secsignapplogo"). */
	public void setLogoId(Long imageId, @NotNull String code, @NotNull Long orgId) throws SQLException, WorkflowException {
		DashboardSettings settings = loadSettings(orgId);
		settings.setLogoId(code, imageId);
		save(settings);
	}

	public void setServiceNameId(Long textId, @NotNull Long orgId) throws SQLException, WorkflowException {
		DashboardSettings settings = loadSettings(orgId);
		settings.setServiceNameId(textId);
		save(settings);
	}

	public void setUserEntityNameId(Long textId, @NotNull Long orgId) throws SQLException, WorkflowException {
		DashboardSettings settings = loadSettings(orgId);
		settings.setUserEntityNameId(textId);
		save(settings);
	}
}
