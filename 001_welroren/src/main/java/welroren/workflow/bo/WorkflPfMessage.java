package welroren.workflow.bo;

import welroren.secsignerext.Entity;

/**
 * A message of a portfolio step.
 */
public class WorkflPfMessage extends Entity {
	private static final long serialVersionUID = 20261217001L;
	private Long workflPfStepId;

	private static final String[] attributeNames = { "workflPfStepId" };

	@Override
	public String[] defAttributes() { return attributeNames; }

	public Long getWorkflPfStepId() {
		return workflPfStepId;
	}
}
