/*
 * A name/value entry that belongs to one workflow history record by its workflowHistoryId.
 * Validation requires the history id and the name, but the value may be null. The name is reached
 * through two getter/setter pairs, and both pairs read and write the same field.
 */
package welroren.workflow.bo;

import welroren.bo.BoErrorType;
import welroren.secsignerext.Entity;
import welroren.secsignerext.ValidationException;

/**
 * BO für WRejHistEntries
 *
 */
public class WRejHistEntries extends Entity {
	
	/**
	 * Changing this number makes earlier serialized forms of the class fail to deserialize.
	 */
	private static final long serialVersionUID = 20240923001L;
	

	/**
	 * <code>String [] attributeNames</code> Definition aller Attribute.
	 */    
	private static final String [] attributeNames = {"workflowHistoryID", "name", "value"
	};
		
	//-----------------------------------------------------------------------------
	
	private Long workflowHistoryId;
	
	/**
	 * Both setName and assignName write this field, and both getName and getNameValue read it, so
	 * a value set by either setter is seen by either getter.
	 */
	private String name;
	
	/**
	 * The value is optional; checkSpecificData does not look at it.
	 */
	private String value;
	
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
		if (getWorkflowHistoryId() == null) {
			// The history id is checked first, so when both the id and the name are missing, the
			// error reports workflowHistoryID.
			throw new ValidationException(this, "workflowHistoryID", BoErrorType.REQUIRED);
		}
		
		// Notnames checken
		if (getNameValue() == null) {
			// Only null fails here; an empty name passes, because no length or blank check is
			// made.
			throw new ValidationException(this, "name", BoErrorType.REQUIRED);
		}
		
	}

	//-----------------------------------------------------------------------------

	/**
	 * @return the workflowHistoryId
	 */
	public Long getWorkflowHistoryId() {
		return workflowHistoryId;
	}

	//-----------------------------------------------------------------------------

	/**
	 * @param workflowHistoryId the workflowHistoryId to set
	 */
	public void setWorkflowHistoryId(Long workflowHistoryId) {
		this.workflowHistoryId = workflowHistoryId;
	}

	//-----------------------------------------------------------------------------

	/**
	 * @return the name
	 */
	public String getNameValue() {
		// Returns the same field as getName.
		return name;
	}

	//-----------------------------------------------------------------------------

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	//-----------------------------------------------------------------------------

	/**
	 * @return the name
	 */
	@Override
	public String getName() {
		// Overrides the inherited getName, so any code that reads names from Entity gets this
		// entry's name.
		return name;
	}
	
	//-----------------------------------------------------------------------------

	/**
	 * @param name the name to set
	 */
	public void assignName(String name) {
		// Has the same effect as setName.
		this.name = name;
	}

	//-----------------------------------------------------------------------------
	
	/**
	 * @return the value
	 */
	public String getValue() {
		return value;
	}
	
	//-----------------------------------------------------------------------------

	/**
	 * @param value the value to set
	 */
	public void setValue(String value) {
		this.value = value;
	}
	
	
	//-----------------------------------------------------------------------------
	
}
