/*
 * Holds three nullable ids, userGroupId, userTypeId and extUserGroupId, written and read through
 * plain accessors without checks; defAttributes lists their names in field order.
 */
package welroren.mobile.bo;

import welroren.secsignerext.Entity;

/**
 * Stored usr grp ext grp map (table UsrGrpExtGrpMap).
 */
public class UsrGrpExtGrpMap extends Entity {

	private static final long serialVersionUID = 20260101001L;

	/**
	 * One array shared by every instance and returned without a copy, so callers must leave its
	 * entries as they are.
	 */
	private static final String[] attributeNames = { "userGroupId", "userTypeId", "extUserGroupId" };

	private Long userGroupId;
	private Long userTypeId;
	private Long extUserGroupId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getUserGroupId() {
		return userGroupId;
	}

	public void setUserGroupId(Long userGroupId) {
		this.userGroupId = userGroupId;
	}

	public Long getUserTypeId() {
		return userTypeId;
	}

	public void setUserTypeId(Long userTypeId) {
		this.userTypeId = userTypeId;
	}

	public Long getExtUserGroupId() {
		return extUserGroupId;
	}

	public void setExtUserGroupId(Long extUserGroupId) {
		this.extUserGroupId = extUserGroupId;
	}
}
