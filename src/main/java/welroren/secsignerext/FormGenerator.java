package welroren.secsignerext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.forms.bo.Field;
import welroren.forms.bo.FormComponent;
import welroren.forms.bo.FormFieldValue;
import welroren.forms.bo.FormInstance;

/** Generates forms: the form instances of portfolios, their components, fields and values. */
@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class FormGenerator {

    @Injected
    private FormInstanceRepository formInstanceRepository;
    @Injected
    private FormComponentRepository formComponentRepository;
    @Injected
    private FieldRepository fieldRepository;
    @Injected
    private FormFieldValueRepository formFieldValueRepository;

    /** @return the ID of the first form instance of the portfolio, or null if it has none */
    @Nullable
    public Long findFormInstanceId(@NotNull Long portfolioId) throws SecSignException {
        FormInstance filter = new FormInstance();
        filter.setWorkflPortfolioId(portfolioId);
        List<FormInstance> instances = formInstanceRepository.findMatching(filter);
        return instances.isEmpty() ? null : instances.get(0).getId();
    }

    /** @return the components of the form the instance fills; none for a null or unknown instance */
    @NotNull
    public List<FormComponent> getFormComponents(@Nullable Long formInstanceId) throws SecSignException {
        FormInstance instance = formInstanceId == null ? null : formInstanceRepository.findById(formInstanceId);
        if (instance == null) {
            return Collections.emptyList();
        }
        FormComponent filter = new FormComponent();
        filter.setFormId(instance.getFormId());
        return formComponentRepository.findMatching(filter);
    }

    /** @return the components of the form */
    @NotNull
    public List<FormComponent> getComponents(@NotNull Long formId) throws SecSignException {
        FormComponent filter = new FormComponent();
        filter.setFormId(formId);
        return formComponentRepository.findMatching(filter);
    }

    /** @return the component of the form that stands for the field, or null */
    @Nullable
    public FormComponent getComponent(@NotNull Long formId, @NotNull Long fieldId) throws SecSignException {
        FormComponent filter = new FormComponent();
        filter.setFormId(formId);
        filter.setComponentId(fieldId);
        List<FormComponent> components = formComponentRepository.findMatching(filter);
        return components.isEmpty() ? null : components.get(0);
    }

    /** @return the values stored in the form instance, by the name of their form component */
    @NotNull
    public Map<String, String> getFieldValues(@NotNull Long formId, @NotNull Long formInstanceId) throws SecSignException {
        FormFieldValue filter = new FormFieldValue();
        filter.setFormId(formId);
        filter.setInstanceId(formInstanceId);
        Map<String, String> values = new HashMap<>();
        for (FormFieldValue value : formFieldValueRepository.findMatching(filter)) {
            FormComponent component = getComponent(formId, value.getFieldId());
            if (component != null) {
                values.put(component.getName(), value.getValue());
            }
        }
        return values;
    }

    /** @return the field a form component stands for */
    public Field getField(@NotNull Long fieldId) throws SecSignException {
        return fieldRepository.findById(fieldId);
    }

    /** @return a new, unsaved value of the field in the form */
    @NotNull
    public FormFieldValue createFieldValue(@NotNull Long formId, @NotNull Long fieldId) {
        FormFieldValue value = new FormFieldValue();
        value.setFormId(formId);
        value.setFieldId(fieldId);
        return value;
    }

    /**
     * Stores the values in the form instance: a field that has a value there gets the new one,
     * any other field a new row.
     */
    public void saveFieldValues(@NotNull List<FormFieldValue> values, @NotNull Long formInstanceId) throws SecSignException {
        for (FormFieldValue value : values) {
            value.setInstanceId(formInstanceId);
            FormFieldValue filter = new FormFieldValue();
            filter.setInstanceId(formInstanceId);
            filter.setFieldId(value.getFieldId());
            if (formFieldValueRepository.countMatches(filter) > 0) {
                formFieldValueRepository.update(filter, value);
            } else {
                formFieldValueRepository.insert(value);
            }
        }
    }

    public FormInstance getFormInstance(@NotNull Long formInstanceId) throws SecSignException {
        return formInstanceRepository.findById(formInstanceId);
    }

    /**
     * @return the values of the instance under "formfieldvalues", one map each with "fieldName"
     *         (the name of the form component), "value" and "formid"
     */
    @NotNull
    public Map<String, Object> getFormInstanceValues(@NotNull FormInstance formInstance) throws SecSignException {
        FormFieldValue filter = new FormFieldValue();
        filter.setInstanceId(formInstance.getId());
        List<Map<String, Object>> values = new ArrayList<>();
        for (FormFieldValue value : formFieldValueRepository.findMatching(filter)) {
            FormComponent component = new FormComponent();
            component.setFormId(value.getFormId());
            component.setComponentId(value.getFieldId());
            List<FormComponent> components = formComponentRepository.findMatching(component);
            Map<String, Object> entry = new HashMap<>();
            entry.put("fieldName", components.isEmpty() ? null : components.get(0).getName());
            entry.put("value", value.getValue());
            entry.put("formid", value.getFormId());
            values.add(entry);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("formfieldvalues", values);
        return result;
    }
}
