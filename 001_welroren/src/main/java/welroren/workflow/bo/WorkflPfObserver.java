package welroren.workflow.bo;

import welroren.secsignerext.Entity;

/**
 * A user or group that may follow a portfolio.
 */
public class WorkflPfObserver extends Entity {
	private static final long serialVersionUID = 20261217001L;
	private Long workflPortfolioId;
	private Long ownerUserId;
	private Long genericUserGroupId;

	private static final String[] attributeNames = {
			"workflPortfolioId", "ownerUserId", "genericUserGroupId" };

	@Override
	public String[] defAttributes() { return attributeNames; }

	public void setWorkflPortfolioId(Long workflPortfolioId) {
		this.workflPortfolioId = workflPortfolioId;
	}

	public Long getOwnerUserId() {
		return ownerUserId;
	}

	public void setOwnerUserId(Long ownerUserId) {
		this.ownerUserId = ownerUserId;
	}

	public void setGenericUserGroupId(Long genericUserGroupId) {
		this.genericUserGroupId = genericUserGroupId;
	}
}
