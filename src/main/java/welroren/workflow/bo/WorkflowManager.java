/*
 * Holds one manager assignment: a workflow template id plus the user group or contact group id
 * that manages it, with defAttributes naming these in order.
 */
package welroren.workflow.bo;

import welroren.secsignerext.Entity;

/**
 * A user group or contact group that may manage the portfolios of a workflow template.
 */
public class WorkflowManager extends Entity {
	private static final long serialVersionUID = 20261217001L;
	private Long workflowTemplateId;
	private Long genericUserGroupId;
	private Long contactDirGroupId;

	/**
	 * The array is shared by all instances and returned as is, so a caller that changes it changes
	 * it for every object.
	 */
	private static final String[] attributeNames = {
			"workflowTemplateId", "genericUserGroupId", "contactDirGroupId" };

	@Override
	public String[] defAttributes() { return attributeNames; }

	public void setWorkflowTemplateId(Long workflowTemplateId) {
		this.workflowTemplateId = workflowTemplateId;
	}

	public void setGenericUserGroupId(Long genericUserGroupId) {
		this.genericUserGroupId = genericUserGroupId;
	}

	public Long getContactDirGroupId() {
		return contactDirGroupId;
	}
}
