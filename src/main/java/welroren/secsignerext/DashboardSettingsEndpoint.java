/*
 * Reads and saves an organisation's dashboard settings. GET and POST act on the organisation whose
 * id is the single path segment, or on the current one when there are no segments; each checks the
 * matching permission first, and loadSettings and saveSettings check it again. Loaded settings are
 * the theme localizer's defaults merged with the org's base URL, and render shows them as a form.
 * Saving writes the base URL through the org service and passes all the data to
 * DashboardSettingsService.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.bo.OrgConfig;

public class DashboardSettingsEndpoint extends LoginStepBase {

    @Override
    protected Set<Integer> getAllowedSessionTypes() {
        return DASHBOARD_SESSION_TYPES;
    }

    @Override
    protected void doGet(RequestContext ctx, Connection conn) throws WorkflowException, SQLException {
        requirePermission("welroren.secsignid.rest.custom.v1.DashboardSettings.getDashboardSettings");
        // More than one path segment is an unknown endpoint.
        if (getPathSegmentCount() == 1) {
            responseData = loadSettings(getPathSegmentAsLong(0));
        } else if (getPathSegmentCount() == 0) {
            responseData = loadCurrentOrgSettings();
        } else throw unknownEndpoint();
    }

    @Override
    protected void doPost(RequestContext ctx, Connection conn) throws SQLException, ServiceException, WorkflowException {
        requirePermission("welroren.secsignid.rest.custom.v1.DashboardSettings.updateDashboardSettings");
        if (getPathSegmentCount() == 1) {
            saveSettings(getPathSegmentAsLong(0), getParameters());
        } else if (getPathSegmentCount() == 0) {
            saveCurrentOrgSettings(getParameters());
        } else throw unknownEndpoint();
    }

    @Override
    protected void doDelete(RequestContext ctx, Connection conn) throws WorkflowException {
        throw methodNotAllowed();
    }

    /** The settings page: the org's base URL and each of its named settings, in the form that saves them. */
    @Override
    public StringBuilder render() {
        final StringBuilder settings = new StringBuilder();
        // The TreeMap orders the fields by name. The base URL is left out because the pattern has
        // its own %baseurl% token.
        new TreeMap<>(responseData).forEach((name, value) -> {
            if (!"baseurl".equals(name)) {
                settings.append("<label>").append(StringUtils.escapeHtml(name)).append(" <input type=\"text\" name=\"").append(StringUtils.escapeHtml(name))
                        .append("\" value=\"").append(value == null ? "" : StringUtils.escapeHtml(value.toString())).append("\"></label>\n");
            }
        });
        final Map<String, String> tokens = new HashMap<>();
        tokens.put("%baseurl%", StringUtils.escapeHtml(StringUtils.nullToEmpty(MapUtil.getString(responseData, "baseurl"))));
        tokens.put("%dashboardsettings%", settings.toString());
        // The form's org id comes from the path when there is one, else from the current org.
        tokens.put("%orgid%", String.valueOf(hasPathSegments() ? getPathSegmentAsLong(0) : getOrgId()));
        return StringUtils.replaceTokens(loadPattern("pattern/pattern_custom_dashboard_settings.html"), tokens);
    }

    private final Map<String, Object> loadSettings(@NotNull Long orgId) throws WorkflowException, SQLException {
        // The permission is checked again here so that every caller of this method passes the same
        // check.
        requirePermission("welroren.secsignid.rest.custom.v1.DashboardSettings.getDashboardSettings");
        final OrgConfig config = ServiceLocator.getInstance().getOrgService().loadOrgConfig(orgId);
        // Defaults from the org's theme localizer are merged with the base URL read from the
        // stored config.
        return MapMerger.merge(LocalizerFactory.getTheme(orgId).getLocalizer().getDefaults(), toSettingsMap(config));
    }

    private final Map<String, Object> loadCurrentOrgSettings() throws WorkflowException, SQLException {
        return loadSettings(getOrgId());
    }

    /** @return the org's base URL under "baseurl", the key applyOrgConfig reads; empty if the org has no config */
    private static Map<String, Object> toSettingsMap(@Nullable OrgConfig config) {
        return config == null ? new HashMap<>() : AbstractDao.toAttributeMap(config, new String[] { "baseUrl" }, false, true, false);
    }

    private final void saveSettings(Long orgId, Map<String, Object> data) throws WorkflowException {
        requirePermission("welroren.secsignid.rest.custom.v1.DashboardSettings.updateDashboardSettings");
        applyOrgConfig(orgId, data);
    }

    private final void saveCurrentOrgSettings(Map<String, Object> data) throws WorkflowException {
        saveSettings(getOrgId(), data);
    }

    private final void applyOrgConfig(Long orgId, Map<String, Object> data) throws WorkflowException {

        // The base URL is written only when the body has a baseurl key and the org is not a cached
        // tenant; an empty value is stored as null.
        if (!OrgManager.isTenantCached(orgId) && data.containsKey("baseurl")) {
            final String baseUrl = StringUtils.emptyToNull(MapUtil.getString(data, "baseurl"));
            ServiceLocator.getInstance().getOrgService().setBaseUrl(orgId, baseUrl);
        }

        // Every failure of the update, checked or not, is wrapped into one exception with the
        // message "Cannot update org config."
        try {
            new DashboardSettingsService().updateOrgConfig(data, orgId);
        } catch (Exception e) {
            throw newException("Cannot update org config.", e);
        }
    }
}
