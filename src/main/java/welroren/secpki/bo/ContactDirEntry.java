/*
 * Holds one contact directory entry: the person's names, title, company, department, phone,
 * birthdate and email, plus a directory id, an organisation id, a position and free text. Every
 * field is a nullable wrapper or reference, set through plain accessors without checks. The row id
 * itself lives in Entity. getPrimaryKey and setPrimaryKey only forward to getId and setId, so both
 * names read and write the one value.
 */
package welroren.secpki.bo;

import java.util.Date;

import welroren.secsignerext.Entity;

/**
 * Stored contact dir entry (table ContactDirEntry).
 */
public class ContactDirEntry extends Entity {

	private static final long serialVersionUID = 20260101001L;

	/**
	 * defAttributes returns this array itself on each call, shared by all instances. The list ends
	 * with userName and has no entry for the row id, which stays with Entity.
	 */
	private static final String[] attributeNames = { "userIdId", "secSignId", "contactDirectoryId", "emailAddress", "contactResultId", "extContact", "extMerchant", "orgId", "defaultDirectory", "title", "firstName", "lastName", "department", "companyName", "mobilePhoneNr", "birthdate", "position", "comment", "userName" };

	/**
	 * This id is kept beside secSignId and userName, and nothing here links or checks these values
	 * against each other.
	 */
	private Long userIdId;
	private String secSignId;
	private Long contactDirectoryId;
	private String emailAddress;
	private Long contactResultId;
	private String extContact;
	private String extMerchant;
	private Long orgId;
	/**
	 * Boxed, so null (not set) is distinct from false.
	 */
	private Boolean defaultDirectory;
	private String title;
	private String firstName;
	private String lastName;
	private String department;
	private String companyName;
	private String mobilePhoneNr;
	/**
	 * java.util.Date is mutable, and the getter and setter pass the same object, so changing it
	 * from outside changes the stored value.
	 */
	private Date birthdate;
	/**
	 * Boxed, so an unset position stays null, and unboxing it into an int throws
	 * NullPointerException.
	 */
	private Integer position;
	private String comment;
	private String userName;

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

	public String getSecSignId() {
		return secSignId;
	}

	public void setSecSignId(String secSignId) {
		this.secSignId = secSignId;
	}

	public Long getContactDirectoryId() {
		return contactDirectoryId;
	}

	public void setContactDirectoryId(Long contactDirectoryId) {
		this.contactDirectoryId = contactDirectoryId;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public Long getContactResultId() {
		return contactResultId;
	}

	public void setContactResultId(Long contactResultId) {
		this.contactResultId = contactResultId;
	}

	public String getExtContact() {
		return extContact;
	}

	public void setExtContact(String extContact) {
		this.extContact = extContact;
	}

	public String getExtMerchant() {
		return extMerchant;
	}

	public void setExtMerchant(String extMerchant) {
		this.extMerchant = extMerchant;
	}

	/** The row's id, under the name the contact directory service uses. */
	public Long getPrimaryKey() {
		return getId();
	}

	/**
	 * Writes through to Entity's id, so it replaces the value that getId and getPrimaryKey return.
	 */
	public void setPrimaryKey(Long primaryKey) {
		setId(primaryKey);
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Boolean getDefaultDirectory() {
		return defaultDirectory;
	}

	public void setDefaultDirectory(Boolean defaultDirectory) {
		this.defaultDirectory = defaultDirectory;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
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

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getMobilePhoneNr() {
		return mobilePhoneNr;
	}

	public void setMobilePhoneNr(String mobilePhoneNr) {
		this.mobilePhoneNr = mobilePhoneNr;
	}

	public Date getBirthdate() {
		return birthdate;
	}

	public void setBirthdate(Date birthdate) {
		this.birthdate = birthdate;
	}

	public Integer getPosition() {
		return position;
	}

	public void setPosition(Integer position) {
		this.position = position;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
