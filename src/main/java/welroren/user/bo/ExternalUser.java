/*
 * Holds a user's identifying values for one organisation as plain fields behind paired accessors
 * and names them for the Entity base through defAttributes. The fields are independent: nothing
 * here derives one from another.
 */
package welroren.user.bo;

import welroren.secsignerext.Entity;

/**
 * Stored external user (table ExternalUser).
 */
public class ExternalUser extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "userIdId", "orgId", "emailAddress", "emailAddressSha256", "primaryKey", "userName", "empty" };

	private Long userIdId;
	private Long orgId;
	private String emailAddress;
	/**
	 * Set on its own: setEmailAddress does not update it, so the stored hash matches the address
	 * only if the caller sets both.
	 */
	private String emailAddressSha256;
	private String primaryKey;
	private String userName;
	private Boolean empty;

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

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getEmailAddressSha256() {
		return emailAddressSha256;
	}

	public void setEmailAddressSha256(String emailAddressSha256) {
		this.emailAddressSha256 = emailAddressSha256;
	}

	public String getPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(String primaryKey) {
		this.primaryKey = primaryKey;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * Returns the Boolean wrapper, so it is null when never set, and using it directly in a
	 * condition then throws NullPointerException.
	 */
	public Boolean isEmpty() {
		return empty;
	}

	public void setEmpty(Boolean empty) {
		this.empty = empty;
	}
}
