/*
 * Holds one identified user: organisation and user ids, an external user id, a type code, an
 * identity id, an end of validity, names, email, birth date and last change. identUserType is
 * stored as a plain Integer. IdentUserType.Kind gives the value for SIGN_ME, but nothing here
 * converts between the two.
 */
package welroren.secpki.bo;

import java.util.Date;

import welroren.secsignerext.Entity;

/**
 * Stored identified user (table IdentifiedUser).
 */
public class IdentifiedUser extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "orgId", "userIdId", "externalUserId", "identUserType", "signMeIdentityId", "validUntil", "firstName", "lastName", "emailAddress", "lastModified", "birthDate" };

	private Long orgId;
	private Long userIdId;
	/**
	 * A Long like userIdId but a separate field, and the two are set independently.
	 */
	private Long externalUserId;
	/**
	 * A raw Integer code that can be null. IdentUserType.Kind.SIGN_ME.getValue() returns 1 for
	 * comparison.
	 */
	private Integer identUserType;
	private String signMeIdentityId;
	/**
	 * Only an end date is kept, with no start date, and nothing here compares it with the current
	 * time.
	 */
	private Date validUntil;
	private String firstName;
	private String lastName;
	private String emailAddress;
	/**
	 * The setters do not update lastModified; it changes only when setLastModified is called.
	 */
	private Date lastModified;
	private Date birthDate;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getUserIdId() {
		return userIdId;
	}

	public void setUserIdId(Long userIdId) {
		this.userIdId = userIdId;
	}

	public Long getExternalUserId() {
		return externalUserId;
	}

	public void setExternalUserId(Long externalUserId) {
		this.externalUserId = externalUserId;
	}

	public Integer getIdentUserType() {
		return identUserType;
	}

	public void setIdentUserType(Integer identUserType) {
		this.identUserType = identUserType;
	}

	public String getSignMeIdentityId() {
		return signMeIdentityId;
	}

	public void setSignMeIdentityId(String signMeIdentityId) {
		this.signMeIdentityId = signMeIdentityId;
	}

	public Date getValidUntil() {
		return validUntil;
	}

	public void setValidUntil(Date validUntil) {
		this.validUntil = validUntil;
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

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public Date getLastModified() {
		return lastModified;
	}

	public void setLastModified(Date lastModified) {
		this.lastModified = lastModified;
	}

	public Date getBirthDate() {
		return birthDate;
	}

	public void setBirthDate(Date birthDate) {
		this.birthDate = birthDate;
	}
}
