package welroren.secsignerext;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.forms.bo.FormInstance;
import welroren.workflow.bo.WorkflDocument;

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
}
