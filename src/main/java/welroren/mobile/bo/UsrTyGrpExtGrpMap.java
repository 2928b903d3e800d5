/*
 * Holds three nullable ids, extUserTypeGroupId, userGroupId and userTypeId, set and read through
 * plain accessors with no checks; defAttributes lists their names in field order.
 */
package welroren.mobile.bo;

import welroren.secsignerext.Entity;

/**
 * Stored usr ty grp ext grp map (table UsrTyGrpExtGrpMap).
 */
public class UsrTyGrpExtGrpMap extends Entity {

	private static final long serialVersionUID = 20260101001L;

	/**
	 * One array shared by all instances and returned as is, so its entries must not be changed;
	 * its order follows the field declarations.
	 */
	private static final String[] attributeNames = { "extUserTypeGroupId", "userGroupId", "userTypeId" };

	private Long extUserTypeGroupId;
	private Long userGroupId;
	private Long userTypeId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getExtUserTypeGroupId() {
		return extUserTypeGroupId;
	}

	public void setExtUserTypeGroupId(Long extUserTypeGroupId) {
		this.extUserTypeGroupId = extUserTypeGroupId;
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
}
