/*
 * Stores and versions webform templates with their items, item options, translations and configs,
 * scoped by organization. A template belongs to a parent WForm and moves through the DRAFT,
 * PUBLISHED and ARCHIVED states. Only drafts can be updated or published. Publishing archives the
 * current published version, then createDraftVersion rebuilds a full DTO via buildTemplateData and
 * saves it through saveTemplate as the next version. saveTemplate inserts the template row, reads
 * back its internal ID by external ID and writes the items, options and configs beneath it, while
 * updateTemplate reconciles items by external ID. Most public operations check a permission key
 * first and throw a 403 WorkflowException.
 */
package welroren.secsignerext;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.webforms.bo.WForm;
import welroren.webforms.bo.WFormTempItem;
import welroren.webforms.bo.WFormTemplate;
import welroren.webforms.bo.WFormTmplItemOpt;

@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST, singleton = true)
public class WebformTemplateServiceImpl implements WebformTemplateService {

    @Injected
    private WFormTemplateRepository templateDao;

    @Injected
    private WFormRepository formDao;

    @Injected
    private WFormTempItemRepository tempItemDao;

    @Injected
    private WFormTmplItemOptRepository itemOptionDao;

    @Injected
    private TemplateTranslationService translationService;

    /**
     * Config store for both template-level (global) configs and per-item configs; item configs are
     * addressed by template ID plus item ID.
     */
    @Injected
    private WebformTemplateConfigService optionsService;

    @Injected
    private PermissionChecker permissionChecker;

    @Override
    @NotNull
    public WFormTemplate getTemplate(@NotNull String externalId, @NotNull Long orgId) throws SecSignException, WorkflowException {
        if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.WebformTemplate.getWebformTemplateDetails")) {
            throw new WorkflowException("User is not allowed to get webform template details.", 403);
        }

