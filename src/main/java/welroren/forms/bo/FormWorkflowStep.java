package welroren.forms.bo;

import welroren.secsignerext.Entity;

/**
 * The link of a form to a workflow template step.
 */
public class FormWorkflowStep extends Entity {
	private static final long serialVersionUID = 20261217001L;
	private Long formId;
	private Long workflowStepId;

	private static final String[] attributeNames = {
			"formId", "workflowStepId" };

	@Override
	public String[] defAttributes() { return attributeNames; }
}
