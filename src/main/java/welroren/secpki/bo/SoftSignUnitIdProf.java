/*
 * Holds one flat row that combines unit data (ids, certificate subject, validity dates, procedure,
 * status) with person and address data (name parts, email, company, address, principal name).
 * Unlike SoftSignUnit, every value here, including the unit id, sits in a field of its own. No
 * accessor is renamed or shared, so each getter returns exactly its column.
 */
package welroren.secpki.bo;

import java.util.Date;

import welroren.secsignerext.Entity;

/**
 * A soft sign unit with its owner's profile (view SoftSignUnitIdProf).
 */
public class SoftSignUnitIdProf extends Entity {

	private static final long serialVersionUID = 20260101001L;

	/**
	 * Twenty-seven names, matching the fields below one to one and in the same order.
	 */
	private static final String[] attributeNames = { "userIdId", "unitId", "certSubject", "procedureName", "notBefore", "notAfter", "active", "orgId", "title", "firstName", "lastName", "emailAddress", "companyName", "department", "address1", "zipCode", "city", "state", "country", "userPrincipalName", "activationDate", "forUserId", "certProfileId", "certValidNotAfter", "certValidNotBefore", "holder", "unitName" };

	/**
	 * userIdId and forUserId are two separate ids, and nothing here requires them to be equal.
	 */
	private Long userIdId;
	/**
	 * This is a field of its own here, while SoftSignUnit takes its unit id from the inherited id.
	 * Both are Long objects, so compare them with equals, not ==.
	 */
	private Long unitId;
	private String certSubject;
	private String procedureName;
	/**
	 * notBefore and notAfter are held apart from certValidNotBefore and certValidNotAfter further
	 * down. This class keeps the two pairs independent, so they can differ.
	 */
	private Date notBefore;
	private Date notAfter;
	/**
	 * A Boolean wrapper read through getActive, where SoftSignUnit uses isActive, so null stays
	 * possible.
	 */
	private Boolean active;
	private Long orgId;
	private String title;
	private String firstName;
	private String lastName;
	private String emailAddress;
	private String companyName;
	private String department;
	private String address1;
	private String zipCode;
	private String city;
	private String state;
	private String country;
	private String userPrincipalName;
	private Date activationDate;
	private Long forUserId;
	private Long certProfileId;
	private Date certValidNotAfter;
	private Date certValidNotBefore;
	/**
	 * holder is a single string apart from the name parts above, and nothing here builds it from
	 * title, firstName and lastName.
	 */
	private String holder;
	private String unitName;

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

	public Long getUnitId() {
		return unitId;
	}

	public void setUnitId(Long unitId) {
		this.unitId = unitId;
	}

	public String getCertSubject() {
		return certSubject;
	}

	public void setCertSubject(String certSubject) {
		this.certSubject = certSubject;
	}

	public String getProcedureName() {
		return procedureName;
	}

	public void setProcedureName(String procedureName) {
		this.procedureName = procedureName;
	}

	/**
	 * Dates are returned as the stored objects, not copies, so calling setTime on a result changes
	 * this row.
	 */
	public Date getNotBefore() {
		return notBefore;
	}

	public void setNotBefore(Date notBefore) {
		this.notBefore = notBefore;
	}

	public Date getNotAfter() {
		return notAfter;
	}

	public void setNotAfter(Date notAfter) {
		this.notAfter = notAfter;
	}

	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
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

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public String getAddress1() {
		return address1;
	}

	public void setAddress1(String address1) {
		this.address1 = address1;
	}

	public String getZipCode() {
		return zipCode;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getUserPrincipalName() {
		return userPrincipalName;
	}

	public void setUserPrincipalName(String userPrincipalName) {
		this.userPrincipalName = userPrincipalName;
	}

	public Date getActivationDate() {
		return activationDate;
	}

	public void setActivationDate(Date activationDate) {
		this.activationDate = activationDate;
	}

	public Long getForUserId() {
		return forUserId;
	}

	public void setForUserId(Long forUserId) {
		this.forUserId = forUserId;
	}

	public Long getCertProfileId() {
		return certProfileId;
	}

	public void setCertProfileId(Long certProfileId) {
		this.certProfileId = certProfileId;
	}

	public Date getCertValidNotAfter() {
		return certValidNotAfter;
	}

	public void setCertValidNotAfter(Date certValidNotAfter) {
		this.certValidNotAfter = certValidNotAfter;
	}

	public Date getCertValidNotBefore() {
		return certValidNotBefore;
	}

	public void setCertValidNotBefore(Date certValidNotBefore) {
		this.certValidNotBefore = certValidNotBefore;
	}

	public String getHolder() {
		return holder;
	}

	public void setHolder(String holder) {
		this.holder = holder;
	}

	/** @return the unit's label */
	public String getUnitName() {
		return unitName;
	}

	public void setUnitName(String unitName) {
		this.unitName = unitName;
	}
}
