/*
 * Records one SMS history row: the organisation, two user ids, a key, source and target ids,
 * status and details text, the creation date, and a phone number, email address and first and last
 * name. All thirteen fields appear in attributeNames in declaration order. Every value is boxed or
 * a reference, so each is null until set.
 */
package welroren.secpki.bo;

import java.util.Date;

import welroren.secsignerext.Entity;

/**
 * Stored sms history (table SmsHistory).
 */
public class SmsHistory extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "orgId", "userIdId", "userId", "secSignIdKey", "sourceId", "status", "mobilePhoneNr", "targetId", "details", "dateCreated", "emailAddress", "firstName", "lastName" };

	private Long orgId;
	/**
	 * userIdId and userId are separate Long columns; neither setter derives one from the other.
	 */
	private Long userIdId;
	private Long userId;
	private Long secSignIdKey;
	private Long sourceId;
	/**
	 * Free text rather than an enum, so any string is accepted.
	 */
	private String status;
	private String mobilePhoneNr;
	private Long targetId;
	private String details;
	/**
	 * A java.util.Date is mutable; the getter and setter pass the same object, so changing it
	 * afterwards changes this row.
	 */
	private Date dateCreated;
	private String emailAddress;
	private String firstName;
	private String lastName;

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

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public Long getSecSignIdKey() {
		return secSignIdKey;
	}

	public void setSecSignIdKey(Long secSignIdKey) {
		this.secSignIdKey = secSignIdKey;
	}

	public Long getSourceId() {
		return sourceId;
	}

	public void setSourceId(Long sourceId) {
		this.sourceId = sourceId;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getMobilePhoneNr() {
		return mobilePhoneNr;
	}

	/**
	 * Stored exactly as given; no format check is made on the phone number or the email address.
	 */
	public void setMobilePhoneNr(String mobilePhoneNr) {
		this.mobilePhoneNr = mobilePhoneNr;
	}

	public Long getTargetId() {
		return targetId;
	}

	public void setTargetId(Long targetId) {
		this.targetId = targetId;
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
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
}
