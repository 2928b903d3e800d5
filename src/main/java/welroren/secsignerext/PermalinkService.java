package welroren.secsignerext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.workflow.bo.PermalinkConf;
import welroren.workflow.bo.PermalinkConfItem;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowTemplate;

@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class PermalinkService {

    @Injected
    private PermalinkConfRepository permalinkConfDao;
    @Injected
    private PermalinkConfItemRepository permalinkConfItemDao;
    @Injected
    private WorkflowTemplateDao workflowTemplateDao;
    @Injected
    private ServerConfig session;


    /**
     * Returns the permalink details for the given workflow ID.
     *
     * @param permalinkConfId Workflow ID corresponding to the permalink template.
     * @return Permalink details wrapper (available config items etc.)
     */
    public PermalinkWorkflowDetails getPermalinkWorkflowDetails(Long permalinkConfId) throws WorkflowException {
        var result = new PermalinkWorkflowDetails();
        var config = new PermalinkConfig();
        config.setId(permalinkConfId);
        result.setConfig(config);

        try {
            // Get the workflow permalink value.
            String permalinkValue = this.permalinkConfDao.getPermalinkValue(permalinkConfId);
            // A permalink counts as enabled exactly when a value is stored. Config items are
            // loaded only then.
            boolean isPermalinkEnabled = permalinkValue != null;
            result.setPermalinkEnabled(isPermalinkEnabled);
            result.getConfig().setPermalink(permalinkValue);

            // If permalink processing is enabled, retrieve the custom data and configure options.
            if (isPermalinkEnabled) {
                List<PermalinkConfItem> permalinkConfItems = this.permalinkConfItemDao.findByTemplateId(permalinkConfId);

                // Encapsulate the custom data item configurations in the permalink configuration.
                if (!permalinkConfItems.isEmpty()) {
                    config.setItems(permalinkConfItems.stream()
                            .map(configBo -> PermalinkConfigItem.class.cast(TransferObject.copyBOToTO(configBo, new PermalinkConfigItem())))
                            .collect(Collectors.toList())
                    );
                }
            }


            return result;
        } catch (SecSignException e) {
            throw new WorkflowException("Error while fetching permalink workflow details", e);
        }
    }

    /**
     * Saves permalink configuration data item entries for the given workflow template ID.
     * - Existing config items are overwritten.
     * - Nothing is done, if the permalink workflow template ID is null.
     *
     * @param permalinkConfId workflow template ID
     * @param permalinkConfig permalink workflow process configuration.
     */
    public void savePermalinkConfigItems(Long permalinkConfId, PermalinkConfig permalinkConfig) throws WorkflowException {
        // Nothing is validated or deleted without a template ID.
        if (permalinkConfId == null) {
            return;
        }

        try {
            List<PermalinkConfigItem> permalinkConfigItems = permalinkConfig.getItems();

            // Check that at least one mandatory email item is defined.
            boolean hasEmailElement = permalinkConfigItems != null
                    && permalinkConfigItems.stream().anyMatch(item -> item.isMandatory() && item.getFieldName().equalsIgnoreCase("email"));
            if (CollectionUtil.isEmpty(permalinkConfigItems) || !hasEmailElement) {
                throw new WorkflowException(
                        "Permalink config items need to contain at least one mandatory email item"
                );
            }

            // Delete already defined items.
            this.permalinkConfItemDao.deleteByTemplateId(permalinkConfId);

            var permalinkConfItems = new ArrayList<PermalinkConfItem>();
            for (var permalinkConfigItem : permalinkConfigItems) {
                var permalinkConfItem = AbstractDao.populate(TransferObject.toMap(permalinkConfigItem), new PermalinkConfItem());
                permalinkConfItem.setWorkflowTemplateId(permalinkConfId);

                permalinkConfItems.add(permalinkConfItem);
            }
            this.permalinkConfItemDao.saveAll(permalinkConfItems);
        } catch (Exception e) {
            throw new WorkflowException(
                    "Error while inserting permalink config items for permalinkconfid " + permalinkConfId, e
            );
        }
    }

    /**
     * Inserts or updates the permalink configuration.
     *
     * @param permalinkConfig permalink workflow process configuration.
     */
    public void savePermalinkConfig(PermalinkConfig permalinkConfig) throws WorkflowException {
        try {
            var permalinkConfigId = permalinkConfig.getId();
            var permalinkConf = new PermalinkConf();

            // The server port is written on every insert and update.
            permalinkConf.setPort(this.session.getPort());
            permalinkConf.setValue(permalinkConfig.getPermalink());

            // The generated ID is written back into permalinkConfig, so the caller can pass it on
            // to savePermalinkConfigItems.
            if (permalinkConfigId == null) {
                this.permalinkConfDao.insert(permalinkConf);
                permalinkConfig.setId(permalinkConf.getId());
            } else {
                // The first argument selects the row by ID and the second holds the new values.
                var permalinkConfId = new PermalinkConf();
                permalinkConfId.setId(permalinkConfigId);

                this.permalinkConfDao.update(permalinkConfId, permalinkConf);
            }
        } catch (SecSignException e) {
            throw new WorkflowException("Error while inserting permalink config", e);
        }
    }

    /**
     * Maps the validated data from a permalink workflow process into a contact record.
     *
     * @param inputFormData      Map of the input form data.
     * @param isEmailVerifyNeeds TRUE, if the entered e-mail has to be validated.
     * @return Mapped contact record.
     */
    public ContactRecord mapPermalinkFormData(
            Map<String, Object> inputFormData, boolean isEmailVerifyNeeds, Long workflowTemplateId
    ) throws WorkflowException {
        // Map with possible column name variations and their corresponding old database column names.
        var variationsMap = new HashMap<String, List<String>>();
        variationsMap.put("emailAddress", Arrays.asList("email"));
        variationsMap.put("mobilePhoneNr", Arrays.asList("mobilephonenofull"));
        variationsMap.put("mobilPhoneNr", Arrays.asList("mobilephonenofull"));
        variationsMap.put("mailSalutation", Arrays.asList("salutation"));
        variationsMap.put("companyName", Arrays.asList("company"));
        variationsMap.put("zipCode", Arrays.asList("zip"));

        // Convert the keys of the input form data to match the entity fields.
        var formData = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
        // Only field names configured for the template are copied, and other input keys are
        // dropped. This reads the permalink config again for each call.
        for (var config : getPermalinkWorkflowDetails(workflowTemplateId).getConfig().getItems()) {
            String formDataKey = config.getFieldName();
            formData.put(formDataKey, inputFormData.get(formDataKey));
        }

        formData.put("emailAddressVerifd", isEmailVerifyNeeds);

        // Parse the phone properly.
        var phoneCountryCode = MapUtil.getString(inputFormData, new String[]{"mobilephonenrcountrycode"});
        var phoneNumber = MapUtil.getString(inputFormData, new String[]{"mobilephonenr"});
        // The full number is built from the raw number and country code fields. It overwrites a
        // configured mobilephonenofull only when parsing returns a result.
        var phone = PhoneNumberParser.parse(phoneNumber, phoneCountryCode);
        if (phone != null) {
            formData.put("mobilephonenofull", phone.getNumber());
        }

        // Map the formData to a ContactRecord with the specified variations.
        return TransferObject.fillFromMap(formData, new ContactRecord(), variationsMap);
    }

    /**
     * If the portfolio has been started with a permalink workflow template, then the creatorUserId is contained in the
     * workflow template. Otherwise, the given creatorUserId is returned.
     *
     * @param wflPortfolio the workflow portfolio
     * @throws WorkflowException Exception durring checking the workflow template
     */
    public Long resolveCreatorUserId(@NotNull WorkflPortfolio wflPortfolio, Long creatorUserId
    ) throws WorkflowException {
        final WorkflowTemplate permalinkWorkflow = this.findPermalinkTemplate(wflPortfolio);
        if (permalinkWorkflow != null) {
            // For permalink portfolios the template creator's ID replaces the given one. Otherwise
            // the given ID, which may be null, is returned unchanged.
            creatorUserId = permalinkWorkflow.getOwnerId();
            Logger.info("The portfolio with id " + wflPortfolio
                    .getId() + " was started via permalink '" + permalinkWorkflow.getName() + "' "
                    + "which uses the contingent of the permalink creator userid " + creatorUserId + ".");
        }

        return creatorUserId;
    }

    /**
     * Checks if the portfolio has been started with a workflow template, which is a permalink.
     *
     * @param wflPortfolio portfolio business object
     * @return permalink workflow template or null, if portfolio was not started via permalink
     */
    @Nullable
    public WorkflowTemplate findPermalinkTemplate(@NotNull WorkflPortfolio wflPortfolio
    ) throws WorkflowException {
        final Long wflTemplateId = wflPortfolio.getWorkflowTemplateId();
        if (wflTemplateId != null) {
            WorkflowTemplate workflowTemplate = this.workflowTemplateDao.findTemplate(wflTemplateId, wflPortfolio.getOrgId()
            );
            // A template counts as a permalink only if it has a permalinkConfId.
            if (workflowTemplate != null && workflowTemplate.getPermalinkConfId() != null) {
                return workflowTemplate;
            }
        }

        return null;
    }

}
