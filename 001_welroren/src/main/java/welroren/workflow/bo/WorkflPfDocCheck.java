package welroren.workflow.bo;

import welroren.secsignerext.Entity;

/**
 * A document a portfolio step has checked.
 */
public class WorkflPfDocCheck extends Entity {
	private static final long serialVersionUID = 20261217001L;
	private Long workflPfStepId;
	private Long workflDocumentId;

	private static final String[] attributeNames = { "workflPfStepId", "workflDocumentId" };

	@Override
	public String[] defAttributes() { return attributeNames; }

	public Long getWorkflPfStepId() {
		return workflPfStepId;
	}

	public Long getWorkflDocumentId() {
		return workflDocumentId;
	}

	public void setWorkflDocumentId(Long workflDocumentId) {
		this.workflDocumentId = workflDocumentId;
	}
}
