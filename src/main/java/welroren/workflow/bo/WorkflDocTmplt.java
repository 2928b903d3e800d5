/*
 * Holds a document that a workflow template supplies: its template id, file path and raw bytes,
 * with hasContent telling whether any bytes are present.
 */
package welroren.workflow.bo;

import welroren.secsignerext.Entity;

/**
 * A document that a workflow template supplies to each new portfolio.
 */
public class WorkflDocTmplt extends Entity {
	private static final long serialVersionUID = 20261217001L;
	private Long workflowTemplateId;
	private String filePath;
	private byte[] content;

	private static final String[] attributeNames = {
			"workflowTemplateId", "createdBy", "filePath", "content" };

	@Override
	public String[] defAttributes() { return attributeNames; }

	/**
	 * Returns false for a null array and for an empty one, so a zero-byte file counts as having no
	 * content.
	 */
	public boolean hasContent() {
		return content != null && content.length > 0;
	}

	public Long getWorkflowTemplateId() {
		return workflowTemplateId;
	}

	public void setWorkflowTemplateId(Long workflowTemplateId) {
		this.workflowTemplateId = workflowTemplateId;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public byte[] getContent() {
		return content;
	}

	/**
	 * The array is kept by reference, not copied, so later changes the caller makes to it show up
	 * in this object.
	 */
	public void setContent(byte[] content) {
		this.content = content;
	}
}
