/*
 * Holds one identity profile as plain fields behind paired accessors, named for the Entity base
 * through one static array, and serves the ProfileData interface as well. Most values are strings,
 * including every visibility setting, and none is checked or derived here: changing a name does
 * not rebuild fullName, displayString or commonName. The mobile number is one field with two
 * accessor pairs, one under the ProfileData spelling. Two no-argument setters give a new profile
 * its defaults and have String overloads that write different fields.
 */
package welroren.user.bo;

import java.util.Date;

import welroren.secsignerext.Entity;

/**
 * Stored id profile (table IdProfile).
 */
public class IdProfile extends Entity implements ProfileData {

	private static final long serialVersionUID = 20260101001L;

	/**
	 * One array object serves every instance and every call of defAttributes.
	 */
	private static final String[] attributeNames = { "userIdId", "orgId", "language", "emailAddress", "emailAddressVerifd", "firstName", "lastName", "displayString", "secSignId", "userName", "title", "mobilPhoneNr", "companyName", "department", "country", "state", "city", "zipCode", "address1", "userPrincipalName", "activationDate", "active", "mobilPhoneNrVerifd", "extLdapDirId", "commonName", "position", "cityVisibility", "countryVisib", "zipCodeVisib", "address1Visib", "address2Visib", "companyNamVisi", "departmentVisi", "mbilPhnNrVisi", "landlineNrVisi", "firstNameVisib", "lastNameVisib", "middleNameVisi", "titleVisib", "identVisib", "positionVisib", "birthCntryVisi", "birthDateVisib", "birthPlaceVisi", "nationltyVisib", "mailSalutVisib", "salutationVisi", "nobiliTitVisib", "prfVisibility", "coVisibility", "stateVisib", "adObjectGUID", "adObjectSid", "languageVisib", "emailAddrVisib", "attrAddt1Visi", "attrAddt2Visi", "upnVisibility", "adObjectGUIDVisib", "adObjectSidVisib", "dao", "birthDate", "publicAndVerfiedDefaultValues", "noLock", "identityVerifiedBy", "landlineNrVerifd", "nobilityTitle", "middleName", "birthPlace", "birthCountry", "landlineNr", "salutation", "mailSalutation", "address2", "co", "attrAddition1", "attrAddition2", "bbsExportDate1", "bbsExportDate2", "fullName" };

	private Long userIdId;
	private String language;
	private String emailAddress;
	/**
	 * Boolean wrapper: null until set, FALSE after the no-argument
	 * setPublicAndVerfiedDefaultValues, and unaffected by setEmailAddress, so a TRUE flag stays
	 * TRUE when the address is replaced.
	 */
	private Boolean emailAddressVerifd;
	private String firstName;
	private String lastName;
	private String displayString;
	/**
	 * A Long here, while ExtPersDatShadow keeps secSignId as a String, so moving the value between
	 * the two needs a conversion.
	 */
	private Long secSignId;
	private String userName;
	private String title;
	/**
	 * Shared by getMobilPhoneNr, setMobilPhoneNr, getMobilePhoneNr and setMobilePhoneNr; there is
	 * no second copy to keep in step.
	 */
	private String mobilPhoneNr;
	private String companyName;
	private String department;
	private String country;
	private String state;
	private String city;
	private String zipCode;
	private String address1;
	private String userPrincipalName;
	/**
	 * Independent of active: neither setActive nor the no-argument setNoLock writes this date.
	 */
	private Date activationDate;
	/**
	 * Null until set; only setActive and the no-argument setNoLock, which stores TRUE, change it.
	 */
	private Boolean active;
	private Boolean mobilPhoneNrVerifd;
	private Long extLdapDirId;
	private Long orgId;
	private String commonName;
	private String position;
	/**
	 * This and the other fields ending in Visib, Visi or Visibility are free strings; no method
	 * here checks their values or ties them to the field they are named after.
	 */
	private String cityVisibility;
	private String countryVisib;
	private String zipCodeVisib;
	private String address1Visib;
	private String address2Visib;
	private String companyNamVisi;
	private String departmentVisi;
	private String mbilPhnNrVisi;
	private String landlineNrVisi;
	private String firstNameVisib;
	private String lastNameVisib;
	private String middleNameVisi;
	private String titleVisib;
	private String identVisib;
	private String positionVisib;
	private String birthCntryVisi;
	private String birthDateVisib;
	private String birthPlaceVisi;
	private String nationltyVisib;
	private String mailSalutVisib;
	private String salutationVisi;
	private String nobiliTitVisib;
	private String prfVisibility;
	private String coVisibility;
	private String stateVisib;
	private String adObjectGUID;
	private String adObjectSid;
	private String languageVisib;
	private String emailAddrVisib;
	private String attrAddt1Visi;
	private String attrAddt2Visi;
	private String upnVisibility;
	private String adObjectGUIDVisib;
	private String adObjectSidVisib;
	private String dao;
	/**
	 * A java.util.Date, which is mutable; the accessors hand the same object in and out without
	 * copying.
	 */
	private Date birthDate;
	/**
	 * Written only by the one-argument setter of the same name; the no-argument
	 * setPublicAndVerfiedDefaultValues leaves it untouched.
	 */
	private String publicAndVerfiedDefaultValues;
	/**
	 * Written only by setNoLock(String); the no-argument setNoLock changes active instead and
	 * leaves this string as it was.
	 */
	private String noLock;
	private Long identityVerifiedBy;
	private Boolean landlineNrVerifd;
	private String nobilityTitle;
	private String middleName;
	private String birthPlace;
	private String birthCountry;
	private String landlineNr;
	private String salutation;
	private String mailSalutation;
	private String address2;
	private String co;
	private String attrAddition1;
	private String attrAddition2;
	private Date bbsExportDate1;
	private Date bbsExportDate2;
	/**
	 * Stored as given: setting firstName, middleName or lastName does not rebuild it.
	 */
	private String fullName;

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

