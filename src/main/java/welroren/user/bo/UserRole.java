/*
 * Assigns a user id to a user group as a stored row, keeping the group's id and a group string
 * side by side. Values are set and read only through the plain accessors below.
 */
package welroren.user.bo;

import welroren.secsignerext.Entity;

/**
 * Stored user role (table UserRole).
 */
public class UserRole extends Entity {

	private static final long serialVersionUID = 20260101001L;

	/**
	 * The three names match the three fields one to one, in declaration order.
	 */
	private static final String[] attributeNames = { "userIdId", "userGroupId", "userGroup" };

	private Long userIdId;
	private Long userGroupId;
	private String userGroup;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getUserIdId() {
		return userIdId;
	}

	public void setUserIdId(Long userIdId) {
		this.userIdId = userIdId;
	}

	public Long getUserGroupId() {
		return userGroupId;
	}

	public void setUserGroupId(Long userGroupId) {
		this.userGroupId = userGroupId;
	}

	public String getUserGroup() {
		return userGroup;
	}

	public void setUserGroup(String userGroup) {
		this.userGroup = userGroup;
	}
}
