package welroren.secsignerext;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Service interface for managing webform template configurations.
 * <p>
 * This interface provides methods to handle global and item-specific configurations
 * for webform templates. It supports operations such as saving, retrieving
 * and deleting configurations.
 */
public interface WebformTemplateConfigService {
    /**
     * Saves global configuration for a template with the given template ID.
     *
     * <p>Global config entries are template-wide and are not scoped to a single
     * webform item.</p>
     *
     * @param templateId the template ID to save config for
     * @param configs    configuration key-value pairs
     * @param userId     user ID initializing config
     * @param orgId      organization ID owning config
     * @throws SecSignException if any persistence-related error occurs
     * @throws WorkflowException if a workflow error occurs while saving
     */
    public void saveConfig(@NotNull Long templateId, Map<String, Object> configs, Long userId, Long orgId) throws SecSignException, WorkflowException;

    /**
     * Saves configuration for a specific item within a template.
     *
     * <p>Item scoped config entries belong to a concrete template item.</p>
     *
     * @param templateId the template ID
     * @param itemId     template item ID
     * @param configs    configuration key-value pairs
     * @param userId     user ID initializing config
     * @param orgId      organization ID owning config
     * @throws SecSignException if any persistence-related error occurs
     * @throws WorkflowException if a workflow error occurs while saving
     */
    public void saveConfig(@NotNull Long templateId, @NotNull Long itemId, Map<String, Object> configs, Long userId, Long orgId) throws SecSignException, WorkflowException;

    /**
     * Retrieves the global configuration for a template.
     *
     * @param templateId the template ID
     * @param orgId      organization ID
     * @return global config entries for the template (empty map if none exist)
     * @throws SecSignException if any persistence-related error occurs
     * @throws WorkflowException if a workflow error occurs while loading config
     */
    public Map<String, Object> getGlobalConfig(@NotNull Long templateId, @NotNull Long orgId) throws SecSignException, WorkflowException;

    /**
     * Retrieves item-specific configurations for a template.
     *
     * @param templateId the template ID
     * @param orgId      organization ID
     * @return map of item ID to item-specific config entries
     * @throws SecSignException if any persistence-related error occurs
     * @throws WorkflowException if a workflow error occurs while loading config
     */
    public Map<Long, Map<String, Object>> getOwnerConfigs(@NotNull Long templateId, @NotNull Long orgId) throws SecSignException, WorkflowException;

    /**
     * Deletes the configuration of a specific item within a template.
     *
     * @param templateId the template ID
     * @param itemId     template item ID
     * @param orgId      organization ID
     * @throws SecSignException if any persistence-related error occurs
     * @throws WorkflowException if a workflow error occurs while updating config
     */
    public void setConfigValue(@NotNull Long templateId, @NotNull Long itemId, @NotNull Long orgId) throws SecSignException, WorkflowException;

    /**
     * Deletes the configurations of a template.
     *
     * @param templateId the template ID
     * @param orgId      organization ID
     * @throws SecSignException if any persistence-related error occurs
     * @throws WorkflowException if a workflow error occurs while deleting config
     */
    public void deleteConfig(@NotNull Long templateId, @NotNull Long orgId) throws SecSignException, WorkflowException;

}
