package welroren.workflow.bo;

import welroren.bo.BoErrorType;
import welroren.secsignerext.Entity;
import welroren.secsignerext.ValidationException;

/**
 * BO für WPfApprEntries
 *
 */
public class WPfApprEntries extends Entity {
	
	private static final long serialVersionUID = 20240923001L;
	

	/**
	 * <code>String [] attributeNames</code> Definition aller Attribute.
	 */    
	private static final String [] attributeNames = {"approvalID", "name", "value"
	};
		
	//-----------------------------------------------------------------------------
	
	private Long approvalId;
	
	private String name;
	
	private String value;
	
	//-----------------------------------------------------------------------------
	
	@Override
	public String [] defAttributes() {
		// The attribute is spelled "approvalID" here, while the field and its accessors use
		// approvalId.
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
		if (getApprovalId() == null) {
			// The approval id is checked before name, so a record missing both reports approvalID.
			// Value is never required.
			throw new ValidationException(this, "approvalID", BoErrorType.REQUIRED);
		}
		
		// Notnames checken
		if (getNameValue() == null) {
			// Only null is rejected; an empty name passes and no length limit applies.
			throw new ValidationException(this, "name", BoErrorType.REQUIRED);
		}
		
	}

	//-----------------------------------------------------------------------------

	/**
	 * @return the approvalId
	 */
	public Long getApprovalId() {
		return approvalId;
	}

	//-----------------------------------------------------------------------------

	/**
	 * @param approvalId the approvalId to set
	 */
	public void setApprovalId(Long approvalId) {
		this.approvalId = approvalId;
	}

	//-----------------------------------------------------------------------------

	/**
	 * @return the name
	 */
	public String getNameValue() {
		// Reads the same field as getName; setName and assignName both write that field too.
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
		// Entity override backed by the same name field as getNameValue.
		return name;
	}
	
	//-----------------------------------------------------------------------------

	/**
	 * @param name the name to set
	 */
	public void assignName(String name) {
		// Writes the same field as setName; the two setters are interchangeable.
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
