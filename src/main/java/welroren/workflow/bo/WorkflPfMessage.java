/*
 * Ties a message to a portfolio and one of its steps. Both ids can be set, but only the step id
 * can be read back.
 */
package welroren.workflow.bo;

import welroren.secsignerext.Entity;

/**
 * A message of a portfolio step.
 */
public class WorkflPfMessage extends Entity {
	private static final long serialVersionUID = 20261217001L;
	private Long workflPortfolioId;
	private Long workflPfStepId;

	/**
	 * The two attribute names follow the field order.
	 */
	private static final String[] attributeNames = {
			"workflPortfolioId", "workflPfStepId" };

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
}
