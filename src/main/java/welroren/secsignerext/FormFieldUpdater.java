package welroren.secsignerext;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.forms.bo.FormComponent;
import welroren.forms.bo.FormFieldValue;
import welroren.forms.bo.FormInstance;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

/** Updates form fields. */
public class FormFieldUpdater {

	/**
	 * @return the values of the portfolio's form instance for the PDF form fields of the document,
	 *         matched by the fields' full names; null if the document is no PDF form or its
	 *         portfolio has no form instance
	 */
	@Nullable
	public FormFieldDataItem[] getFormFieldValues(@NotNull WorkflDocument document) throws ServiceException, SQLException, SecSignException {
		if (!document.isDocumentForm() || document.getWorkflPortfolioId() == null) {
			return null;
		}
		FormGenerator forms = ServiceLocator.getInstance().getFormGenerator();
		Long instanceId = forms.findFormInstanceId(document.getWorkflPortfolioId());
		if (instanceId == null) {
			return null;
		}
		FormInstance instance = forms.getFormInstance(instanceId);
		Map<String, String> values = forms.getFieldValues(instance.getFormId(), instanceId);
		List<FormFieldDataItem> items = new ArrayList<>();
		try {
			for (FormField field : new PdfDocument(DocumentDao.readDocumentBytes(document, Integer.MAX_VALUE)).getFormFields()) {
				if (values.containsKey(field.getFullName())) {
					items.add(new FormFieldDataItem(field.getFullName(), values.get(field.getFullName())));
				}
			}
		} catch (ParseException | PdfFormatException e) {
			throw new ServiceException("Cannot read the form fields of document " + document.getId() + ": " + e.getMessage(), e);
		}
		return items.toArray(new FormFieldDataItem[0]);
	}
	/**
	 * Records the forms of the request flagged "added" in the portfolio's history, with the values
	 * of filledForms; history, documents, flags, locale, mode and languages do not change it.
	 */
	public void updateForms(@NotNull WorkflPfStep step, @NotNull WorkflPortfolio portfolio, @Nullable Object history,
			@Nullable List<WorkflDocument> documents, @Nullable List forms, @Nullable Map filledForms, boolean notify,
			boolean collection, boolean single, @Nullable String language, @Nullable Locale locale, @Nullable String mode,
			@Nullable String fallbackLanguage) throws SQLException, ServiceException, WorkflowException, SecSignException {
		if (forms == null || forms.isEmpty()) {
			return;
		}
		FormGenerator generator = ServiceLocator.getInstance().getFormGenerator();
		Long instanceId = generator.findFormInstanceId(portfolio.getId());
		List<FormInstance> instances = new ArrayList<>();
		if (instanceId != null) {
			instances.add(generator.getFormInstance(instanceId));
		}
		ServiceLocator.getInstance().resolve(FormHistoryRecorder.class).recordAddedForms(portfolio, step, forms, instances,
				toFormMapping(filledForms == null ? Map.of() : filledForms), null, null);
	}

	/**
	 * @param filledForms the filled values: form instance id to a map of form component index to value
	 * @return the values as form mapping
	 */
	@NotNull
	public FormMapping toFormMapping(@NotNull Map<?, ?> filledForms) {
		Map<Long, FormFieldMapping> byInstance = new LinkedHashMap<>();
		for (Map.Entry<?, ?> form : filledForms.entrySet()) {
			if (!(form.getValue() instanceof Map)) {
				continue;
			}
			Long instanceId = Long.valueOf(String.valueOf(form.getKey()));
			Map<Long, FormFieldValue> byIndex = new LinkedHashMap<>();
			for (Map.Entry<?, ?> field : ((Map<?, ?>) form.getValue()).entrySet()) {
				FormFieldValue value = new FormFieldValue();
				value.setInstanceId(instanceId);
				value.setValue(field.getValue() == null ? null : String.valueOf(field.getValue()));
				byIndex.put(Long.valueOf(String.valueOf(field.getKey())), value);
			}
			byInstance.put(instanceId, new FormFieldMapping(byIndex));
		}
		return new FormMapping(byInstance);
	}

	/**
	 * Stores the mapped values into the portfolio's form instance, matched by component index; the
	 * flags, language and step do not change what is stored.
	 */
	public void updateFormFields(@NotNull WorkflPortfolio portfolio, boolean internal, boolean ordered, boolean collection,
			boolean single, @NotNull FormMapping mapping, @Nullable String language, @Nullable WorkflPfStep step) throws ServiceException {
		try {
			FormGenerator generator = ServiceLocator.getInstance().getFormGenerator();
			Long instanceId = generator.findFormInstanceId(portfolio.getId());
			FormFieldMapping fields = instanceId == null ? null : mapping.findByInstanceId(instanceId).orElse(null);
			if (fields == null) {
				return;
			}
			List<FormFieldValue> values = new ArrayList<>();
			for (FormComponent component : generator.getFormComponents(instanceId)) {
				if (component.getIndex() == null) {
					continue;
				}
				fields.findByFieldIndex(component.getIndex().longValue()).ifPresent(v -> {
					FormFieldValue value = generator.createFieldValue(component.getFormId(), component.getComponentId());
					value.setValue(v.getValue());
					values.add(value);
				});
			}
			generator.saveFieldValues(values, instanceId);
		} catch (SecSignException e) {
			throw new ServiceException("Cannot store the form values of portfolio " + portfolio.getId() + ": " + e.getMessage(), e);
		}
	}
}