	public String getLanguage() {
		return language;
	}

	/**
	 * No format is enforced on the language value; any string, null included, is stored.
	 */
	public void setLanguage(String language) {
		this.language = language;
	}

	/**
	 * No format check is made on the address; any string, blank or null, is kept as given.
	 */
	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public Boolean getEmailAddressVerifd() {
		return emailAddressVerifd;
	}

	public void setEmailAddressVerifd(Boolean emailAddressVerifd) {
		this.emailAddressVerifd = emailAddressVerifd;
	}

	public String getFirstName() {
		return firstName;
	}

	/**
	 * Changing it leaves fullName, displayString and commonName as they were.
	 */
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	/**
	 * Not derived from the name fields; it holds only what setDisplayString last stored.
	 */
	public String getDisplayString() {
		return displayString;
	}

	public void setDisplayString(String displayString) {
		this.displayString = displayString;
	}

	public Long getSecSignId() {
		return secSignId;
	}

	public void setSecSignId(Long secSignId) {
		this.secSignId = secSignId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Reads the same field as getMobilePhoneNr, so after setMobilePhoneNr("A") both getters return
	 * "A".
	 */
	public String getMobilPhoneNr() {
		return mobilPhoneNr;
	}

	/**
	 * Writes the field that setMobilePhoneNr also writes; whichever of the two is called last
	 * decides the value.
	 */
	public void setMobilPhoneNr(String mobilPhoneNr) {
		this.mobilPhoneNr = mobilPhoneNr;
	}

	/** The profile's mobile phone number under the name of {@link ProfileData}. */
	@Override
	public String getMobilePhoneNr() {
		return mobilPhoneNr;
	}

	@Override
	public void setMobilePhoneNr(String mobilePhoneNr) {
		this.mobilPhoneNr = mobilePhoneNr;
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

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getZipCode() {
		return zipCode;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

	public String getAddress1() {
		return address1;
	}

	public void setAddress1(String address1) {
		this.address1 = address1;
	}

	/**
	 * Kept apart from userName; setting one does not change the other.
	 */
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

	/**
	 * Can return null on a profile where neither setActive nor setNoLock has run; unboxing that to
	 * boolean throws NullPointerException.
	 */
	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	/**
	 * Null until set; the no-argument setPublicAndVerfiedDefaultValues stores FALSE, and changing
	 * the number through either setter does not reset it.
	 */
	public Boolean getMobilPhoneNrVerifd() {
		return mobilPhoneNrVerifd;
	}

	public void setMobilPhoneNrVerifd(Boolean mobilPhoneNrVerifd) {
		this.mobilPhoneNrVerifd = mobilPhoneNrVerifd;
	}

	/**
	 * A plain Long; no lookup or check of the id happens in this class.
	 */
	public Long getExtLdapDirId() {
		return extLdapDirId;
	}

	public void setExtLdapDirId(Long extLdapDirId) {
		this.extLdapDirId = extLdapDirId;
	}

	/**
	 * Not derived from firstName or lastName; only setCommonName changes it.
	 */
	public String getCommonName() {
		return commonName;
	}

	public void setCommonName(String commonName) {
		this.commonName = commonName;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	/**
	 * Any string is accepted; no method here compares it with IdProfileConf's cityVisibDefault or
	 * applies that default.
	 */
	public String getCityVisibility() {
		return cityVisibility;
	}

	public void setCityVisibility(String cityVisibility) {
		this.cityVisibility = cityVisibility;
	}

	public String getCountryVisib() {
		return countryVisib;
	}

	public void setCountryVisib(String countryVisib) {
		this.countryVisib = countryVisib;
	}

	public String getZipCodeVisib() {
		return zipCodeVisib;
	}

	public void setZipCodeVisib(String zipCodeVisib) {
		this.zipCodeVisib = zipCodeVisib;
	}

	public String getAddress1Visib() {
		return address1Visib;
	}

	public void setAddress1Visib(String address1Visib) {
		this.address1Visib = address1Visib;
	}

	/**
	 * A free string like the other visibility fields; IdProfileConf's address2VisibDef is not
	 * applied to it in this class.
	 */
	public String getAddress2Visib() {
		return address2Visib;
	}

	public void setAddress2Visib(String address2Visib) {
		this.address2Visib = address2Visib;
	}

	public String getCompanyNamVisi() {
		return companyNamVisi;
	}

	public void setCompanyNamVisi(String companyNamVisi) {
		this.companyNamVisi = companyNamVisi;
	}

	public String getDepartmentVisi() {
		return departmentVisi;
	}

	public void setDepartmentVisi(String departmentVisi) {
		this.departmentVisi = departmentVisi;
	}

	public String getMbilPhnNrVisi() {
		return mbilPhnNrVisi;
	}

	public void setMbilPhnNrVisi(String mbilPhnNrVisi) {
		this.mbilPhnNrVisi = mbilPhnNrVisi;
	}

	public String getLandlineNrVisi() {
		return landlineNrVisi;
	}

	public void setLandlineNrVisi(String landlineNrVisi) {
		this.landlineNrVisi = landlineNrVisi;
	}

	public String getFirstNameVisib() {
		return firstNameVisib;
	}

	public void setFirstNameVisib(String firstNameVisib) {
		this.firstNameVisib = firstNameVisib;
	}

	public String getLastNameVisib() {
		return lastNameVisib;
	}

	public void setLastNameVisib(String lastNameVisib) {
		this.lastNameVisib = lastNameVisib;
	}

	public String getMiddleNameVisi() {
		return middleNameVisi;
	}

	public void setMiddleNameVisi(String middleNameVisi) {
		this.middleNameVisi = middleNameVisi;
	}

	public String getTitleVisib() {
		return titleVisib;
	}

	public void setTitleVisib(String titleVisib) {
		this.titleVisib = titleVisib;
	}

	public String getIdentVisib() {
		return identVisib;
	}

	public void setIdentVisib(String identVisib) {
		this.identVisib = identVisib;
	}

	public String getPositionVisib() {
		return positionVisib;
	}

	public void setPositionVisib(String positionVisib) {
		this.positionVisib = positionVisib;
	}

	public String getBirthCntryVisi() {
		return birthCntryVisi;
	}

	public void setBirthCntryVisi(String birthCntryVisi) {
		this.birthCntryVisi = birthCntryVisi;
	}

	public String getBirthDateVisib() {
		return birthDateVisib;
	}

	public void setBirthDateVisib(String birthDateVisib) {
		this.birthDateVisib = birthDateVisib;
	}

	public String getBirthPlaceVisi() {
		return birthPlaceVisi;
	}

	public void setBirthPlaceVisi(String birthPlaceVisi) {
		this.birthPlaceVisi = birthPlaceVisi;
	}

	public String getNationltyVisib() {
		return nationltyVisib;
	}

	public void setNationltyVisib(String nationltyVisib) {
		this.nationltyVisib = nationltyVisib;
	}

	public String getMailSalutVisib() {
		return mailSalutVisib;
	}

	public void setMailSalutVisib(String mailSalutVisib) {
		this.mailSalutVisib = mailSalutVisib;
	}

	public String getSalutationVisi() {
		return salutationVisi;
	}

	public void setSalutationVisi(String salutationVisi) {
		this.salutationVisi = salutationVisi;
	}

	public String getNobiliTitVisib() {
		return nobiliTitVisib;
	}

	public void setNobiliTitVisib(String nobiliTitVisib) {
		this.nobiliTitVisib = nobiliTitVisib;
	}

	public String getPrfVisibility() {
		return prfVisibility;
	}

	public void setPrfVisibility(String prfVisibility) {
		this.prfVisibility = prfVisibility;
	}

	public String getCoVisibility() {
		return coVisibility;
	}

	public void setCoVisibility(String coVisibility) {
		this.coVisibility = coVisibility;
	}

	public String getStateVisib() {
		return stateVisib;
	}

	public void setStateVisib(String stateVisib) {
		this.stateVisib = stateVisib;
	}

	/**
	 * Kept as a String; no parsing or format check of the value happens here, and the same goes
	 * for adObjectSid.
	 */
	public String getAdObjectGUID() {
		return adObjectGUID;
	}

	public void setAdObjectGUID(String adObjectGUID) {
		this.adObjectGUID = adObjectGUID;
	}

	public String getAdObjectSid() {
		return adObjectSid;
	}

	public void setAdObjectSid(String adObjectSid) {
		this.adObjectSid = adObjectSid;
	}

	public String getLanguageVisib() {
		return languageVisib;
	}

	public void setLanguageVisib(String languageVisib) {
		this.languageVisib = languageVisib;
	}

	public String getEmailAddrVisib() {
		return emailAddrVisib;
	}

	public void setEmailAddrVisib(String emailAddrVisib) {
		this.emailAddrVisib = emailAddrVisib;
	}

	public String getAttrAddt1Visi() {
		return attrAddt1Visi;
	}

	public void setAttrAddt1Visi(String attrAddt1Visi) {
		this.attrAddt1Visi = attrAddt1Visi;
	}

	public String getAttrAddt2Visi() {
		return attrAddt2Visi;
	}

	public void setAttrAddt2Visi(String attrAddt2Visi) {
		this.attrAddt2Visi = attrAddt2Visi;
	}

	public String getUpnVisibility() {
		return upnVisibility;
	}

	public void setUpnVisibility(String upnVisibility) {
		this.upnVisibility = upnVisibility;
	}

	public String getAdObjectGUIDVisib() {
		return adObjectGUIDVisib;
	}

	public void setAdObjectGUIDVisib(String adObjectGUIDVisib) {
		this.adObjectGUIDVisib = adObjectGUIDVisib;
	}

	public String getAdObjectSidVisib() {
		return adObjectSidVisib;
	}

	public void setAdObjectSidVisib(String adObjectSidVisib) {
		this.adObjectSidVisib = adObjectSidVisib;
	}

	/**
	 * A plain string attribute with no use inside this class.
	 */
	public String getDao() {
		return dao;
	}

	public void setDao(String dao) {
		this.dao = dao;
	}

	/**
	 * Returns the stored Date itself, so a caller that changes it changes the profile's birth date
	 * too.
	 */
	public Date getBirthDate() {
		return birthDate;
	}

	/**
	 * Keeps the caller's Date object rather than a copy; later changes to that object show up
	 * here.
	 */
	public void setBirthDate(Date birthDate) {
		this.birthDate = birthDate;
	}

	/**
	 * Returns the String field, which the no-argument setter of the same name never writes, so it
	 * stays null after that call unless the String overload has set it.
	 */
	public String getPublicAndVerfiedDefaultValues() {
		return publicAndVerfiedDefaultValues;
	}

	/** Gives a new profile its defaults: e-mail address and mobile number not verified. */
	public void setPublicAndVerfiedDefaultValues() {
		// landlineNrVerifd is not among the flags set here and keeps its value, and the String
		// field publicAndVerfiedDefaultValues is not written either.
		this.emailAddressVerifd = Boolean.FALSE;
		this.mobilPhoneNrVerifd = Boolean.FALSE;
	}

	/** Marks a new profile as not locked, that is active. */
	public void setNoLock() {
		// Only active changes; the noLock string field and activationDate keep their values.
		this.active = Boolean.TRUE;
	}

	/**
	 * Chosen over the no-argument overload whenever an argument is passed, null included; it
	 * stores the string and leaves both verified flags as they were.
	 */
	public void setPublicAndVerfiedDefaultValues(String publicAndVerfiedDefaultValues) {
		this.publicAndVerfiedDefaultValues = publicAndVerfiedDefaultValues;
	}

	/**
	 * Null after setNoLock() unless setNoLock(String) has also been called; it does not reflect
	 * active.
	 */
	public String getNoLock() {
		return noLock;
	}

	/**
	 * Stores the string only; unlike setNoLock() it does not set active, so setNoLock(null) leaves
	 * active unchanged.
	 */
	public void setNoLock(String noLock) {
		this.noLock = noLock;
	}

	public Long getIdentityVerifiedBy() {
		return identityVerifiedBy;
	}

	/**
	 * A Long id; setting it does not change any of the verified flags.
	 */
	public void setIdentityVerifiedBy(Long identityVerifiedBy) {
		this.identityVerifiedBy = identityVerifiedBy;
	}

	public Boolean getLandlineNrVerifd() {
		return landlineNrVerifd;
	}

	/**
	 * The only way to change this flag: the no-argument setPublicAndVerfiedDefaultValues sets the
	 * e-mail and mobile flags but not this one.
	 */
	public void setLandlineNrVerifd(Boolean landlineNrVerifd) {
		this.landlineNrVerifd = landlineNrVerifd;
	}

	public String getNobilityTitle() {
		return nobilityTitle;
	}

	public void setNobilityTitle(String nobilityTitle) {
		this.nobilityTitle = nobilityTitle;
	}

	public String getMiddleName() {
		return middleName;
	}

	public void setMiddleName(String middleName) {
		this.middleName = middleName;
	}

	public String getBirthPlace() {
		return birthPlace;
	}

	public void setBirthPlace(String birthPlace) {
		this.birthPlace = birthPlace;
	}

	public String getBirthCountry() {
		return birthCountry;
	}

	public void setBirthCountry(String birthCountry) {
		this.birthCountry = birthCountry;
	}

	public String getLandlineNr() {
		return landlineNr;
	}

	/**
	 * Leaves landlineNrVerifd unchanged, as setMobilPhoneNr does for its flag.
	 */
	public void setLandlineNr(String landlineNr) {
		this.landlineNr = landlineNr;
	}

	public String getSalutation() {
		return salutation;
	}

	public void setSalutation(String salutation) {
		this.salutation = salutation;
	}

	public String getMailSalutation() {
		return mailSalutation;
	}

	public void setMailSalutation(String mailSalutation) {
		this.mailSalutation = mailSalutation;
	}

	public String getAddress2() {
		return address2;
	}

	public void setAddress2(String address2) {
		this.address2 = address2;
	}

	/**
	 * A plain string; coVisibility is its separate visibility setting and does not change when co
	 * is set.
	 */
	public String getCo() {
		return co;
	}

	public void setCo(String co) {
		this.co = co;
	}

	/**
	 * attrAddition1 and attrAddition2 are independent strings with their own visibility fields
	 * attrAddt1Visi and attrAddt2Visi.
	 */
	public String getAttrAddition1() {
		return attrAddition1;
	}

	public void setAttrAddition1(String attrAddition1) {
		this.attrAddition1 = attrAddition1;
	}

	public String getAttrAddition2() {
		return attrAddition2;
	}

	public void setAttrAddition2(String attrAddition2) {
		this.attrAddition2 = attrAddition2;
	}

	public Date getBbsExportDate1() {
		return bbsExportDate1;
	}

	/**
	 * Independent of bbsExportDate2; neither setter touches the other date.
	 */
	public void setBbsExportDate1(Date bbsExportDate1) {
		this.bbsExportDate1 = bbsExportDate1;
	}

	public Date getBbsExportDate2() {
		return bbsExportDate2;
	}

	public void setBbsExportDate2(Date bbsExportDate2) {
		this.bbsExportDate2 = bbsExportDate2;
	}

	public String getFullName() {
		return fullName;
	}

	/**
	 * Overwrites only fullName; displayString and commonName are separate fields and keep their
	 * values.
	 */
	public void setFullName(String fullName) {
		this.fullName = fullName;
	}
	/**
	 * A Long, so a profile with no organisation set returns null here.
	 */
	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}
}
