package welroren.secsignerext;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import welroren.forms.bo.FormComponent;
import welroren.forms.bo.FormFieldValue;
import welroren.forms.bo.FormInstance;
import welroren.workflow.bo.FormHistory;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowHistory;

/**
 * Class used to store form history entries.
 */
@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class FormHistoryRecorder {
    @Injected
    private WorkflowHistoryUpdater historyService;
    @Injected
    private FormGenerator formService;
    @Injected
    private FormHistoryRepository historyStore;

    /**
     * Records the FORM_CREATED and FORM_FIELD_ADDED events for the given added forms.
     *
     * @param portfolio           the portfolio
     * @param step                the step
     * @param addedForms          the added forms
     * @param formInstances       the form instances of the new forms
     * @param instances           access to the form values of all form instances
     * @param changeOrigin        the origin of the change
     * @param sessionIpAddress    the IP address of the session
     */
    public void recordAddedForms(WorkflPortfolio portfolio, WorkflPfStep step, List<Map<String, Object>> addedForms,
                                 List<FormInstance> formInstances, FormMapping instances, String changeOrigin, InetAddress sessionIpAddress)
            throws ServiceException, SQLException, WorkflowException, SecSignException {

        WorkflowHistory history = null;

        for (Map<String, Object> form : addedForms) {
            // Only forms flagged "added" are recorded. All other entries are skipped.
            boolean isPersisted = BooleanUtil.isTrue(MapUtil.getBoolean(form, "added"));

            if (isPersisted) {
                // A single workflow history entry is created lazily for the first added form and
                // shared by all later ones. If no form is flagged, no entry is created.
                if (history == null) {
                    // Uses the same entry code as createHistory.
                    HistoryEntry historyEntry = HistoryEntry.create(portfolio, PortfolioState.FORM_CHANGED.getStateId());
                    history = historyService.updateHistory(portfolio, step, historyEntry, changeOrigin, sessionIpAddress);
                }

                Long formId = MapUtil.getLong(form, "formid");
                // If several instances carry this form ID, findAny does not fix which one is used.
                Optional<Long> formInstanceId = formInstances.stream()
                        .filter(f -> f.getFormId().equals(formId)).map(FormInstance::getId).findAny();

                Optional<FormFieldMapping> formFieldMapping = Optional.empty();

                if (formInstanceId.isPresent()) {
                    // A field mapping is looked up only when an instance was found.
                    formFieldMapping = instances.findByInstanceId(formInstanceId.get());
                }

                // Runs even without an instance. The field rows are then written without values
                // unless a mapping supplies them.
                insertFormHistory(formId, history, formInstanceId, formFieldMapping);
            }
        }
    }

    /**
     * Writes one FORM_CREATED row, then one FORM_FIELD_ADDED row per form component, all tied to
     * the given history. Any exception, including runtime ones, is rethrown as WorkflowException,
     * and rows already inserted are not removed here.
     */
    public void insertFormHistory(Long formId, WorkflowHistory history,
                                  Optional<Long> formInstanceId, Optional<FormFieldMapping> formFieldMapping) throws WorkflowException, SecSignException {

        try {
            FormHistory formHistory = new FormHistory();
            formHistory.setWorkflowHistoryId(history.getId());
            formHistory.setFormId(formId);
            formHistory.setEventType(FormEvents.FormEventType.FORM_CREATED);
            historyStore.insert(formHistory);

            // The empty map covers the case where no instance is present. Values are read only
            // when an instance exists.
            Map<String, String> values = Collections.emptyMap();
            if (formInstanceId.isPresent()) {
                values = formService.getFieldValues(formId, formInstanceId.get());
            }

            for (FormComponent component : formService.getComponents(formId)) {

                FormHistory fieldHistory = new FormHistory();

                fieldHistory.setWorkflowHistoryId(history.getId());
                fieldHistory.setFormId(formId);
                fieldHistory.setFieldName(component.getName());
                fieldHistory.setEventType(FormEvents.FormEventType.FORM_FIELD_ADDED);

                if (formInstanceId.isPresent()) {
                    fieldHistory.setNewValue(values.get(component.getName()));
                }

                // A value from the field mapping overrides the stored instance value for the same
                // component.
                if (formFieldMapping.isPresent()) {
                    formFieldMapping.get()
                            .findByFieldIndex((long) component.getIndex().intValue())
                            .ifPresent(i -> fieldHistory.setNewValue(i.getValue()));
                }

                historyStore.insert(fieldHistory);
            }
        } catch (Exception e) {
            throw new WorkflowException("Error while inserting form history entry. Reason: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Creates a New Workflow History Entry for the given changes of forms.
     */
    public WorkflowHistory createHistory(WorkflPortfolio portfolio, WorkflPfStep step)
            throws ServiceException, SQLException, WorkflowException {
        // Records the entry without change origin or IP address.
        return createHistory(portfolio, step, null, null);
    }

    /**
     * Creates a New Workflow History Entry for the given changes of forms.
     */
    public WorkflowHistory createHistory(WorkflPortfolio portfolio, WorkflPfStep step, String changeOrigin, InetAddress sessionIpAddress)
            throws ServiceException, SQLException, WorkflowException {

        // Same entry code as used for added forms.
        HistoryEntry historyEntry = HistoryEntry.create(portfolio, PortfolioState.FORM_CHANGED.getStateId());
        return historyService.updateHistory(portfolio, step, historyEntry, changeOrigin, sessionIpAddress);
    }

    /**
     * Add the given form-changes into the history of the portfolio
     *
     * @param allFormFieldValues1 the list of form-changes, which are going to get added to the history of portfolio
     * @param wflHistory1         the wflHistory, which holds all the data necessary to add a new entry to the history of the portfolio
     */
    public void addFilledFieldHistory(List<FormFieldValue> allFormFieldValues1, WorkflowHistory wflHistory1) throws SecSignException, ServiceException,
            SQLException, WorkflowException {

        // Rows are collected and written with a single insertAll call. Each change costs one
        // component lookup to resolve the field name.
        List<FormHistory> history = new ArrayList<>();
        for (FormFieldValue formFieldChange : allFormFieldValues1) {

            FormHistory formHistory = new FormHistory();
            formHistory.setEventType(FormEvents.FormEventType.FORM_FIELD_FILLED);
            formHistory.setFormId(formFieldChange.getFormId());
            formHistory.setWorkflowHistoryId(wflHistory1.getId());
            formHistory.setFieldName(formService.getComponent(formFieldChange.getFormId(), formFieldChange.getFieldId()).getName());
            formHistory.setNewValue(formFieldChange.getValue());

            byte[] fileContent = formFieldChange.getFileContent();
            // File content is stored truncated to 255 bytes and 255 characters.
            if (fileContent != null) {
                // File content replaces the text value. Example: 300 bytes of content are stored
                // as the text decoded from the first 255 bytes. A multi-byte UTF-8 character cut
                // at the boundary decodes as a replacement character.
                formHistory.setNewValue(StringUtils.truncate(new String(ByteArrays.truncate(fileContent, 255), StandardCharsets.UTF_8), 255));
            }

            history.add(formHistory);

        }

        historyStore.insertAll(history);

    }

    /**
     * Add the given form-changes into the history of the portfolio
     *
     * @param newFormFieldValues     the form field values that were changed; the first one determines the form instance whose saved values become the previous values
     * @param currentFormFieldValues not used
     * @param wflHistory             the wflHistory, which holds all the data necessary to add a new entry to the history of the portfolio
     */
    public void addChangedFieldHistory(List<FormFieldValue> newFormFieldValues, List<FormFieldValue> currentFormFieldValues, WorkflowHistory wflHistory)
            throws SecSignException, ServiceException,
            SQLException, WorkflowException {
        List<FormHistory> history = new ArrayList<>();

        // A null or empty list returns before any lookup or insert.
        if (newFormFieldValues == null || newFormFieldValues.isEmpty()) {
            return;
        }

        FormFieldValue first = newFormFieldValues.get(0);
        Long formId = first.getFormId();
        Long formInstanceId = first.getInstanceId();
        // Previous values are read once, from the first value's form and instance. Every row looks
        // up its previous value by field name in this one map.
        Map<String, String> values = formService.getFieldValues(formId, formInstanceId);

        for (FormFieldValue newFormFieldValue : newFormFieldValues) {

            new FormFieldValue().setFormId((Long) null);

            FormHistory formHistory = new FormHistory();
            formHistory.setEventType(FormEvents.FormEventType.FORM_FIELD_FILLED);
            formHistory.setFormId(newFormFieldValue.getFormId());
            formHistory.setWorkflowHistoryId(wflHistory.getId());
            FormComponent component = formService.getComponent(newFormFieldValue.getFormId(), newFormFieldValue.getFieldId());
            formHistory.setFieldName(component.getName());
            formHistory.setNewValue(newFormFieldValue.getValue());

            byte[] fileContent = newFormFieldValue.getFileContent();
            // File content is stored truncated to 255 bytes and 255 characters.
            if (fileContent != null) {
                formHistory.setNewValue(StringUtils.truncate(new String(ByteArrays.truncate(fileContent, 255), StandardCharsets.UTF_8), 255));
            }
            // The previous value is null when the stored values have no entry under this field
            // name.
            formHistory.setOldValue(values.get(component.getName()));

            history.add(formHistory);

        }


        historyStore.insertAll(history);

    }


}
