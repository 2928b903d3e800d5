package welroren.secsignerext;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.webforms.bo.WFormTemplate;

/**
 * Operations on the versioned templates of a webform. Publishing archives the previously published
 * version and starts a new draft.
 */
public interface WebformTemplateService {

    @NotNull
    WFormTemplate getTemplate(@NotNull String externalId, @NotNull Long orgId) throws SecSignException, WorkflowException;

    @NotNull
    List<WFormTemplate> getTemplates(@NotNull Long orgId) throws SecSignException, WorkflowException;

    /**
     * Always inserts a new template. A blank external ID gets a random UUID. A blank or unknown
     * WForm external ID creates a new parent webform.
     */
    void saveTemplate(@NotNull WebformTemplateDto template, Long userId, Long orgId) throws SecSignException, WorkflowException;

    /**
     * Only DRAFT templates can be updated.
     */
    void updateTemplate(@NotNull String externalId, @NotNull WebformTemplateDto template, Long userId, Long orgId) throws SecSignException, WorkflowException;

    void deleteTemplate(@NotNull String externalId, Long userId, Long orgId) throws SecSignException, WorkflowException;

    boolean templateExists(@NotNull String externalId, @NotNull Long orgId) throws SecSignException, WorkflowException;

    /**
     * Build the complete template DTO with all items, configs, and translations.
     *
     * @param template The template BO
     * @param orgId    The organization ID
     * @return Complete template DTO
     */
    WebformTemplateDto buildTemplateData(@NotNull WFormTemplate template, @NotNull Long orgId) throws SecSignException, WorkflowException;

    /**
     * Returns the external ID of the new draft created after publishing, not that of the published
     * template.
     */
    String publishTemplate(@NotNull String externalId, Long userId, Long orgId) throws SecSignException, WorkflowException;

    /**
     * Copy a template to a new draft version, replacing the existing draft of the same webform.
     *
     * @param publishedExternalId The external ID of the template to copy
     * @param userId              The user performing the operation
     * @param orgId               The organization ID
     * @return external ID of the new draft
     */
    String createDraftVersion(@NotNull String publishedExternalId, Long userId, Long orgId) throws SecSignException, WorkflowException;

    /**
     * Get all template versions of a webform.
     *
     * @param externalId External ID of the webform
     * @param orgId      The organization ID
     * @return List of all versions, empty if the webform is not found
     */
    @NotNull
    List<WFormTemplate> getTemplateVersions(@NotNull String externalId, @NotNull Long orgId) throws SecSignException, WorkflowException;

}
