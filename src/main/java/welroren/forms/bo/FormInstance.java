/*
 * Entity bean tying a form instance to its form and to a workflPortfolioId. The class exposes a
 * getter for formId and a setter for workflPortfolioId only.
 */
package welroren.forms.bo;

import welroren.secsignerext.Entity;

/**
 * One filled-in instance of a form.
 */
public class FormInstance extends Entity {
	private static final long serialVersionUID = 20261217001L;
	private Long formId;
	private Long workflPortfolioId;

	private static final String[] attributeNames = {
			"formId", "workflPortfolioId" };

	@Override
	public String[] defAttributes() { return attributeNames; }

	public Long getFormId() {
		return formId;
	}

	public void setWorkflPortfolioId(Long workflPortfolioId) {
		this.workflPortfolioId = workflPortfolioId;
	}
}
