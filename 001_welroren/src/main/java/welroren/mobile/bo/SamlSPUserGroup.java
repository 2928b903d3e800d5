package welroren.mobile.bo;

import welroren.secsignerext.Entity;

/**
 * Stored saml sp user group (table SamlSPUserGroup).
 */
public class SamlSPUserGroup extends Entity {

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
