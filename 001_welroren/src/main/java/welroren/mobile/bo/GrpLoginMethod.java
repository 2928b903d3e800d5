package welroren.mobile.bo;

import welroren.secsignerext.Entity;

/**
 * Stored grp login method (table GrpLoginMethod).
 */
public class GrpLoginMethod extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "loginTypeId", "methodId", "userGroupId" };

	private Long loginTypeId;
	private Long methodId;
	private Long userGroupId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getLoginTypeId() {
		return loginTypeId;
	}

	public void setLoginTypeId(Long loginTypeId) {
		this.loginTypeId = loginTypeId;
	}

	public Long getMethodId() {
		return methodId;
	}

	public void setMethodId(Long methodId) {
		this.methodId = methodId;
	}

	/** The user group granted the login method. */
	public Long getUserGroupId() {
		return userGroupId;
	}

	public void setUserGroupId(Long userGroupId) {
		this.userGroupId = userGroupId;
	}
}
