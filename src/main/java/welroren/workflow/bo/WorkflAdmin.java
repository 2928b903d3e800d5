/*
 * Holds an admin right on a workflow template for exactly the kind of holder whose id is set: user
 * group, generic user group, user or contact directory group. It fills the ReminderListener
 * contract by routing that interface's id setters onto these fields, keeps a label as the entity
 * name and refuses actions.
 */
package welroren.workflow.bo;

import welroren.secsignerext.ConditionException;
import welroren.secsignerext.Entity;
import welroren.secsignerext.ReminderListener;

/**
* Admin right of a workflow template for a user group, generic user group,
* user or contact directory group.
*/
public class WorkflAdmin extends Entity implements ReminderListener{
	private static final long serialVersionUID = 20260529001L;
	private Long workflowTemplateId;
    private Long userGroupId;
	private Long genericUserGroupId;
	/**
	 * A Long here, unlike the String field of the same name in WorkflAccess.
	 */
	private Long userIdId;
	private Long contactDirGroupId;


	private static final String[] attributeNames = new String[]
		{"workflowTemplateId", "userGroupId", "genericUserGroupId", "userIdId", "contactDirGroupId"};

	@Override
	public String[] defAttributes() { return attributeNames; }


	/**
	 * The ReminderListener setters act as id setters: portfolio id sets the template, counter sets
	 * the user group, signer id sets the generic group, step id sets the user and order id sets
	 * the contact directory group.
	 */
	@Override
	public void setPortfolioId(Long id) { this.workflowTemplateId = id; }
	public Long getUserGroupId() { return userGroupId; }

	@Override
	public void setCounter(Long id) { this.userGroupId = id; }
	public Long getGenericUserGroupId() { return genericUserGroupId; }

	@Override
	public void setSignerId(Long id) { this.genericUserGroupId = id; }

	public Long getUserIdId() { return userIdId; }

	@Override
	public void setStepId(Long id) { this.userIdId = id; }
	public Long getContactDirGroupId() { return contactDirGroupId; }

	@Override
	public void setOrderId(Long id) { this.contactDirGroupId = id; }

	/** The label is kept as the entity's name. */
	@Override
	public void setLabel(String label) { setName(label); }

	/** A WorkflAdmin holds no actions. */
	@Override
	public void addAction(Entity action) throws ConditionException {
		// addAction always throws, while removeAction accepts any argument and does nothing.
		throw new ConditionException("WorkflAdmin holds no actions");
	}

	@Override
	public void removeAction(Entity action) { }
}
