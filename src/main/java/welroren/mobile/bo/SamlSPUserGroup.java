package welroren.mobile.bo;

import welroren.secsignerext.Entity;

/**
 * Stored saml sp user group (table SamlSPUserGroup).
 */
public class SamlSPUserGroup extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "userGroupId", "srvProvId" };

	private Long userGroupId;
	private Long srvProvId;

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

	/** @return the SAML service provider whose users the group may be */
	public Long getSrvProvId() {
		return srvProvId;
	}

	public void setSrvProvId(Long srvProvId) {
		this.srvProvId = srvProvId;
	}
}
