/*
 * Links one portfolio to one closure action by id. The closure id can be read and written; the
 * portfolio id can only be written.
 */
package welroren.workflow.bo;

import welroren.secsignerext.Entity;

/**
 * A closure action configured for one portfolio, copied from its template's closures.
 */
public class WorkflPfClosure extends Entity {
	private static final long serialVersionUID = 20261217001L;
	private Long workflPortfolioId;
	private Long workflClosureId;

	/**
	 * The two attribute names match the two fields in order.
	 */
	private static final String[] attributeNames = {
			"workflPortfolioId", "workflClosureId" };

	@Override
	public String[] defAttributes() { return attributeNames; }

	public void setWorkflPortfolioId(Long workflPortfolioId) {
		this.workflPortfolioId = workflPortfolioId;
	}

	public Long getWorkflClosureId() {
		return workflClosureId;
	}

	public void setWorkflClosureId(Long workflClosureId) {
		this.workflClosureId = workflClosureId;
	}
}