        return templateDao.findByExternalIdAndOrgId(externalId, orgId);
    }

    @Override
    @NotNull
    public List<WFormTemplate> getTemplates(@NotNull Long orgId) throws SecSignException, WorkflowException {
        if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.WebformTemplate.getWebformTemplates")) {
            throw new WorkflowException("User is not allowed to get webform templates.", 403);
        }

        // The example object sets only orgId, so no form, status or external ID narrows the match.
        WFormTemplate selection = new WFormTemplate();
        selection.setOrgId(orgId);

        return templateDao.findMatching(selection);
    }

    @Override
    public void saveTemplate(@NotNull WebformTemplateDto template, Long userId, Long orgId) throws SecSignException, WorkflowException {
        if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.WebformTemplate.createWebformTemplate")) {
            throw new WorkflowException("User is not allowed to create a webform template.", 403);
        }

        // A blank external ID is replaced with a random UUID because the row is read back by this
        // ID right after the insert.
        if (StringUtils.isBlank(template.getExternalId())) {
            template.setExternalId(UUID.randomUUID().toString());
        }

        // Bidirectional sync between name8 and title
        if (StringUtils.isBlank(template.getName()) && StringUtils.isNotBlank(template.getTitle())) {
            template.setName(template.getTitle());
        } else if (StringUtils.isBlank(template.getTitle()) && StringUtils.isNotBlank(template.getName())) {
            template.setTitle(template.getName());
        }

        // Fallback for empty titles
        if (StringUtils.isBlank(template.getName())) {
            template.setName("Untitled Form");
            template.setTitle("Untitled Form");
        }

        // Resolve or create WForm parent
        String wFormExtId = template.getWFormExternalId();
        WForm wForm = null;
        if (StringUtils.isNotBlank(wFormExtId)) {
            wForm = formDao.findByExternalId(wFormExtId, orgId);
        }
        // A blank or unknown parent external ID creates a new WForm named after the template, and
        // the new row is re-read so its generated ID is known.
        if (wForm == null) {
            WForm newWForm = new WForm();
            newWForm.setExternalId(UUID.randomUUID().toString());
            newWForm.setName(StringUtils.isNotBlank(template.getName()) ? template.getName() : "New Form");
            newWForm.setOrgId(orgId);
            newWForm.setCreatedBy(userId);
            newWForm.setDateCreated(new Date());
            newWForm.setDateChanged(new Date());
            formDao.insert(newWForm);
            wForm = formDao.findByExternalId(newWForm.getExternalId(), orgId);
        }

        // Link the template to the parent WForm's external ID
        template.setWFormExternalId(wForm.getExternalId());

        WFormTemplate business = WebformTemplateMapper.toFormTemplate(template);
        business.setWFormId(wForm.getId());
        business.setCreatedBy(userId);
        business.setOrgId(orgId);

        // The insert does not return the generated ID here, so the row is read back by external ID
        // and orgId; the external ID must therefore be set and unique within the organization
        // beforehand.
        templateDao.insert(business);

        // Resolve the internal id for translations / config
        WFormTemplate selection = new WFormTemplate();
        selection.setExternalId(template.getExternalId());
        selection.setOrgId(orgId);
        selection = templateDao.findById(selection);
        Long templateId = selection.getId();

        List<FormItemData> items = template.getItems();
        if (items != null) {
            // Items are inserted in list order, and an item without a sequence gets its 1-based
            // position, so the third item gets 3.
            for (int i = 0; i < items.size(); i++) {
                FormItemData item = items.get(i);
                // The ID is set on the DTO before conversion, so the converted item carries it and
                // saveTempItem can find the inserted row by it.
                if (item.getExternalId() == null || item.getExternalId().isEmpty()) {
                    item.setExternalId(UUID.randomUUID().toString());
                }

                WFormTempItem businessItem = WebformItemConverter.toTempItem(item);
                businessItem.setWFormTemplateId(templateId);
                businessItem.setCreatedBy(userId);
                if (businessItem.getSequence() == null) {
                    businessItem.setSequence(i + 1);
                }

                saveTempItem(templateId, businessItem, item.getOptions(), item.getConfig(), userId, orgId);
            }
        }

        // Save translations if provided
        Map<String, WebformTranslationDto> translations = template.getTranslations();
        // A null or empty map skips the call, so the new template gets no translations.
        if (translations != null && !translations.isEmpty()) {
            Logger.info("WebformTemplateServiceImpl.saveTemplate: Found translations to save: " + translations.keySet());

            translationService.saveTranslations(templateId, translations, userId, orgId);
        }

        // Save special config value if provided
        Map<String, Object> specConfig = template.getConfig();
        // Template-level config is saved without an item ID; item configs were already saved per
        // item inside saveTempItem.
        if (specConfig != null && !specConfig.isEmpty()) {
            optionsService.saveConfig(templateId, specConfig, userId, orgId);
        }
    }

    @Override
    public void updateTemplate(@NotNull String externalId, @NotNull WebformTemplateDto template, Long userId, Long orgId) throws SecSignException, WorkflowException {
        if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.WebformTemplate.updateWebformTemplate")) {
            throw new WorkflowException("User is not allowed to update a webform template.", 403);
        }

        // Unlike the other lookups here, a missing template raises a SecSignException rather than
        // a 404 WorkflowException.
        WFormTemplate existing = templateDao.findByExternalIdAndOrgId(externalId, orgId);
        if (existing == null) {
            throw new SecSignException("Template not found: " + externalId);
        }

        // Only DRAFT templates can be modified; published/archived are immutable
        if (!WebformTemplateStatus.DRAFT.getId().equals(existing.getWFormTmplStatusId())) {
            throw new WorkflowException("Only DRAFT templates can be modified. This template is " + WebformTemplateStatus.fromId(existing.getWFormTmplStatusId()).getValue(), 403);
        }

        Long templateId = existing.getId();
        Long wFormId = existing.getWFormId();

        // Ensure the DTO carries the parent WForm's external ID
        if (wFormId != null && StringUtils.isBlank(template.getWFormExternalId())) {
            WForm selection = new WForm();
            selection.setId(wFormId);
            selection.setOrgId(orgId);
            WForm resolved = formDao.getById(wFormId);
            if (resolved != null) {
                template.setWFormExternalId(resolved.getExternalId());
            }
        }

        // Bidirectional sync between name8 and title
        if (StringUtils.isBlank(template.getName()) && StringUtils.isNotBlank(template.getTitle())) {
            template.setName(template.getTitle());
        } else if (StringUtils.isBlank(template.getTitle()) && StringUtils.isNotBlank(template.getName())) {
            template.setTitle(template.getName());
        }

        // The parent ID comes from the stored row, not from the DTO, so an update cannot move a
        // template to another form.
        WFormTemplate business = WebformTemplateMapper.toFormTemplate(template);
        business.setWFormId(wFormId);
        business.setModifiedBy(userId);
        business.setOrgId(orgId);
        business.setDateChanged(new Date());

        // Propagate name change to the parent WForm
        if (wFormId != null && StringUtils.isNotBlank(template.getName())) {
            WForm wFormUpdate = new WForm();
            wFormUpdate.setId(wFormId);
            wFormUpdate.setName(template.getName());
            wFormUpdate.setModifiedBy(userId);
            wFormUpdate.setDateChanged(new Date());
            formDao.updateForm(wFormId, wFormUpdate, orgId);
        }

        // Clean up old translations before re-inserting items
        translationService.deleteTranslations(templateId, orgId);

        List<FormItemData> items = template.getItems();
        if (items != null) {
            // Items are reconciled in place rather than recreated, so items whose external IDs are
            // still sent keep their internal IDs.
            saveTempItems(templateId, items, userId, orgId);
        }

        // The template row is written after the items, so an invalid item config throws before
        // this row changes; by then the parent rename and the translation deletion have already
        // run.
        templateDao.update(templateId, business, orgId);

        // Save translations if provided
        Map<String, WebformTranslationDto> translations = template.getTranslations();
        if (translations != null && !translations.isEmpty()) {
            translationService.saveTranslations(templateId, translations, userId, orgId);
        }

        // Save special config value if provided
        Map<String, Object> specConfig = template.getConfig();
        if (specConfig != null && !specConfig.isEmpty()) {
            optionsService.saveConfig(templateId, specConfig, userId, orgId);
        }
    }

    @Override
    public void deleteTemplate(@NotNull String externalId, Long userId, Long orgId) throws SecSignException, WorkflowException {
        if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.WebformTemplate.deleteWebformTemplate")) {
            throw new WorkflowException("User is not allowed to delete a webform template.", 403);
        }

        // Children are removed before the template row: translations first, then each item's
        // options, then configs, then the items themselves.
        Long templateId = templateDao.findIdByExternalIdAndOrgId(externalId, orgId);

        translationService.deleteTranslations(templateId, orgId);

        // Options are keyed by item ID, so the item list is read while the items still exist.
        List<WFormTempItem> items = getTempItems(templateId, orgId);
        for (WFormTempItem item : items) {
            deleteTempItemOptions(item.getId());
        }

        optionsService.deleteConfig(templateId, orgId);
        deleteTempItem(templateId);

        templateDao.deleteByIdAndOrgId(templateId, orgId);
    }

    @Override
    public boolean templateExists(@NotNull String externalId, @NotNull Long orgId) throws SecSignException, WorkflowException {
        if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.WebformTemplate.getWebformTemplates")) {
            throw new WorkflowException("User is not allowed to check if webform templates exists.", 403);
        }

        WFormTemplate selection = new WFormTemplate();
        selection.setExternalId(externalId);
        selection.setOrgId(orgId);

        // Returns true when at least one row in the organization has this external ID.
        return templateDao.countMatches(selection) > 0;
    }

    @Override
    public WebformTemplateDto buildTemplateData(@NotNull WFormTemplate template, @NotNull Long orgId) throws SecSignException, WorkflowException {
        // The public entry point always resolves the active flag; the private overload lets the
        // nested build of the published version skip it, so the recursion stops after one level.
        return buildTemplateData(template, orgId, true);
    }

    private WebformTemplateDto buildTemplateData(@NotNull WFormTemplate template, @NotNull Long orgId, boolean resolveActiveFlag) throws SecSignException, WorkflowException {
        if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.WebformTemplate.getWebformTemplates")) {
            throw new WorkflowException("User is not allowed to get webform templates.", 403);
        }

        // Copies the stored template's matching properties into a new DTO, then fills the fields
        // that need extra lookups.
        WebformTemplateDto data = TransferObject.copyBOToTO(template, new WebformTemplateDto());

        // Map status code to readable status name
        if (template.getWFormTmplStatusId() != null) {
            // An unknown status ID leaves the readable status unset instead of failing.
            WebformTemplateStatus status = WebformTemplateStatus.fromId(template.getWFormTmplStatusId());
            if (status != null) {
                data.setStatus(status.getValue());
            }
        }

        // Set WForm external ID
        if (template.getWFormId() != null) {
            WForm selection = new WForm();
            selection.setId(template.getWFormId());
            selection.setOrgId(orgId);
            WForm wForm = formDao.getById(template.getWFormId());
            if (wForm != null) {
                data.setWFormExternalId(wForm.getExternalId());
            }

            // The internal wFormId is set even when the parent row is not found.
            data.setWFormId(template.getWFormId());
        }

        // Each item comes back with its options and its per-item config.
        data.setItems(loadTempItemData(template.getId(), orgId));
        // A null or empty result leaves the DTO field as it was instead of setting an empty map;
        // the same rule applies to the global config below.
        Optional.ofNullable(translationService.getTranslations(template.getId(), orgId))
                .filter(map -> !map.isEmpty())
                .ifPresent(data::setTranslations);

        // Load global config
        Optional.ofNullable(optionsService.getGlobalConfig(template.getId(), orgId))
                .filter(map -> !map.isEmpty())
                .ifPresent(data::setConfig);

        // Compute 'active' flag: only for top-level DRAFT templates,
        // compare draft content to the currently published version of the same WForm
        if (resolveActiveFlag && WebformTemplateStatus.DRAFT.getId().equals(template.getWFormTmplStatusId())) {
            // active becomes true only when this draft's DTO equals the DTO built from the form's
            // published version, as decided by WebformTemplateDto.equals. With no published
            // version, active is left as copied.
            WFormTemplate publishedTemplate = templateDao.findPublishedByWFormIdAndOrgId(template.getWFormId(), orgId);
            if (publishedTemplate != null) {
                WebformTemplateDto publishedData = buildTemplateData(publishedTemplate, orgId, false);
                data.setActive(Objects.equals(data, publishedData));
            }
        }

        return data;
    }

    @NotNull
    public List<WFormTempItem> getTempItems(@NotNull Long templateId, @NotNull Long orgId) throws SecSignException {
        // The lookup is by template ID alone; orgId does not narrow it, and no permission is
        // checked here.
        return tempItemDao.findByTemplateId(templateId);
    }

    @NotNull
    public List<WFormTmplItemOpt> getItemOptions(@NotNull Long tempItemId, @NotNull Long orgId) throws SecSignException {
        return itemOptionDao.findByInternalItemId(tempItemId);
    }

    @Override
    public String publishTemplate(@NotNull String externalId, Long userId, Long orgId) throws SecSignException, WorkflowException {
        if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.WebformTemplate.updateWebformTemplate")) {
            throw new WorkflowException("User is not allowed to publish a webform template.", 403);
        }

        // Step 1: Find the template to publish
        WFormTemplate templateToPublish = templateDao.findByExternalIdAndOrgId(externalId, orgId);
        if (templateToPublish == null) {
            throw new WorkflowException("Template not found.", 404);
        }
        // Publishing anything other than a draft is refused with 403.
        if (!WebformTemplateStatus.DRAFT.getId().equals(templateToPublish.getWFormTmplStatusId())) {
            throw new WorkflowException("Only DRAFT templates can be published.", 403);
        }

        Long wFormId = templateToPublish.getWFormId();

        // Step 2: Archive the currently published template (if any)
        WFormTemplate currentPublished = templateDao.findPublishedByWFormIdAndOrgId(wFormId, orgId);
        if (currentPublished != null) {
            WFormTemplate archiveUpdate = new WFormTemplate();
            archiveUpdate.setWFormTmplStatusId(WebformTemplateStatus.ARCHIVED.getId());
            archiveUpdate.setModifiedBy(userId);
            archiveUpdate.setDateChanged(new Date());
            templateDao.update(currentPublished.getId(), archiveUpdate, orgId);

        }

        // Step 3: Update the template to PUBLISHED
        WFormTemplate publishUpdate = new WFormTemplate();
        publishUpdate.setWFormTmplStatusId(WebformTemplateStatus.PUBLISHED.getId());
        publishUpdate.setPublishedBy(userId);
        publishUpdate.setDatePublished(new Date());
        publishUpdate.setModifiedBy(userId);
        publishUpdate.setDateChanged(new Date());
        templateDao.update(templateToPublish.getId(), publishUpdate, orgId);

        // Update parent WForm modified info
        WForm wFormUpdate = new WForm();
        wFormUpdate.setId(wFormId);
        wFormUpdate.setModifiedBy(userId);
        wFormUpdate.setDateChanged(new Date());
        // Only the parent's modifier and change date are touched; its name stays as it is.
        formDao.updateForm(wFormId, wFormUpdate, orgId);

        // Step 4: create a new draft so editing can continue
        return createDraftVersion(externalId, userId, orgId);
    }

    @Override
    public String createDraftVersion(@NotNull String publishedExternalId, Long userId, Long orgId) throws SecSignException, WorkflowException {
        // There is no permission check of its own; buildTemplateData and saveTemplate apply
        // theirs, and so does deleteTemplate when an old draft exists. The caller therefore needs
        // list and create rights, plus delete rights in that case.
        WFormTemplate publishedTemplate = templateDao.findByExternalIdAndOrgId(publishedExternalId, orgId);
        if (publishedTemplate == null) {
            throw new WorkflowException("Source template not found.", 404);
        }

        Long wFormId = publishedTemplate.getWFormId();

        // Delete the old clean draft (not the published template)
        WFormTemplate oldDraft = templateDao.findDraftByWFormIdAndOrgId(wFormId, orgId);
        // The previous draft is discarded along with any edits it held, since the new draft is
        // rebuilt from the source template.
        if (oldDraft != null) {
            deleteTemplate(oldDraft.getExternalId(), userId, orgId);
        }

        // Build a full DTO from the published template and save it as a new draft
        WebformTemplateDto data = buildTemplateData(publishedTemplate, orgId);
        String newExternalId = UUID.randomUUID().toString();
        data.setExternalId(newExternalId);
        data.setStatusCode(WebformTemplateStatus.DRAFT.getId());
        data.setStatus(WebformTemplateStatus.DRAFT.getValue());

        // Version bump
        List<WFormTemplate> allVersions = templateDao.findByWFormIdAndOrgId(wFormId, orgId);
        // The old draft is deleted before the maximum is taken, so its number is reused. Example:
        // published v2 and draft v3 exist; v3 is deleted, the maximum becomes 2, and the new draft
        // is v3 again. With no versions the result is 1.
        long maxVersion = allVersions.stream().mapToLong(t -> t.getVersion()).max().orElse(0L);
        data.setVersion(maxVersion + 1);

        // Keep parent ref
        data.setWFormExternalId(formDao.getById(wFormId).getExternalId());
        data.setWFormId(wFormId);

        saveTemplate(data, userId, orgId);

        return newExternalId;
    }

    @Override
    @NotNull
    public List<WFormTemplate> getTemplateVersions(@NotNull String externalId, @NotNull Long orgId) throws SecSignException, WorkflowException {
        if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.WebformTemplate.getWebformTemplates")) {
            throw new WorkflowException("User is not allowed to get webform templates.", 403);
        }

        // Resolve WForm by its own external_id first
        Long wFormId = formDao.findIdByExternalId(externalId, orgId);
        if (wFormId == null) {
            return new ArrayList<>();
        }

        return templateDao.findByWFormIdAndOrgId(wFormId, orgId);
    }

    // ===== Template Item Operations =====

    private void saveTempItem(@NotNull Long templateId, @NotNull WFormTempItem tempItem, List<FormItemOptionData> options, Map<String, Object> itemConfig, Long userId, Long orgId) throws SecSignException, WorkflowException {
        // The ID is needed because the row is re-read by external ID within this template to get
        // the internal ID used for options and config.
        if (StringUtils.isBlank(tempItem.getExternalId())) {
            tempItem.setExternalId(UUID.randomUUID().toString());
        }
        tempItem.setCreatedBy(userId);

        tempItemDao.insert(tempItem);

        Long itemId = tempItemDao.findIdByExternalId(tempItem.getExternalId(), templateId);
        if (options != null) {
            saveTempItemOptions(options, itemId, userId);
        }

        // Per-item config is stored under both the template ID and the item ID.
        if (MapUtil.isNotEmpty(itemConfig)) {
            optionsService.saveConfig(templateId, itemId, itemConfig, userId, orgId);
        }
    }

    private void saveTempItemOptions(@NotNull List<FormItemOptionData> options, @NotNull Long tempItemId, Long userId) throws SecSignException {
        // A blank option external ID gets a random UUID, also written into the caller's DTO, and a
        // missing sequence defaults to the 1-based list position.
        for (int i = 0; i < options.size(); i++) {
            FormItemOptionData option = options.get(i);
            if (StringUtils.isBlank(option.getExternalId())) {
                option.setExternalId(UUID.randomUUID().toString());
            }

            WFormTmplItemOpt businessOpt = TransferObject.convertTOToBO(option, new WFormTmplItemOpt());
            businessOpt.setDateCreated(new Date());
            businessOpt.setWFormTempItemId(tempItemId);
            businessOpt.setCreatedBy(userId);
            if (businessOpt.getSequence() == null) {
                businessOpt.setSequence(i + 1);
            }

            itemOptionDao.insert(businessOpt);
        }
    }

    private void saveTempItems(@NotNull Long templateId, List<FormItemData> items, Long userId, Long orgId) throws SecSignException, WorkflowException {
        if (items == null) {
            return;
        }

        // Incoming items without an external ID cannot match a stored row, so they count as new
        // and are inserted below.
        Set<String> incomingExtIds = items.stream()
                .map(FormItemData::getExternalId)
                .filter(id -> id != null && !id.isEmpty())
                .collect(Collectors.toSet());

        List<WFormTempItem> existingItems = tempItemDao.findByTemplateId(templateId);
        // A stored item whose external ID is absent from the request is removed together with its
        // options.
        for (WFormTempItem existingItem : existingItems) {
            if (!incomingExtIds.contains(existingItem.getExternalId())) {
                optionsService.setConfigValue(templateId, existingItem.getId(), orgId);
                deleteTempItemOptions(existingItem.getId());
                tempItemDao.deleteItem(existingItem.getId());
            }
        }

        // Each item is validated just before it is written, so an invalid config aborts with a
        // WorkflowException while items earlier in the list stay written.
        for (int i = 0; i < items.size(); i++) {
            FormItemData apiItem = items.get(i);
            WFormTempItem tempItem = WebformItemConverter.toTempItem(apiItem);
            String externalId = tempItem.getExternalId();
            if (tempItem.getSequence() == null) {
                tempItem.setSequence(i + 1);
            }

            WebformItemType itemType = WebformItemType.fromValue(apiItem.getType());
            try {
                WebformConfigType.validateConfig(itemType, apiItem.getConfig());
            } catch (IllegalArgumentException e) {
                throw new WorkflowException("Invalid config for item '" + apiItem.getLabel() + "': " + e.getMessage());
            }

            Long existingItemId = null;
            if (StringUtils.isNotBlank(externalId)) {
                // Matching is within this template only; an external ID not found here is inserted
                // as a new item under it.
                existingItemId = tempItemDao.findIdByExternalId(externalId, templateId);
            }

            if (existingItemId != null) {
                tempItem.setDateChanged(new Date());
                tempItem.setModifiedBy(userId);
                tempItemDao.updateItem(existingItemId, tempItem);

                // Options of a matched item are rebuilt from the request, and its config is saved
                // again when one is given.
                replaceItemOptions(templateId, existingItemId, apiItem.getOptions(), apiItem.getConfig(), userId, orgId);
            } else {
                tempItem.setWFormTemplateId(templateId);
                saveTempItem(templateId, tempItem, apiItem.getOptions(), apiItem.getConfig(), userId, orgId);
            }
        }
    }

    private void replaceItemOptions(Long templateId, Long itemId, List<FormItemOptionData> options, Map<String, Object> itemConfig, Long userId, Long orgId) throws SecSignException, WorkflowException {
        // All existing options of the item are deleted first; the incoming list is then written in
        // order, with 1-based default sequences.
        deleteTempItemOptions(itemId);

        if (options != null) {
            for (int i = 0; i < options.size(); i++) {
                FormItemOptionData apiOpt = options.get(i);

                WFormTmplItemOpt selection = TransferObject.convertTOToBO(apiOpt, new WFormTmplItemOpt());
                selection.setDateCreated(new Date());
                selection.setWFormTempItemId(itemId);
                if (selection.getSequence() == null) {
                    selection.setSequence(i + 1);
                }

                if (itemOptionDao.exists(selection)) {
                    WFormTmplItemOpt exampleOpt = new WFormTmplItemOpt();
                    exampleOpt.setExternalId(selection.getExternalId());
                    exampleOpt.setId(selection.getId());

                    selection.setModifiedBy(userId);
                    selection.setDateChanged(new Date());
                    itemOptionDao.update(exampleOpt, selection);
                } else {
                    selection.setCreatedBy(userId);
                    itemOptionDao.insert(selection);
                }
            }
        }

        // An empty or null config leaves the item's stored config unchanged.
        if (MapUtil.isNotEmpty(itemConfig)) {
            optionsService.saveConfig(templateId, itemId, itemConfig, userId, orgId);
        }
    }

    private void deleteTempItemOptions(@NotNull Long tempItemId) throws SecSignException {
        WFormTmplItemOpt selection = new WFormTmplItemOpt();
        selection.setWFormTempItemId(tempItemId);

        // Every option whose item ID matches is deleted; no other field of the example is set.
        itemOptionDao.deleteByExample(selection);
    }

    private void deleteTempItem(@NotNull Long templateId) throws SecSignException {
        WFormTempItem selection = new WFormTempItem();
        selection.setWFormTemplateId(templateId);

        // Removes all items of the template in one delete-by-example; deleteTemplate removes their
        // options first, while it can still list the items.
        tempItemDao.deleteByExample(selection);
    }

    private List<FormItemData> loadTempItemData(@NotNull Long templateId, @NotNull Long orgId) throws SecSignException, WorkflowException {
        List<WFormTempItem> items = getTempItems(templateId, orgId);
        // Configs for all items are loaded in one call and matched by item ID; a null map leaves
        // every item with only its stored config.
        Map<Long, Map<String, Object>> allItemConfigs = optionsService.getOwnerConfigs(templateId, orgId);

        List<FormItemData> apiItems = new ArrayList<>();
        for (WFormTempItem item : items) {
            Map<String, Object> itemConfig = allItemConfigs != null ? allItemConfigs.get(item.getId()) : null;
            apiItems.add(toTempItemData(item, itemConfig, orgId));
        }
        return apiItems;
    }

    private FormItemData toTempItemData(@NotNull WFormTempItem item, Map<String, Object> config, @NotNull Long orgId) throws SecSignException {
        FormItemData data = new FormItemData();
        data.setExternalId(item.getExternalId());
        data.setLabel(item.getTitle());
        data.setRequired(item.getRequired());
        data.setType(item.getItemTypeName());
        data.setSequence(item.getSequence());
        // The item's own stored config is set first and is replaced below by the owner config when
        // that config is non-empty.
        data.setConfig(item.getConfig());
        // Options are reduced to external ID, label and value, in the order the repository returns
        // them; their sequence is not copied.
        data.setOptions(getItemOptions(item.getId(), orgId).stream()
                .map(option -> {
                    FormItemOptionData optionData = new FormItemOptionData();
                    optionData.setExternalId(option.getExternalId());
                    optionData.setLabel(option.getLabel());
                    optionData.setValue(option.getValue());
                    return optionData;
                })
                .collect(Collectors.toList()));
        Optional.ofNullable(config)
                .filter(map -> !map.isEmpty())
                .ifPresent(data::setConfig);
        return data;
    }

}
