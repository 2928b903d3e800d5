/*
 * Entity bean linking a form to a step by formId and workflPfStepId, both listed as attributes.
 * The class itself exposes only a setter for workflPfStepId.
 */
package welroren.forms.bo;

import welroren.secsignerext.Entity;

/**
 * The link of a form to a portfolio step.
 */
public class FormWorkflPfStep extends Entity {
	private static final long serialVersionUID = 20261217001L;
	private Long formId;
	private Long workflPfStepId;

	private static final String[] attributeNames = {
			"formId", "workflPfStepId" };

	@Override
	public String[] defAttributes() { return attributeNames; }

	public void setWorkflPfStepId(Long workflPfStepId) {
		this.workflPfStepId = workflPfStepId;
	}
}
