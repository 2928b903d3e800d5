/*
 * Manages webform parents (WForm rows) for one organization: listing, renaming, copying and
 * deleting them. Each method first checks a permission key and throws a 403 WorkflowException when
 * it is missing, before any repository access. Renaming and copying work through the form's draft
 * template. Copying and deletion hand the template-level work to WebformTemplateService, so items,
 * options, translations and configs are handled by that service's save and delete logic rather
 * than here. Webforms are addressed by external ID scoped by orgId, and an unknown external ID
 * yields a 404 WorkflowException.
 */
package welroren.secsignerext;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;

import welroren.webforms.bo.WForm;
import welroren.webforms.bo.WFormTemplate;

/**
 * The fields below are only injected collaborators, and every method keeps its per-call data in
 * locals, so a single shared instance carries no request data between calls.
 */
@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST, singleton = true)
public class WebformServiceImpl implements WebformService {

    @Injected
    private WFormRepository formRepository;

    /**
     * Template repository, used here only to find a form's draft template, update it, and list all
     * template versions of a form.
     */
    @Injected
    private WFormTemplateRepository templateDao2;

    @Injected
    private WebformTemplateService templateService;

    @Injected
    private PermissionChecker permissionChecker;

    @Override
    @NotNull
    public List<WForm> getForms(@NotNull Long orgId) throws SecSignException, WorkflowException {
        // Listing forms reuses the permission key of the template-list endpoint, so anyone allowed
        // to list templates may list forms.
        if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.WebformTemplate.getWebformTemplates")) {
            throw new WorkflowException("User is not allowed to get webforms.", 403);
        }

        return formRepository.findByOrgId(orgId);
    }

    @Override
    public void storeWebform(@NotNull String wFormExtId, @NotNull String name, Long userId, Long orgId) throws SecSignException, WorkflowException {
        if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.WebformTemplate.updateWebformTemplate")) {
            throw new WorkflowException("User is not allowed to rename webforms.", 403);
        }

        // The internal ID is resolved first, so an unknown external ID gets a 404 before anything
        // is written.
        Long wFormId = formRepository.findIdByExternalId(wFormExtId, orgId);
        if (wFormId == null) {
            throw new WorkflowException("Webform not found: " + wFormExtId, 404);
        }

        // Rename the WForm parent
        WForm wForm = new WForm();
        wForm.setName(name);
        wForm.setModifiedBy(userId);
        wForm.setDateChanged(new Date());
        formRepository.updateForm(wFormId, wForm, orgId);

        // Also update name on the draft template
        WFormTemplate draft = templateDao2.findDraftByWFormIdAndOrgId(wFormId, orgId);
        // Only the draft is looked up, so published and archived versions keep their old names; a
        // form without a draft is renamed only at the parent level.
        if (draft != null) {
            WFormTemplate templateUpdate = new WFormTemplate();
            templateUpdate.setName(name);
            // Name and title both take the new name, the same pairing saveTemplate keeps between
            // the two fields.
            templateUpdate.setTitle(name);
            templateUpdate.setModifiedBy(userId);
            templateUpdate.setDateChanged(new Date());
            templateDao2.update(draft.getId(), templateUpdate, orgId);
        }
    }

    @Override
    public String getFormTemplate(@NotNull String wFormExtId, Long userId, Long orgId) throws SecSignException, WorkflowException {
        // Copying needs the create permission because it inserts a new form and a new template.
        if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.WebformTemplate.createWebformTemplate")) {
            throw new WorkflowException("User is not allowed to copy webforms.", 403);
        }

        WForm existing = formRepository.findByExternalId(wFormExtId, orgId);
        if (existing == null) {
            throw new WorkflowException("Webform not found: " + wFormExtId, 404);
        }

        // Find the template to copy
        WFormTemplate existingTemplate = templateDao2.findDraftByWFormIdAndOrgId(existing.getId(), orgId);
        // The copy is taken from the draft, not the published version, so unpublished edits are
        // carried over.
        if (existingTemplate == null) {
            throw new WorkflowException("No draft template found for webform: " + wFormExtId, 404);
        }

        // Create a new WForm parent
        String newWFormExtId = UUID.randomUUID().toString();
        // Example: a form named "Intake" becomes "Intake (copy)", and copying that copy gives
        // "Intake (copy) (copy)".
        String newName = existing.getName() + " (copy)";

        WForm newWForm = new WForm();
        newWForm.setExternalId(newWFormExtId);
        newWForm.setName(newName);
        newWForm.setOrgId(orgId);
        newWForm.setCreatedBy(userId);
        newWForm.setDateCreated(new Date());
        newWForm.setDateChanged(new Date());
        // The parent is inserted before the template is saved, so saveTemplate finds it by
        // newWFormExtId and attaches the template to it instead of creating another WForm.
        formRepository.insert(newWForm);
        formRepository.findByExternalId(newWFormExtId, orgId);

        // Copy the template via buildTemplateData + saveTemplate
        // This reuses existing save logic that handles items, options, translations, and configs
        WebformTemplateDto templateData = templateService.buildTemplateData(existingTemplate, orgId);
        // A fresh template external ID keeps the copy apart from the source draft, because
        // saveTemplate reads the inserted row back by external ID.
        templateData.setExternalId(UUID.randomUUID().toString());
        templateData.setName(newName);
        templateData.setTitle(newName);
        templateData.setWFormExternalId(newWFormExtId);
        // The copy starts its own version history at 1 as a DRAFT, whatever the source's version
        // and status were.
        templateData.setVersion(1L);
        templateData.setStatusCode(WebformTemplateStatus.DRAFT.getId());
        templateData.setStatus(WebformTemplateStatus.DRAFT.getValue());

        templateService.saveTemplate(templateData, userId, orgId);

        Logger.info("WebformServiceImpl.copyWebform: Copied webform '" + existing.getName()
                + "' to '" + newName + "' (newWFormId=" + newWFormExtId + ")");

        // Returns the new webform's external ID, not the new template's.
        return newWFormExtId;
    }

    @Override
    public void deleteWebform(@NotNull String wFormExtId, Long userId, Long orgId) throws SecSignException, WorkflowException {
        if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.WebformTemplate.deleteWebformTemplate")) {
            throw new WorkflowException("User is not allowed to delete webforms.", 403);
        }

        Long wFormId = formRepository.findIdByExternalId(wFormExtId, orgId);
        if (wFormId == null) {
            throw new WorkflowException("Webform not found: " + wFormExtId, 404);
        }

        // Every template version of the form (draft, published and archived) goes through
        // deleteTemplate, so its items, options, configs and translations are removed with it;
        // that call checks the same delete permission again.
        List<WFormTemplate> templates = templateDao2.findByWFormIdAndOrgId(wFormId, orgId);
        for (WFormTemplate template : templates) {
            templateService.deleteTemplate(template.getExternalId(), userId, orgId);
        }
        // The parent row is deleted only after all its templates are gone.
        formRepository.deleteForm(wFormId, orgId);

        Logger.info("WebformServiceImpl.deleteWebform: Deleted webform " + wFormExtId + " and " + templates.size() + " template version(s).");
    }

}
