package welroren.workflow.bo;

import welroren.secsignerext.Entity;

/**
 * The data of a document uploaded at a portfolio step.
 */
public class WorkflPfUpDocDat extends Entity {
	private static final long serialVersionUID = 20261217001L;
	private Long workflPfUpldDocId;
	private String fileName;

	private static final String[] attributeNames = {
			"workflPfUpldDocId", "fileName" };

	@Override
	public String[] defAttributes() { return attributeNames; }

	public void setWorkflPfUpldDocId(Long workflPfUpldDocId) {
		this.workflPfUpldDocId = workflPfUpldDocId;
	}

	public String getFileName() {
		return fileName;
	}
}
