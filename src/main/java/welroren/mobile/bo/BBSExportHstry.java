/*
 * Entity recording one export entry: the user and device ids, personal and postal data, a status
 * and error text, and who exported and who confirmed it. attributeNames lists all 22 fields in
 * declaration order. Each getter and setter passes its field through unchanged, with no checks or
 * conversions.
 */
package welroren.mobile.bo;

import java.util.Date;

import welroren.secsignerext.Entity;

/**
 * Stored bbs export hstry (table BBSExportHstry).
 */
public class BBSExportHstry extends Entity {

	/**
	 * Kept fixed so that serialized instances stay readable as long as the class's serialized form
	 * does not change.
	 */
	private static final long serialVersionUID = 20260101001L;

	/**
	 * defAttributes returns this one static array itself, so every instance shares it and callers
	 * must not write into it; a new field needs its name added here as well.
	 */
	private static final String[] attributeNames = { "userIdId", "userId", "secSignIdId", "deviceIndex", "dateCreated", "personId", "clientId", "firstName", "lastName", "email", "address1", "address2", "co", "city", "zip", "state", "country", "status", "errorMsg", "firstLetter", "exportedBy", "confirmedBy" };

	/**
	 * userIdId and userId are two separate Long attributes, and setting one never fills the other.
	 */
	private Long userIdId;
	private Long userId;
	private Long secSignIdId;
	private Long deviceIndex;
	/**
	 * java.util.Date is mutable and is stored and returned by reference, so a caller that changes
	 * a returned Date changes this entity's value.
	 */
	private Date dateCreated;
	private Long personId;
	private Long clientId;
	private String firstName;
	private String lastName;
	private String email;
	private String address1;
	private String address2;
	private String co;
	private String city;
	private String zip;
	/**
	 * state and status are nullable Integers with no range check, so whatever int is set is
	 * stored.
	 */
	private Integer state;
	private String country;
	private Integer status;
	/**
	 * Free text that is null when unset; nothing here limits its length.
	 */
	private String errorMsg;
	private String firstLetter;
	/**
	 * exportedBy and confirmedBy are separate Long ids, and nothing here requires them to differ
	 * or to both be set.
	 */
	private Long exportedBy;
	private Long confirmedBy;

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

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public Long getSecSignIdId() {
		return secSignIdId;
	}

	public void setSecSignIdId(Long secSignIdId) {
		this.secSignIdId = secSignIdId;
	}

	public Long getDeviceIndex() {
		return deviceIndex;
	}

	public void setDeviceIndex(Long deviceIndex) {
		this.deviceIndex = deviceIndex;
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	public Long getPersonId() {
		return personId;
	}

	public void setPersonId(Long personId) {
		this.personId = personId;
	}

	public Long getClientId() {
		return clientId;
	}

	public void setClientId(Long clientId) {
		this.clientId = clientId;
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

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getAddress1() {
		return address1;
	}

	public void setAddress1(String address1) {
		this.address1 = address1;
	}

	public String getAddress2() {
		return address2;
	}

	public void setAddress2(String address2) {
		this.address2 = address2;
	}

	public String getCo() {
		return co;
	}

	public void setCo(String co) {
		this.co = co;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getZip() {
		return zip;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	public Integer getState() {
		return state;
	}

	public void setState(Integer state) {
		this.state = state;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public String getFirstLetter() {
		return firstLetter;
	}

	public void setFirstLetter(String firstLetter) {
		this.firstLetter = firstLetter;
	}

	public Long getExportedBy() {
		return exportedBy;
	}

	public void setExportedBy(Long exportedBy) {
		this.exportedBy = exportedBy;
	}

	public Long getConfirmedBy() {
		return confirmedBy;
	}

	public void setConfirmedBy(Long confirmedBy) {
		this.confirmedBy = confirmedBy;
	}
}
