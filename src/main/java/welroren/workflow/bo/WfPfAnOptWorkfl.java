/*
 * Links one annotation option to one workflow template, with the pair of ids as the key.
 * checkSpecificData rejects a missing id and any id below 1000. The entity has no single id and no
 * active flag.
 */
package welroren.workflow.bo;

import welroren.bo.BoErrorType;
import welroren.secsignerext.Entity;
import welroren.secsignerext.ValidationException;

/**
 * Works the same way as the portfolio link entity, with workflowTemplateId in place of
 * portfolioId.
 */
public class WfPfAnOptWorkfl extends Entity {
	
	/**
	 * Changing this number makes earlier serialized forms fail to deserialize.
	 */
	private static final long serialVersionUID = 20250724001L;
	
	//-----------------------------------------------------------------------------
	
	private Long wfpfAnnotOptionId;
	
	private Long workflowTemplateId;
	
	//-----------------------------------------------------------------------------
	
	/**
	 * <code>String [] attributeNames</code> Definition aller Attribute.
	 */    
	private static final String [] attributeNames = {"wfpfannotoptionsID", "workflowTemplateID"
	};
		
	//-----------------------------------------------------------------------------
	
	@Override
	public String [] defAttributes() {
		return attributeNames;
	}

	//-----------------------------------------------------------------------------
	
	/**
	 * Spez-Daten checken.
	 *
	 * @throws ValidationException
	 */
	@Override
	public void checkSpecificData() throws ValidationException {

		// Notnames checken
		if (getWorkflowTemplateId() == null) {
			// The template id is checked first, so when both ids are missing, the error names
			// workflowTemplateID.
			throw new ValidationException(this, "workflowTemplateID", BoErrorType.REQUIRED);
		}
		// Values below 1000 raise the same REQUIRED error as null: a template id of 999 fails and
		// 1000 passes. The null check before it keeps auto-unboxing from throwing.
		if (getWorkflowTemplateId() < 1000) {
			throw new ValidationException(this, "workflowTemplateID", BoErrorType.REQUIRED);			
		}
		if (getWfpfAnnotOptionId() == null) {
			throw new ValidationException(this, "wfpfannotoptionsID", BoErrorType.REQUIRED);
		}
		// The option id has the same lower bound: 500 fails and 1000 passes.
		if (getWfpfAnnotOptionId() < 1000) {
			throw new ValidationException(this, "wfpfannotoptionsID", BoErrorType.REQUIRED);		
		}
	}

	//-----------------------------------------------------------------------------
	
	/**
	 * @return boolean
	 */
	@Override
	public boolean hasSingleId() {
		// Returning false marks a composite key, so the single-id handling in Entity does not
		// apply.
		return false;
	}

	//-----------------------------------------------------------------------------
	
	@Override
	public String getIdName() {

		// The key attributes are given in lower case, first the option id, then the template id.
		return "wfpfannotoptionsid,workflowtemplateid";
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
	
	/**
	 * @return the workflowTemplateId
	 */
	public Long getWorkflowTemplateId() {
		return workflowTemplateId;
	}
	
	//-----------------------------------------------------------------------------

	/**
	 * @param workflowTemplateId the workflowTemplateId to set
	 */
	public void setWorkflowTemplateId(Long workflowTemplateId) {
		this.workflowTemplateId = workflowTemplateId;
	}
	
	//-----------------------------------------------------------------------------
	
	/**
	 * @return the wfpfAnnotOptionId
	 */
	public Long getWfpfAnnotOptionId() {
		return wfpfAnnotOptionId;
	}
	
	//-----------------------------------------------------------------------------

	/**
	 * @param wfpfAnnotOptionId the wfpfAnnotOptionId to set
	 */
	public void setWfpfAnnotOptionId(Long wfpfAnnotOptionId) {
		this.wfpfAnnotOptionId = wfpfAnnotOptionId;
	}
	
	//-----------------------------------------------------------------------------
	
}
