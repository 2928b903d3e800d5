/*
 * Holds one record pointing at a user group by userGroupId, its only attribute, which the setter
 * stores without any check.
 */
package welroren.user.bo;

import welroren.secsignerext.Entity;

/**
 * Stored user group agent (table UserGroupAgent).
 */
public class UserGroupAgent extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "userGroupId" };

	private Long userGroupId;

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
}
