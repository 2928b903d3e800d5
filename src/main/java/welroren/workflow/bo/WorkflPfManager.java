package welroren.workflow.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.ReminderKey;

/**
 * A user or group that may manage a portfolio.
 */
public class WorkflPfManager extends Entity implements ReminderKey {
	private static final long serialVersionUID = 20261217001L;
	private Long workflPortfolioId;
	private Long ownerUserId;
	private Long genericUserGroupId;
	private Long userGroupId;
	private Long contactDirGroupId;

	private static final String[] attributeNames = {
			"workflPortfolioId", "ownerUserId", "genericUserGroupId", "userGroupId", "contactDirGroupId" };

	@Override
	public String[] defAttributes() { return attributeNames; }

	public void setWorkflPortfolioId(Long workflPortfolioId) {
		this.workflPortfolioId = workflPortfolioId;
	}

	public void setOwnerUserId(Long ownerUserId) {
		this.ownerUserId = ownerUserId;
	}

	public void setUserGroupId(Long userGroupId) {
		this.userGroupId = userGroupId;
	}

	public void setContactDirGroupId(Long contactDirGroupId) {
		this.contactDirGroupId = contactDirGroupId;
	}

	public void setGenericUserGroupId(Long genericUserGroupId) {
		this.genericUserGroupId = genericUserGroupId;
	}

	/** As a {@link ReminderKey}: the portfolio. */
	@Override
	public Long getPortfolioId() {
		return workflPortfolioId;
	}

	@Override
	public void setPortfolioId(Long portfolioId) {
		this.workflPortfolioId = portfolioId;
	}

	/** As a {@link ReminderKey}: the user. */
	@Override
	public Long getSignerId() {
		return ownerUserId;
	}

	@Override
	public void setSignerId(Long signerId) {
		this.ownerUserId = signerId;
	}

	/** As a {@link ReminderKey}: the user group. */
	@Override
	public Long getStepId() {
		return userGroupId;
	}

	@Override
	public void setStepId(Long stepId) {
		this.userGroupId = stepId;
	}

	/** As a {@link ReminderKey}: the contact directory group. */
	@Override
	public Long getRecipientId() {
		return contactDirGroupId;
	}

	@Override
	public void setRecipientId(Long recipientId) {
		this.contactDirGroupId = recipientId;
	}

	/** As a {@link ReminderKey}: the generic user group. */
	@Override
	public Long getOrderId() {
		return genericUserGroupId;
	}
}
