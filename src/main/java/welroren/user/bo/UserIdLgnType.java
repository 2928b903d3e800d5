/*
 * Links one user id to one login type as a stored row. defAttributes gives the Entity base the two
 * attribute names, and each name matches a field below.
 */
package welroren.user.bo;

import welroren.secsignerext.Entity;

/**
 * Stored user id lgn type (table UserIdLgnType).
 */
public class UserIdLgnType extends Entity {

	private static final long serialVersionUID = 20260101001L;

	/**
	 * The order of these names follows the order in which the fields are declared.
	 */
	private static final String[] attributeNames = { "userIdId", "loginTypeId" };

	private Long userIdId;
	private Long loginTypeId;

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

	public Long getLoginTypeId() {
		return loginTypeId;
	}

	public void setLoginTypeId(Long loginTypeId) {
		this.loginTypeId = loginTypeId;
	}
}
