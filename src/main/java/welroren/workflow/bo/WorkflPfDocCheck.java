/*
 * Marks that one portfolio step has checked one portfolio document, keyed by portfolio, step and
 * document ids. The step and document ids can be read back; the portfolio id can only be set.
 */
package welroren.workflow.bo;

import welroren.secsignerext.Entity;

/**
 * A document a portfolio step has checked.
 */
public class WorkflPfDocCheck extends Entity {
	private static final long serialVersionUID = 20261217001L;
	private Long workflPortfolioId;
	private Long workflPfStepId;
	private Long workflDocumentId;

	/**
	 * No flag or time is kept, so the existence of an entry is the whole record.
	 */
	private static final String[] attributeNames = {
			"workflPortfolioId", "workflPfStepId", "workflDocumentId" };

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
}
