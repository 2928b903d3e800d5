/*
 * Describes one allowed action option of a workflow action: the action type, the approval kind,
 * the access type and whether this option is the default alternative. The key is made of the first
 * four ids; dfltAlternative is a plain attribute and not part of the key. toString turns the
 * numeric ids into names through the ActionCodeUtil and ActionTypeNames helpers.
 */
package welroren.workflow.bo;

import welroren.secsignerext.ActionCodeUtil;
import welroren.secsignerext.ActionTypeNames;
import welroren.secsignerext.Entity;

/**
 * Aktionsoption eines Workflows.
*/
public class WflActionOption extends Entity {

	//-----------------------------------------------------------------------------

	private static final long serialVersionUID = 20240829001L;

	//-----------------------------------------------------------------------------

	/**
	 * <code>String [] attributeNames</code> Definition aller Attribute.
	 */    
	private static final String [] attributeNames = {"workflowActionId", "wflActionTypeId",
			"sigApprovalId", "accessTypeId", "dfltAlternative"
	};
	
	//-----------------------------------------------------------------------------

	/**
	 * <code>Long</code> ID der Workflow-Aktion.
	 */
	private Long workflowActionId;
	
	/**
	 * <code>Long</code> Typ der Workflow-Aktion.
	 */
	private Long wflActionTypeId;
	
	/**
	 * <code>Long</code> Art der Freigabe.
	 */
	private Long sigApprovalId;
	
	/**
	 * <code>Long</code> Zugriffsart.
	 */
	private Long accessTypeId;

	/**
	 * <code>Boolean</code> Standard-Alternative.
	 */
	private Boolean dfltAlternative;
	
	//-----------------------------------------------------------------------------

	@Override
	public String[] defAttributes() {
		// Returns the shared static attribute array, in the same order as the fields.
		return attributeNames;
	}

	//-----------------------------------------------------------------------------
	
	/**
	 * @return boolean
	 */
	@Override
	public boolean hasSingleId() {
		// Returning false marks this as a composite-key entity; the key is the four ids named in
		// getIdName.
		return false;
	}


	//-----------------------------------------------------------------------------
	
	/**
	 * @return boolean
	 */
	@Override
	public boolean hasActiveFlag() {
		// The entity has no active flag.
		return false;
	}

	//-----------------------------------------------------------------------------
	
	@Override
	public String getIdName() {
		// The key has four parts, so the same workflow action can have several options, each
		// differing in action type, approval id or access type. The default flag is left out of
		// the key, so changing it does not change a record's identity.
		return "workflowActionId,wflActionTypeId,sigApprovalId,accessTypeId";
	}

	//-----------------------------------------------------------------------------
	/**
	 * Getter für workflowActionId.
	 * @return workflowActionId
	 */
	public Long getWorkflowActionId() {
		return workflowActionId;
	}

	//-----------------------------------------------------------------------------

	/**
	 * Setter für workflowActionId.
	 * @param workflowActionId
	 */
	public void setWorkflowActionId(Long workflowActionId) {
		this.workflowActionId = workflowActionId;
	}

	//-----------------------------------------------------------------------------
	
	/**
	 * Getter für wflActionTypeId.
	 * @return wflActionTypeId wflActionTypeId
	 */
	public Long getWflActionTypeId() {
		// The action type id is held as a Long, but toString narrows it with intValue, so only
		// values that fit in an int come out unchanged there.
		return wflActionTypeId;
	}

	//-----------------------------------------------------------------------------

	/**
	 * Setter für wflActionTypeId.
	 * @param wflActionTypeId
	 */
	public void setWflActionTypeId(Long wflActionTypeId) {
		this.wflActionTypeId = wflActionTypeId;
	}

	//-----------------------------------------------------------------------------
	
	/**
	 * Getter für sigApprovalId.
	 * @return sigApprovalId
	 */
	public Long getSigApprovalId() {
		// Mapped to a name through ActionTypeNames in toString.
		return sigApprovalId;
	}

	//-----------------------------------------------------------------------------

	/**
	 * Setter für sigApprovalId.
	 * @param sigApprovalId
	 */
	public void setSigApprovalId(Long sigApprovalId) {
		this.sigApprovalId = sigApprovalId;
	}

	//-----------------------------------------------------------------------------
	
	/**
	 * Getter für accessTypeId.
	 * @return accessTypeId
	 */
	public Long getAccessTypeId() {
		// Also mapped through ActionTypeNames, the same helper that is used for sigApprovalId.
		return accessTypeId;
	}

	//-----------------------------------------------------------------------------

	/**
	 * Setter für accessTypeId.
	 * @param accessTypeId
	 */
	public void setAccessTypeId(Long accessTypeId) {
		this.accessTypeId = accessTypeId;
	}
	
	//-----------------------------------------------------------------------------

	/**
	 * Getter für dfltAlternative.
	 * @return dfltAlternative
	 */
	public Boolean getDfltAlternative() {
		// A null default flag is returned as null; it is not treated as false.
		return dfltAlternative;
	}

	//-----------------------------------------------------------------------------

	/**
	 * Setter für dfltAlternative.
	 * @param dfltAlternative
	 */
	public void setDfltAlternative(Boolean dfltAlternative) {
		this.dfltAlternative = dfltAlternative;
	}

	//-----------------------------------------------------------------------------

	@Override
	public String toString() {
	  // Each of the three ids is unboxed with intValue, so toString throws NullPointerException if
	  // wflActionTypeId, sigApprovalId or accessTypeId is null. The action type goes through
	  // ActionCodeUtil, while approval and access go through ActionTypeNames. Each name is
	  // followed by the raw id in parentheses, for example "wflActionTypeId: <name> (3)".
	  return "workflowActionId: " + workflowActionId + " wflActionTypeId: "
	      + ActionCodeUtil.getActionTypeName(wflActionTypeId.intValue())
	      + " (" + wflActionTypeId
	      + ") sigApprovalId: " + ActionTypeNames.getName(sigApprovalId.intValue())
	      + " (" + sigApprovalId
	      + ") accessId: " + ActionTypeNames.getName(accessTypeId.intValue())
	      + " (" + accessTypeId + ")";
	}
}
