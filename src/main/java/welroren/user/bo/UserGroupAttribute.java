/*
 * Holds one value for a user group, keyed by userGroupID, with attributeValue kept as a String.
 */
package welroren.user.bo;

import welroren.secsignerext.Entity;

/**
 * Stored user group attribute (table UserGroupAttribute).
 */
public class UserGroupAttribute extends Entity {

	private static final long serialVersionUID = 20260101001L;

	/**
	 * The entry is spelled userGroupID with capital ID, exactly like the field, unlike userGroupId
	 * in UserGroupAgent.
	 */
	private static final String[] attributeNames = { "userGroupID", "attributeValue", "name" };

	private Long userGroupID;
	private String attributeValue;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getUserGroupID() {
		return userGroupID;
	}

	public void setUserGroupID(Long userGroupID) {
		this.userGroupID = userGroupID;
	}

	public String getAttributeValue() {
		return attributeValue;
	}

	public void setAttributeValue(String attributeValue) {
		this.attributeValue = attributeValue;
	}
}
