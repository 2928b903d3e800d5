package welroren.workflow.bo;

import welroren.secsignerext.Entity;

/**
 * A document requested for upload at a portfolio step; the files uploaded for it are
 * {@link WorkflPfUpDocDat} rows.
 */
public class WorkflPfUpldDoc extends Entity {
	private static final long serialVersionUID = 20261217001L;
	private Long workflPortfolioId;
	private Long workflPfStepId;
	private String name;
	private Boolean required;

	private static final String[] attributeNames = {
			"workflPortfolioId", "workflPfStepId", "name", "required" };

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

	public Boolean getRequired() {
		return required;
	}
}
