/*
 * Holds one stored pin row: account name, password, user id, empty flag and organisation id, whose
 * five names defAttributes reports in array order.
 */
package welroren.pintan.bo;

import welroren.secsignerext.Entity;

/**
 * Stored pin (table Pin).
 */
public class Pin extends Entity {

	private static final long serialVersionUID = 20260101001L;

	/**
	 * Shared by all instances and returned without copying, so callers must treat it as read-only.
	 */
	private static final String[] attributeNames = { "extAccountName", "password", "userIdId", "empty", "orgId" };

	private String extAccountName;
	private String password;
	private Long userIdId;
	private Boolean empty;
	private Long orgId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public String getExtAccountName() {
		return extAccountName;
	}

	public void setExtAccountName(String extAccountName) {
		this.extAccountName = extAccountName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public Long getUserIdId() {
		return userIdId;
	}

	public void setUserIdId(Long userIdId) {
		this.userIdId = userIdId;
	}

	/**
	 * Null until set; unboxing it in a plain if throws NullPointerException.
	 */
	public Boolean isEmpty() {
		return empty;
	}

	public void setEmpty(Boolean empty) {
		this.empty = empty;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

}
