/*
 * Holds one row of user account data as plain fields with getters and setters, and gives its
 * Entity base the list of attribute names through defAttributes; no accessor checks or converts a
 * value.
 */
package welroren.user.bo;

import java.util.Date;

import welroren.secsignerext.Entity;

/**
 * Stored all sec sign id use (table AllSecSignIDUse).
 */
public class AllSecSignIDUse extends Entity {

	private static final long serialVersionUID = 20260101001L;

	/**
	 * Each field below has an entry spelled the same way here, in the same order, including the
	 * lower-case extldapdirid.
	 */
	private static final String[] attributeNames = { "userName", "emailAddress", "userIdId", "orgId", "userStatusTypeId", "firstName", "lastName", "mobilPhoneNr", "dateCreated", "lastLoginDate", "userId", "name", "extldapdirid" };

	private String userName;
	private String emailAddress;
	/**
	 * The id fields are Long rather than long, so each stays null until it is set.
	 */
	private Long userIdId;
	private Long orgId;
	private Long userStatusTypeId;
	private String firstName;
	private String lastName;
	private String mobilPhoneNr;
	/**
	 * Both dates are mutable java.util.Date objects that the getters and setters pass through as
	 * they are, so changing one afterwards changes this entity's value.
	 */
	private Date dateCreated;
	private Date lastLoginDate;
	private Long userId;
	private String extldapdirid;

	@Override
	public String[] defAttributes() {
		// All instances share this one static array, and every call returns it rather than a copy.
		return attributeNames;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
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

	public Long getUserStatusTypeId() {
		return userStatusTypeId;
	}

	public void setUserStatusTypeId(Long userStatusTypeId) {
		this.userStatusTypeId = userStatusTypeId;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getMobilPhoneNr() {
		return mobilPhoneNr;
	}

	public void setMobilPhoneNr(String mobilPhoneNr) {
		this.mobilPhoneNr = mobilPhoneNr;
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	public Date getLastLoginDate() {
		return lastLoginDate;
	}

	public void setLastLoginDate(Date lastLoginDate) {
		this.lastLoginDate = lastLoginDate;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	/**
	 * Kept as a String, unlike the Long id fields above.
	 */
	public String getExtldapdirid() {
		return extldapdirid;
	}

	public void setExtldapdirid(String extldapdirid) {
		this.extldapdirid = extldapdirid;
	}
}
