/*
 * Holds one stored row that pairs a login type ID with a user group ID. Both are nullable Long
 * values, and defAttributes lists them for the Entity base class.
 */
package welroren.mobile.bo;

import welroren.secsignerext.Entity;

/**
 * Stored grp login method (table GrpLoginMethod).
 */
public class GrpLoginMethod extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "loginTypeId", "userGroupId" };

	private Long loginTypeId;
	private Long userGroupId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * Returns null until a value is set; a caller that unboxes the Long to a primitive must check
	 * for null first, or it gets a NullPointerException.
	 */
	public Long getLoginTypeId() {
		return loginTypeId;
	}

	public void setLoginTypeId(Long loginTypeId) {
		this.loginTypeId = loginTypeId;
	}

	/** The user group granted the login method. */
	public Long getUserGroupId() {
		return userGroupId;
	}

	public void setUserGroupId(Long userGroupId) {
		this.userGroupId = userGroupId;
	}
}
