package welroren.workflow.bo;

import welroren.secsignerext.ConditionException;
import welroren.secsignerext.Entity;
import welroren.secsignerext.ReminderListener;

/**
* Access entry of a workflow template for a user group, generic user group,
* external user group, user or contact directory group.
*/ 
public class WorkflAccess extends Entity implements ReminderListener {
	private static final long serialVersionUID = 20260622001L;
	private Long workflowTemplateId;
	private Long userGroupId;
	private Long genericUserGroupId;
	private Long extUserGroup;
	private String userIdId;        	// deprecated
	private Long contactDirGroupId;


	private static final String[] attributeNames = {"workflowTemplateId", 
			"userGroupId", "genericUserGroupId", "extUserGroup", "userIdId", "contactDirGroupId"};

	@Override
	public String[] defAttributes() { return attributeNames; }


	/**
	 * These ReminderListener setters are the only writers of the fields. setPortfolioId fills
	 * workflowTemplateId, setStepId fills userGroupId, setCounter fills genericUserGroupId,
	 * setSignerId fills extUserGroup and setOrderId fills contactDirGroupId. The field names, not
	 * the method names, tell what is stored.
	 */
	@Override
	public void setPortfolioId(Long id) { this.workflowTemplateId = id; }
	public Long getUserGroupId() { return userGroupId; }
	
	@Override
	public void setStepId(Long id) { this.userGroupId = id; }
    public Long getGenericUserGroupId() { return genericUserGroupId; }
	
	@Override
	public void setCounter(Long id) { this.genericUserGroupId = id; }
	public Long getExtUserGroup() { return extUserGroup; }

	@Override
	public void setSignerId(Long id) { this.extUserGroup = id; }
	@Deprecated
	public String getUserIdId() { return userIdId; }
	public Long getContactDirGroupId() { return contactDirGroupId; }

	@Override
	public void setOrderId(Long id) { this.contactDirGroupId = id; }

	/** The label is kept as the entity's name. */
	@Override
	public void setLabel(String label) { setName(label); }

	/** A WorkflAccess holds no actions. */
	@Override
	public void addAction(Entity action) throws ConditionException {
		throw new ConditionException("WorkflAccess holds no actions");
	}

	@Override
	public void removeAction(Entity action) { }
}
