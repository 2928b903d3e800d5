/*
 * Holds only the id of the portfolio that a mail pattern belongs to, which can be set but not read
 * back through this class.
 */
package welroren.workflow.bo;

import welroren.secsignerext.Entity;

/**
 * A mail pattern of a portfolio.
 */
public class WorkflPfMailPattrn extends Entity {
	private static final long serialVersionUID = 20261217001L;
	private Long workflPortfolioId;

	private static final String[] attributeNames = {
			"workflPortfolioId" };

	@Override
	public String[] defAttributes() { return attributeNames; }

	public void setWorkflPortfolioId(Long workflPortfolioId) {
		this.workflPortfolioId = workflPortfolioId;
	}
}
