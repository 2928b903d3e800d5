/*
 * Holds one Contact record: a person reference made of personId and person, first and last name,
 * two Integer codes (contactType and type), postal fields and a countryId, plus admin text and the
 * owning orgId. Every accessor stores or returns its field unchanged, and defAttributes lists all
 * fourteen names in declaration order.
 */
package welroren.bo;

import welroren.secsignerext.Entity;

/**
 * Stored contact (table Contact).
 */
public class Contact extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "contactType", "personId", "firstName", "lastName", "person", "type", "careOf", "address1", "address2", "zip", "city", "countryId", "admin", "orgId" };

	/**
	 * contactType and type are two separate Integer codes, and this class gives neither a fixed
	 * set of values.
	 */
	private Integer contactType;
	private Long personId;
	private String firstName;
	private String lastName;
	/**
	 * person is free text separate from personId, and nothing keeps the two consistent.
	 */
	private String person;
	private Integer type;
	private String careOf;
	private String address1;
	private String address2;
	/**
	 * Stored as a String, so leading zeros, as in 01067, survive.
	 */
	private String zip;
	private String city;
	/**
	 * A Long id rather than a country name or code.
	 */
	private Long countryId;
	/**
	 * A String, not a Boolean, so any text is accepted.
	 */
	private String admin;
	private Long orgId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Integer getContactType() {
		return contactType;
	}

	public void setContactType(Integer contactType) {
		this.contactType = contactType;
	}

	public Long getPersonId() {
		return personId;
	}

	public void setPersonId(Long personId) {
		this.personId = personId;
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

	public String getPerson() {
		return person;
	}

	public void setPerson(String person) {
		this.person = person;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public String getCareOf() {
		return careOf;
	}

	public void setCareOf(String careOf) {
		this.careOf = careOf;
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

	public String getZip() {
		return zip;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public Long getCountryId() {
		return countryId;
	}

	public void setCountryId(Long countryId) {
		this.countryId = countryId;
	}

	public String getAdmin() {
		return admin;
	}

	public void setAdmin(String admin) {
		this.admin = admin;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}
}
