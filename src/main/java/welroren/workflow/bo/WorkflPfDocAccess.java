/*
 * Records what one portfolio step may do with one portfolio document: read it, download it, sign
 * it, and whether it is visible. The step and document ids are readable, so the entry can be
 * matched to its step and document. The read and download flags are readable too, while signable
 * and visible can only be set here.
 */
package welroren.workflow.bo;

import welroren.secsignerext.Entity;

/**
 * The access a portfolio step has to one portfolio document: read, download, sign and visibility.
 */
public class WorkflPfDocAccess extends Entity {
	private static final long serialVersionUID = 20261217001L;
	private Long workflPortfolioId;
	private Long workflPfStepId;
	private Long workflDocumentId;
	private Boolean readAllowed;
	private Boolean downloadAllowed;
	private Boolean signable;
	private Boolean visible;

	private static final String[] attributeNames = {
			"workflPortfolioId", "workflPfStepId", "workflDocumentId", "readAllowed",
			"downloadAllowed", "signable", "visible" };

	@Override
	public String[] defAttributes() { return attributeNames; }

	public void setWorkflPortfolioId(Long workflPortfolioId) {
		this.workflPortfolioId = workflPortfolioId;
	}

	public Long getWorkflPfStepId() {
		return workflPfStepId;
	}

	public void setWorkflPfStepId(Long workflPfStepId) {
		this.workflPfStepId = workflPfStepId;
	}

	public Long getWorkflDocumentId() {
		return workflDocumentId;
	}

	public void setWorkflDocumentId(Long workflDocumentId) {
		this.workflDocumentId = workflDocumentId;
	}

	/**
	 * Returns the raw Boolean; it can be null and must be checked before unboxing.
	 */
	public Boolean getReadAllowed() {
		return readAllowed;
	}

	public Boolean getDownloadAllowed() {
		return downloadAllowed;
	}

	public void setSignable(Boolean signable) {
		this.signable = signable;
	}

	public void setVisible(Boolean visible) {
		this.visible = visible;
	}
}
