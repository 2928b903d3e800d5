/*
 * Links a workflow context to a generic user group as an access association. The pair of ids is
 * the key, and the two object fields carry the linked entities once filled. getAssociatedObject
 * and getAssociatedGroup give generic access code both ends of the link. Unlike the seal
 * configuration link, it has no preferred flag.
 */
package welroren.workflow.bo;

import welroren.bo.AccessAssociation;
import welroren.mobile.bo.GenericUserGroup;
import welroren.secsignerext.Entity;
import welroren.user.bo.GenericUserGroupMapping;

/**
 * BO-Klasse für GenericUserGroups einer WorkflowContext
 *
 */
public class WflContextGrps extends AccessAssociation implements GenericUserGroupMapping {

	//-----------------------------------------------------------------------------
	
	private static final long serialVersionUID = 20210921001L;
	
	//-----------------------------------------------------------------------------

	/**
	 * WorkflowContextId
	 */
	private Long workflowContextId;

	/**
	 * WorkflowContext
	 */
	private WorkflowContext workflowContext;
	
	//-----------------------------------------------------------------------------
	
	/**
	 * GenericUserGroupID
	 */
	private Long genericUserGroupId;

	/**
	 * GenericUserGroup
	 */
	private GenericUserGroup genericUserGroup;
	
	//-----------------------------------------------------------------------------
	
	/**
	 * <code>String [] attributeNames</code> Definition aller Attribute.
	 */    
	private static final String [] attributeNames = {"workflowContextId", "genericUserGroupId"
	};
		
	//-----------------------------------------------------------------------------------
	
	@Override
	public String [] defAttributes() {
		// Returns the shared static array of exactly the two key attributes.
		return attributeNames;
	}

	//-----------------------------------------------------------------------------------
	
	@Override
	public String getIdName() {
		
		// A record is identified by the context id and group id together, so a context can be
		// opened to many groups, but to each group only once.
		return "workflowContextId,genericUserGroupId";
	}
	
	//-----------------------------------------------------------------------------------

	@Override
	public Entity getAssociatedObject() {
		// Returns the held WorkflowContext object, not a lookup by workflowContextId, so it is
		// null until that field is filled.
		return getWorkflowContext();
	}

	//-----------------------------------------------------------------------------------

	@Override
	public Entity getAssociatedGroup() {
		// Returns the held GenericUserGroup object, which is null until filled, even when the
		// group id is set.
		return getGenericUserGroup();
	}
	
	//-----------------------------------------------------------------------------------

	/**
	 * Getter für genericUserGroupId.
	 * @return genericusergroupid.
	 */
	@Override
	public Long getGenericUserGroupId() {
		return genericUserGroupId;
	}

	//--------------------------------------------------------------------------

	/**
	 * Setter für genericUserGroupId.
	 * @param genericUserGroupId
	 */
	@Override
	public void setGenericUserGroupId(Long genericUserGroupId) {
		this.genericUserGroupId = genericUserGroupId;
	}
	
	//-----------------------------------------------------------------------------------

	/**
	 * Getter für genericusergroup.
	 * @return genericusergroup.
	 */
	public GenericUserGroup getGenericUserGroup() {
		return genericUserGroup;
	}

	//-----------------------------------------------------------------------------------

	/**
	 * Setter für workflowContextId.
	 * @param workflowContextId.
	 */
	public void setWorkflowContextId(Long workflowContextId) {
		// Sets only the id; the workflowContext object field is left unchanged, so the two can
		// disagree until the object is filled again.
		this.workflowContextId = workflowContextId;
	}

	//-----------------------------------------------------------------------------------

	/**
	 * Getter für workflowContext.
	 * @return workflowContext.
	 */
	public WorkflowContext getWorkflowContext() {
		// Returns the object field, which is independent of workflowContextId.
		return workflowContext;
	}
	
}
