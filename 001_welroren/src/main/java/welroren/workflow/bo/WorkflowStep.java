package welroren.workflow.bo;

import welroren.secsignerext.Entity;

/**
 * One step of a workflow template, with the action it runs.
 */
public class WorkflowStep extends Entity {
	private static final long serialVersionUID = 20261217001L;
	private Long workflowTemplateId;
	private Long workflowActionId;

	private static final String[] attributeNames = { "workflowTemplateId", "workflowActionId" };

	@Override
	public String[] defAttributes() { return attributeNames; }

	public Long getWorkflowTemplateId() {
		return workflowTemplateId;
	}

	public Long getWorkflowActionId() {
		return workflowActionId;
	}
}
