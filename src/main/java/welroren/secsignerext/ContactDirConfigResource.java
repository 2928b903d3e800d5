package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.ContactDirConfig;

/**
 * Handles the REST API endpoints for the settings of the current organization
 * ({@code /rest/v1/ContactDirConfig}), stored by name through {@link OrgSettingService}: GET
 * answers them as name to value, POST stores each parameter (form or JSON object) as the setting
 * of its name.
 */
public class ContactDirConfigResource extends AbstractRestResource2 {

    @Override
    protected void doGet(RequestContext requestContext, Connection connection) throws WorkflowException, SQLException {
        if (getRequestType() == 0) {
            requirePermission("welroren.secsignid.rest.v1.ContactDirConfig.getConfig");
            responseData = toSettingsMap(getOrgId());
        } else {
            throw unknownEndpoint();
        }
    }

    @Override
    protected void doPost(RequestContext requestContext, Connection connection) throws WorkflowException, SQLException, ServiceException, ValidationException {
        if (getRequestType() == 0) {
            requirePermission("welroren.secsignid.rest.v1.ContactDirConfig.updateConfig");
            OrgSettingService service = ServiceLocator.getInstance().getOrgSettingService();
            for (Map.Entry<String, Object> setting : getParameters().entrySet()) {
                service.saveSetting(getOrgId(), setting.getKey(), String.valueOf(setting.getValue()), getUserId().getId());
                Logger.info("Updating setting " + setting.getKey() + " of org " + getOrgId() + ".");
            }
            responseData = toSettingsMap(getOrgId());
        } else {
            throw unknownEndpoint();
        }
    }

    /** The stored settings of the org, their values by name. */
    @NotNull
    private static Map<String, Object> toSettingsMap(@NotNull Long orgId) throws WorkflowException, SQLException {
        Map<String, Object> settings = new LinkedHashMap<>();
        for (ContactDirConfig setting : ServiceLocator.getInstance().getOrgSettingService().getSettings(orgId)) {
            settings.put(setting.getName(), setting.getValue());
        }
        return settings;
    }
}
