package welroren.forms.bo;

import welroren.secsignerext.Entity;

/**
 * One filled-in instance of a form.
 */
public class FormInstance extends Entity {
	private static final long serialVersionUID = 20261217001L;
	private Long formId;

	private static final String[] attributeNames = {
			"formId" };

	@Override
	public String[] defAttributes() { return attributeNames; }

	public Long getFormId() {
		return formId;
	}
}
