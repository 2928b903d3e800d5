/*
 * Assigns an IP range string to a user group. The pair of user group id and range is the key, and
 * checkSpecificData enforces that both are present and that the range is at most 255 characters.
 * The range text is stored as given; its format is not checked.
 */
package welroren.workflow.bo;

import welroren.bo.BoErrorType;
import welroren.secsignerext.Entity;
import welroren.secsignerext.ValidationException;

/**
 * One user group can have several rows, one per distinct ipRange.
 */
public class UserGroupIpRange extends Entity {

	//-----------------------------------------------------------------------------
	
	private static final long serialVersionUID = 20220421001L;
	
	//-----------------------------------------------------------------------------
	
	/**
	 * <code>String [] attributeNames</code> Definition aller Attribute.
	 */    
	private static final String [] attributeNames = {"UserGroupId", "IpRange"};
	
	//-----------------------------------------------------------------------------
	
	/**
	 * <code>Long</code> ID der UserGroup.
	 */
	private Long userGroupId;
	
	//-----------------------------------------------------------------------------
	
	/**
	 * <code>String</code> IP Range
	 */
	private String ipRange;

	//-----------------------------------------------------------------------------

	@Override
	public String[] defAttributes() {
		// Returns the shared static array, whose names start with a capital letter (UserGroupId,
		// IpRange).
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
		if (getUserGroupId() == null) {
			// The checks run in a fixed order and stop at the first failure. With both values
			// null, the error names UserGroupId, not IpRange.
			throw new ValidationException(this, "UserGroupId", BoErrorType.REQUIRED);
		}
		String ipRange = getIpRange();
		if (ipRange == null) {
			throw new ValidationException(this, "IpRange", BoErrorType.REQUIRED);
		}
		// Only the length is limited, to 255 characters; an empty string passes. A range text of
		// 256 characters fails here.
		if (ipRange.length() > 255) {
			throw new ValidationException(this, "IpRange", BoErrorType.TOO_LONG);
		}		
	}

	//-----------------------------------------------------------------------------

	/**
	 * Gets userGroupId.
	 *
	 * @return Value of userGroupId.
	 */
	public Long getUserGroupId() {
		return userGroupId;
	}

	//-----------------------------------------------------------------------------

	/**
	 * Sets new userGroupId.
	 *
	 * @param userGroupId New value of userGroupId.
	 */
	public void setUserGroupId(Long userGroupId) {
		this.userGroupId = userGroupId;
	}

	//-----------------------------------------------------------------------------

	/**
	 * Gets ipRange.
	 *
	 * @return Value of ipRange.
	 */
	public String getIpRange() {
		return ipRange;
	}

	//-----------------------------------------------------------------------------

	/**
	 * Sets new ipRange.
	 *
	 * @param ipRange New value of ipRange.
	 */
	public void setIpRange(String ipRange) {
		this.ipRange = ipRange;
	}

	//-----------------------------------------------------------------------------

	@Override
	public String getIdName() {

		// The key has two parts, given in lower camel case. Two records with the same group and
		// the same range text count as the same record.
		return "userGroupId,ipRange";
	}
	
	//-----------------------------------------------------------------------------

}
