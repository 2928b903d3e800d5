package welroren.workflow.bo;

import welroren.secsignerext.Entity;

/**
 * One step of a workflow template, with the action it runs.
 */
public class WorkflowStep extends Entity {
	private static final long serialVersionUID = 20261217001L;
	private Long workflowTemplateId;
	private Long workflowActionId;

	private static final String[] attributeNames = {
			"workflowTemplateId", "workflowActionId" };

	@Override
	public String[] defAttributes() { return attributeNames; }

	/** @return true for a step of a template; a portfolio step says false */
	public boolean isTemplateStep() {
		return true;
	}

	public Long getWorkflowTemplateId() {
		return workflowTemplateId;
	}

	public void setWorkflowTemplateId(Long workflowTemplateId) {
		this.workflowTemplateId = workflowTemplateId;
	}

	public Long getWorkflowActionId() {
		return workflowActionId;
	}

	public void setWorkflowActionId(Long workflowActionId) {
		this.workflowActionId = workflowActionId;
	}
}
