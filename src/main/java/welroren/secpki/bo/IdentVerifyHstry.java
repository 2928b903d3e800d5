/*
 * Holds one record of an identity verification. It keeps the user and account ids, organisation,
 * status, the person's name, email and mobile number, and the verification state. It also keeps an
 * ident id, a profile name, a provider id, creation and expiry dates, and the creator's name. The
 * state uses the IdentVerificationState type from the secsignerext package, while status is a
 * plain String, and all accessors pass values through without checks.
 */
package welroren.secpki.bo;

import java.util.Date;

import welroren.secsignerext.Entity;

/**
 * Stored ident verify hstry (table IdentVerifyHstry).
 */
public class IdentVerifyHstry extends Entity {

	private static final long serialVersionUID = 20260101001L;

	/**
	 * defAttributes returns this shared array, and its eighteen names follow the order of the
	 * fields below.
	 */
	private static final String[] attributeNames = { "userIdId", "orgId", "userId", "status", "accountId", "dateCreated", "emailAddress", "firstName", "lastName", "mobilePhoneNr", "identState", "secSignId", "identId", "profileName", "remSigProvId", "creationDate", "expiryDate", "createdByName" };

	/**
	 * userIdId and userId are two distinct Long fields with their own accessors, so setting one
	 * leaves the other unchanged.
	 */
	private Long userIdId;
	private Long orgId;
	private Long userId;
	private String status;
	private Long accountId;
	/**
	 * dateCreated and creationDate are two separate Date fields, each listed in attributeNames,
	 * and they are set independently.
	 */
	private Date dateCreated;
	private String emailAddress;
	private String firstName;
	private String lastName;
	private String mobilePhoneNr;
	/**
	 * Declared with its fully qualified type name instead of an import.
	 */
	private welroren.secsignerext.IdentVerificationState identState;
	private String secSignId;
	private String identId;
	private String profileName;
	/**
	 * A boxed id, null when unset.
	 */
	private Long remSigProvId;
	private Date creationDate;
	/**
	 * These Dates are mutable objects passed by reference, so changing one from outside changes
	 * the stored value.
	 */
	private Date expiryDate;
	private String createdByName;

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

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Long getAccountId() {
		return accountId;
	}

	public void setAccountId(Long accountId) {
		this.accountId = accountId;
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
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

	public String getMobilePhoneNr() {
		return mobilePhoneNr;
	}

	public void setMobilePhoneNr(String mobilePhoneNr) {
		this.mobilePhoneNr = mobilePhoneNr;
	}

	public welroren.secsignerext.IdentVerificationState getIdentState() {
		return identState;
	}

	public void setIdentState(welroren.secsignerext.IdentVerificationState identState) {
		this.identState = identState;
	}

	public String getSecSignId() {
		return secSignId;
	}

	public void setSecSignId(String secSignId) {
		this.secSignId = secSignId;
	}

	public String getIdentId() {
		return identId;
	}

	public void setIdentId(String identId) {
		this.identId = identId;
	}

	public String getProfileName() {
		return profileName;
	}

	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}

	public Long getRemSigProvId() {
		return remSigProvId;
	}

	public void setRemSigProvId(Long remSigProvId) {
		this.remSigProvId = remSigProvId;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public Date getExpiryDate() {
		return expiryDate;
	}

	public void setExpiryDate(Date expiryDate) {
		this.expiryDate = expiryDate;
	}

	public String getCreatedByName() {
		return createdByName;
	}

	public void setCreatedByName(String createdByName) {
		this.createdByName = createdByName;
	}
}
