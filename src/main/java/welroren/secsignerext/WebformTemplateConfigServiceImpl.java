/*
 * Persists webform template config entries for a template within an organization, either
 * template-wide with no item id or scoped to one template item. Each method first checks a
 * permission through PermissionChecker and throws a WorkflowException with status 403 when it is
 * missing. The update permission guards both saves and setConfigValue, the details permission both
 * reads, and the delete permission deleteConfig. Saves replace stored entries: the matching rows
 * are deleted, then each non-null entry is validated against its WebformConfigType and inserted as
 * a string. Reads map stored type ids back to config keys.
 */
package welroren.secsignerext;

import java.util.AbstractMap;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.webforms.bo.WFormTmplConfig;

@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class WebformTemplateConfigServiceImpl implements WebformTemplateConfigService {

    @Injected
    private WFormTmplConfigRepository configDao;
    
    @Injected
    private PermissionChecker permissionService;

    @Override
    public void saveConfig(@NotNull Long templateId, Map<String, Object> configs, Long userId, Long orgId) throws SecSignException, WorkflowException {
        boolean permission = this.permissionService.hasPermission("welroren.secsignid.rest.v1.WebformTemplate.updateWebformTemplate");
        if (!permission) {
            throw new WorkflowException("User is not allowed to update webform template.", 403);
        }

        // A null map returns before the deletion, so existing entries stay untouched; an empty map
        // still deletes them and inserts nothing.
        if (configs == null) {
            return;
        }

        this.configDao.deleteByTemplateIdAndOrgId(templateId, orgId);

        for (Map.Entry<String, Object> entry : configs.entrySet()) {
            WebformConfigType configType = WebformConfigType.fromKey(entry.getKey());
            Object configValueData = entry.getValue();
            // A null value is skipped after the old rows were deleted, so it removes that key
            // rather than keeping its previous value.
            if (configValueData == null) {
                continue;
            }

            // Values are validated and stored in their toString form, e.g. Boolean true as "true"
            // and Integer 5 as "5".
            String configValue = configValueData.toString();
            // Validation happens inside the loop, after the deletion and after earlier entries
            // were inserted, so a rejected entry throws with those steps already done.
            if (!configType.isValidValue(configValue)) {
                throw new WorkflowException("Config '" + entry.getKey() + "' expects a " + configType.getValueType().getTypeName()
                        + " value, got: '" + configValue + "'.");
            }

            WFormTmplConfig config = new WFormTmplConfig();
            config.setWFormTemplateId(templateId);
            config.setWFormConfigTypeId(configType.getId());
            config.setValue(configValue);
            config.setCreatedBy(userId);
            config.setOrgId(orgId);
            config.setDateCreated(new Date());
            this.configDao.insert(config);
        }
    }

    @Override
    public void saveConfig(@NotNull Long templateId, @NotNull Long templateItemId, Map<String, Object> configs, Long userId, Long orgId) throws SecSignException, WorkflowException {
        boolean permission = this.permissionService.hasPermission("welroren.secsignid.rest.v1.WebformTemplate.updateWebformTemplate");
        if (!permission) {
            throw new WorkflowException("User is not allowed to update webform template.", 403);
        }

        // As in the template-wide save, null leaves stored entries alone; here the deletion before
        // inserting is limited to the given item id.
        if (configs == null) {
            return;
        }

        this.configDao.deleteByTemplateIdAndItemIdAndOrgId(templateId, templateItemId, orgId);

        for (Map.Entry<String, Object> entry : configs.entrySet()) {
            WebformConfigType configType = WebformConfigType.fromKey(entry.getKey());
            Object configValueData = entry.getValue();
            if (configValueData == null) {
                continue;
            }

            String configValue = configValueData.toString();
            if (!configType.isValidValue(configValue)) {
                throw new WorkflowException("Config '" + entry.getKey() + "' expects a " + configType.getValueType().getTypeName()
                        + " value, got: '" + configValue + "'.");
            }

            WFormTmplConfig config = new WFormTmplConfig();
            config.setWFormTemplateId(templateId);
            // Setting the item id makes these rows item-scoped: getGlobalConfig skips them and
            // getOwnerConfigs groups them by this id.
            config.setWFormTempItemId(templateItemId);
            config.setWFormConfigTypeId(configType.getId());
            config.setValue(configValue);
            config.setCreatedBy(userId);
            config.setOrgId(orgId);
            config.setDateCreated(new Date());
            this.configDao.insert(config);
        }
    }

    @Override
    public Map<String, Object> getGlobalConfig(@NotNull Long templateId, @NotNull Long orgId) throws SecSignException, WorkflowException {
        boolean permission = this.permissionService.hasPermission("welroren.secsignid.rest.v1.WebformTemplate.getWebformTemplateDetails");
        if (!permission) {
            throw new WorkflowException("User is not allowed to get webform template details.", 403);
        }

        List<WFormTmplConfig> configs = this.configDao.findByTemplateIdAndOrgId(templateId, orgId);
        // Only rows without an item id count as global. Rows whose type id fromId does not resolve
        // are dropped, and if two rows share a type, the first one in the DAO's list wins. Values
        // come back as the stored strings.
        return configs.stream()
                .filter(config -> config.getWFormTempItemId() == null)
                .map(config -> new AbstractMap.SimpleEntry<>(WebformConfigType.fromId(config.getWFormConfigTypeId()), config.getValue()))
                .filter(entry -> entry.getKey() != null)
                .collect(Collectors.toMap(
                        entry -> entry.getKey().getKey(),
                        Map.Entry::getValue,
                        (existing, replacement) -> existing
                ));
    }

    @Override
    public Map<Long, Map<String, Object>> getOwnerConfigs(@NotNull Long templateId, @NotNull Long orgId) throws SecSignException, WorkflowException {
        boolean permission = this.permissionService.hasPermission("welroren.secsignid.rest.v1.WebformTemplate.getWebformTemplateDetails");
        if (!permission) {
            throw new WorkflowException("User is not allowed to get webform template details.", 403);
        }

        List<WFormTmplConfig> items = this.configDao.findByTemplateIdAndOrgId(templateId, orgId);
        Map<Long, Map<String, Object>> result = new HashMap<>();
        items.stream()
                .filter(config -> config.getWFormTempItemId() != null)
                .forEach(config -> {
                    // The item's map is created before the type check, so an item whose rows all
                    // have unknown type ids still appears with an empty map. For two rows of the
                    // same type, the later one overwrites the earlier.
                    Map<String, Object> slot = result.computeIfAbsent(config.getWFormTempItemId(), key -> new HashMap<>());
                    WebformConfigType type = WebformConfigType.fromId(config.getWFormConfigTypeId());
                    if (type != null) {
                        slot.put(type.getKey(), config.getValue());
                    }
                });
        return result;
    }

    @Override
    public void setConfigValue(@NotNull Long templateId, @NotNull Long itemId, @NotNull Long orgId) throws SecSignException, WorkflowException {
        boolean permission = this.permissionService.hasPermission("welroren.secsignid.rest.v1.WebformTemplate.updateWebformTemplate");
        if (!permission) {
            throw new WorkflowException("User is not allowed to update webform template.", 403);
        }

        // Only removes this item's rows and sets no value; it is guarded by the update permission,
        // not the delete permission.
        this.configDao.deleteByTemplateIdAndItemIdAndOrgId(templateId, itemId, orgId);
    }

    @Override
    public void deleteConfig(@NotNull Long templateId, @NotNull Long orgId) throws SecSignException, WorkflowException {
        boolean permission = this.permissionService.hasPermission("welroren.secsignid.rest.v1.WebformTemplate.deleteWebformTemplate");
        if (!permission) {
            throw new WorkflowException("User is not allowed to delete webform template.", 403);
        }

        // Uses the same DAO call as the template-wide save, which clears stored rows before
        // reinserting.
        this.configDao.deleteByTemplateIdAndOrgId(templateId, orgId);
    }
}
