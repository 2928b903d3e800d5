/*
 * Records one change to a portfolio step or its signer. It links a history entry, the step and the
 * previous change, and holds the action, access and action type ids, the active and current flags
 * and the processing time. Only the signer id and the action can be read back here.
 */
package welroren.workflow.bo;

import java.util.Date;

import welroren.secsignerext.Entity;

/**
 * A change of a portfolio step or of its signer, recorded with a history entry.
 */
public class WrflPfStepChange extends Entity {
	private static final long serialVersionUID = 20261217001L;
	private Long workflowHistoryId;
	private Long workflPfStepId;
	/**
	 * Id of the earlier change this one follows.
	 */
	private Long prevChangeId;
	private Long stepSignerId;
	private Long action;
	private Long accessId;
	private Long actionTypeId;
	private Boolean active;
	private Boolean current;
	private Date processedAt;

	/**
	 * modifiedBy is not a field of this class, and setActionId fills the attribute named action.
	 */
	private static final String[] attributeNames = {
			"workflowHistoryId", "workflPfStepId", "prevChangeId", "stepSignerId", "action",
			"accessId", "actionTypeId", "active", "current", "modifiedBy", "processedAt" };

	@Override
	public String[] defAttributes() { return attributeNames; }

	public void setWorkflowHistoryId(Long workflowHistoryId) {
		this.workflowHistoryId = workflowHistoryId;
	}

	public void setWorkflPfStepId(Long workflPfStepId) {
		this.workflPfStepId = workflPfStepId;
	}

	public void setPrevChangeId(Long prevChangeId) {
		this.prevChangeId = prevChangeId;
	}

	public Long getStepSignerId() {
		return stepSignerId;
	}

	public Long getAction() {
		return action;
	}

	/** The action id is the change's action (see {@link #getAction}). */
	public void setActionId(Long actionId) {
		this.action = actionId;
	}

	public void setAccessId(Long accessId) {
		this.accessId = accessId;
	}

	public void setActionTypeId(Long actionTypeId) {
		this.actionTypeId = actionTypeId;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public void setCurrent(Boolean current) {
		this.current = current;
	}

	public void setProcessedAt(Date processedAt) {
		this.processedAt = processedAt;
	}
}
