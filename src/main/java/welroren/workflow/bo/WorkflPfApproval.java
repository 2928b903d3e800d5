/*
 * Ties an approval entry to a portfolio and one of its steps, with a numeric type and a sort
 * order. All four values can only be written here.
 */
package welroren.workflow.bo;

import welroren.secsignerext.Entity;

/**
 * An approval entry of a portfolio step: its type and sort order.
 */
public class WorkflPfApproval extends Entity {
	private static final long serialVersionUID = 20261217001L;
	private Long workflPortfolioId;
	private Long workflPfStepId;
	/**
	 * type is a plain Long code; this class gives it no named values.
	 */
	private Long type;
	private Long sortOrder;

	private static final String[] attributeNames = {
			"workflPortfolioId", "workflPfStepId", "type", "sortOrder" };

	@Override
	public String[] defAttributes() { return attributeNames; }

	public void setWorkflPortfolioId(Long workflPortfolioId) {
		this.workflPortfolioId = workflPortfolioId;
	}

	public void setWorkflPfStepId(Long workflPfStepId) {
		this.workflPfStepId = workflPfStepId;
	}

	public void setType(Long type) {
		this.type = type;
	}

	public void setSortOrder(Long sortOrder) {
		this.sortOrder = sortOrder;
	}
}
