package welroren.user.bo;

import welroren.secsignerext.Entity;

/**
 * Stored group template (table GroupTemplate).
 */
public class GroupTemplate extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "userGroupIdSet", "orgId" };

	private String userGroupIdSet;
	private Long orgId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public String getUserGroupIdSet() {
		return userGroupIdSet;
	}

	public void setUserGroupIdSet(String userGroupIdSet) {
		this.userGroupIdSet = userGroupIdSet;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}
}
