/*
 * Holds one certificate profile row as a flat set of nullable fields, named for persistence
 * through the static attributeNames array that defAttributes returns. Most subject attributes come
 * in pairs: a String value field ending in Val and a Long selector ending in Sel, and the Usage
 * getters hand the selector back narrowed to Integer. Many getters are named differently from
 * their setters; for example getRsaKeyLength reads what setRsaKeyBits writes. No method checks
 * input or derives values beyond the Long to Integer narrowing, so every field is null until
 * something sets it.
 */
package welroren.ca.certmanage.bo;

import welroren.secsignerext.Entity;

/**
 * Stored cert profile (table CertProfile).
 */
public class CertProfile extends Entity {

	/**
	 * All entity classes shown use this same constant; Java serialization rejects a stream whose
	 * class carries a different value with InvalidClassException, so changing it stops previously
	 * serialized profiles from being read.
	 */
	private static final long serialVersionUID = 20260101001L;

	/**
	 * The list is not just the field list: it contains "name", which no field in this class
	 * declares, and it leaves out subSelect. It is one static array shared by every instance.
	 */
	private static final String[] attributeNames = { "revocByAdminAllowed", "name", "identifier", "eccCurveOid", "certServiceMgrId", "pinLetterLanguage", "orgId", "commonName", "serialNumber", "dnQualifier", "title", "country", "state", "locality", "street", "postalCode", "organization", "orgUnit", "email", "eccCurve", "keyUsage", "keyLength", "subjectDn", "hashAlgId", "profileType", "certType", "active", "selection", "profileTypeId", "categoryTypeId", "deleted", "save", "orgIdNullToo", "configById", "readOnly", "tenantVisibility", "rsaKeyBits", "rsaKeyBitsA", "csrUploadSel", "customer", "validDays", "genRandomPwd", "passwordSendModeId", "allowPrivKeyDownld", "delPrivKeyOnDownld", "sendPrKeyDwnldLink", "subjFromUsername", "allowForSoftkeys", "allowForSmartcards", "autoRenew", "revokeAtRenewal", "lockUserIfCrtInval", "validNotBeforeEdit", "submitterEmailMand", "procedureNameMand", "confirmIdentified", "commonNameVal", "commonNameSel", "givenNameVal", "givenNameSel", "surNameVal", "surNameSel", "serialNumberSel", "titleVal", "titleSel", "countryNameVal", "countryNameSel", "stateOrProvinceVal", "stateOrProvinceSel", "localityNameVal", "localitySel", "streetAddress", "streetAddressSel", "postalCodeVal", "postalCodeSel", "orgNameVal", "orgNameSel", "orgUnitNameVal", "orgUnitNameSel", "sanRfc822NameVal", "sanRfc822NameSel", "sanDnsNamesMax", "wildcardDnsDomOk", "wildcardDnsDomOkA", "ipAddrOk", "ipAddrOkA", "subjCnMustBeSanToo", "usrPrincipleNameVal", "usrPrincipleNameSel", "restrictionVal", "restrictionSel", "ocspUrlVal", "ocspUrlSel", "ocspNoCheck", "crlDistPointVal", "crlDistPointSel", "basicConstraintsCa", "qualCertTypeId", "crtPrfCrtUsrTypeId", "signModeId", "winCaConfigName", "winCaCertTemplate", "regAuthPinLetterId", "pinLetterOrgId", "nullAttributes", "userPrincipalName" };

	private Long revocByAdminAllowed;
	private String identifier;
	private String eccCurveOid;
	private Long certServiceMgrId;
	private String pinLetterLanguage;
	private Long orgId;
	private String commonName;
	private String serialNumber;
	private String dnQualifier;
	/**
	 * Written only by setTitle; no getter here returns this field, because getTitle reads
	 * titleVal.
	 */
	private String title;
	private String country;
	private String state;
	private String locality;
	private String street;
	/**
	 * Written only by setPostalCode; getPostalCode reads postalCodeVal instead, so nothing here
	 * returns this field.
	 */
	private String postalCode;
	private String organization;
	private String orgUnit;
	/**
	 * Separate from sanRfc822NameVal: getEmail returns this field while getEmailAddress returns
	 * the other, and each is set on its own.
	 */
	private String email;
	private String eccCurve;
	private Long keyUsage;
	/**
	 * Kept apart from rsaKeyBits and rsaKeyBitsA; no method copies between them, so setting one
	 * leaves the other two unchanged.
	 */
	private Integer keyLength;
	private String subjectDn;
	private Long hashAlgId;
	private Integer profileType;
	private Integer certType;
	private Boolean active;
	/** Marks a filter that is the sub-select of another query; no column. */
	private transient Boolean subSelect;
	private String selection;
	private Long profileTypeId;
	private Long categoryTypeId;
	private Boolean deleted;
	private Boolean save;
	private Boolean orgIdNullToo;
	private Long configById;
	private Boolean readOnly;
	private Long tenantVisibility;
	/**
	 * Read back only through getRsaKeyLength; there is no getRsaKeyBits.
	 */
	private Long rsaKeyBits;
	private Long rsaKeyBitsA;
	/**
	 * Read back only through getCsrMode.
	 */
	private Long csrUploadSel;
	private String customer;
	private Long validDays;
	/**
	 * Read back only through isRandomPassword.
	 */
	private Boolean genRandomPwd;
	private Long passwordSendModeId;
	/**
	 * This field and the next two are read through isPrivKeyDownloadAllowed,
	 * isDeletePrivKeyOnDownload and isSendDownloadLink, whose names differ from the setters.
	 */
	private Boolean allowPrivKeyDownld;
	private Boolean delPrivKeyOnDownld;
	private Boolean sendPrKeyDwnldLink;
	private Boolean subjFromUsername;
	/**
	 * This flag and the next are read through isSoftkeyAllowed and isSmartcardAllowed.
	 */
	private Boolean allowForSoftkeys;
	private Boolean allowForSmartcards;
	private Boolean autoRenew;
	private Boolean revokeAtRenewal;
	private Boolean lockUserIfCrtInval;
	private Boolean validNotBeforeEdit;
	private Boolean submitterEmailMand;
	private Boolean procedureNameMand;
	private Boolean confirmIdentified;
	/**
	 * From here on most subject attributes are a value with a selector beside it; a value field
	 * and its selector are set independently and nothing keeps them consistent.
	 */
	private String commonNameVal;
	private Long commonNameSel;
	private String givenNameVal;
	private Long givenNameSel;
	private String surNameVal;
	private Long surNameSel;
	private Long serialNumberSel;
	private String titleVal;
	private Long titleSel;
	private String countryNameVal;
	private Long countryNameSel;
	private String stateOrProvinceVal;
	private Long stateOrProvinceSel;
	private String localityNameVal;
	private Long localitySel;
	private String streetAddress;
	private Long streetAddressSel;
	private String postalCodeVal;
	private Long postalCodeSel;
	private String orgNameVal;
	private Long orgNameSel;
	private String orgUnitNameVal;
	private Long orgUnitNameSel;
	private String sanRfc822NameVal;
	private Long sanRfc822NameSel;
	private Long sanDnsNamesMax;
	private Boolean wildcardDnsDomOk;
	/**
	 * Independent of wildcardDnsDomOk; as with ipAddrOkA and rsaKeyBitsA, nothing here keeps the
	 * plain field and its A twin in step.
	 */
	private Boolean wildcardDnsDomOkA;
	private Boolean ipAddrOk;
	private Boolean ipAddrOkA;
	private Boolean subjCnMustBeSanToo;
	private String usrPrincipleNameVal;
	private Long usrPrincipleNameSel;
	private String restrictionVal;
	private Long restrictionSel;
	private String ocspUrlVal;
	private Long ocspUrlSel;
	private Boolean ocspNoCheck;
	private String crlDistPointVal;
	private Long crlDistPointSel;
	private Boolean basicConstraintsCa;
	private Long qualCertTypeId;
	private Long crtPrfCrtUsrTypeId;
	/**
	 * Stored as Long but read through getSignMode as Integer.
	 */
	private Long signModeId;
	/**
	 * Read back only through getWindowsCaName.
	 */
	private String winCaConfigName;
	private String winCaCertTemplate;
	private Long regAuthPinLetterId;
	private Long pinLetterOrgId;
	private String nullAttributes;
	/**
	 * Written only by setUserPrincipalName; getUserPrincipalName reads usrPrincipleNameVal, so no
	 * getter here returns this field.
	 */
	private String userPrincipalName;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getRevocByAdminAllowed() {
		return revocByAdminAllowed;
	}

	public void setRevocByAdminAllowed(Long revocByAdminAllowed) {
		this.revocByAdminAllowed = revocByAdminAllowed;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	/**
	 * Reads rsaKeyBits, which is set through setRsaKeyBits. The getter name and setter name
	 * differ, so under the JavaBeans naming convention they do not form one property.
	 */
	public Long getRsaKeyLength() {
		return rsaKeyBits;
	}

	public String getEccCurveOid() {
		return eccCurveOid;
	}

	public void setEccCurveOid(String eccCurveOid) {
		this.eccCurveOid = eccCurveOid;
	}

	public Long getCertServiceMgrId() {
		return certServiceMgrId;
	}

	public void setCertServiceMgrId(Long certServiceMgrId) {
		this.certServiceMgrId = certServiceMgrId;
	}

	public String getPinLetterLanguage() {
		return pinLetterLanguage;
	}

	public void setPinLetterLanguage(String pinLetterLanguage) {
		this.pinLetterLanguage = pinLetterLanguage;
	}

	/**
	 * Returns the Boolean wrapper, so null means never set, and assigning the result to a
	 * primitive boolean throws NullPointerException in that case. The same holds for every
	 * is-method in this class, isActive included.
	 */
	public Boolean isDeletePrivKeyOnDownload() {
		return delPrivKeyOnDownld;
	}

	public Boolean isPrivKeyDownloadAllowed() {
		return allowPrivKeyDownld;
	}

	/**
	 * Null stays null; otherwise intValue keeps only the low 32 bits, so 7L gives 7 but
	 * 4294967297L gives 1.
	 */
	public Integer getSignMode() {
		return signModeId == null ? null : Integer.valueOf(signModeId.intValue());
	}

	public String getWindowsCaName() {
		return winCaConfigName;
	}

	public Boolean isRandomPassword() {
		return genRandomPwd;
	}

	/**
	 * orgId is independent of pinLetterOrgId and of orgIdNullToo; setting one changes neither of
	 * the others.
	 */
	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Boolean isSmartcardAllowed() {
		return allowForSmartcards;
	}

	public Boolean isSoftkeyAllowed() {
		return allowForSoftkeys;
	}

	public Long getCsrMode() {
		return csrUploadSel;
	}

	public Boolean isSendDownloadLink() {
		return sendPrKeyDwnldLink;
	}

	/**
	 * Reads commonName, which is held apart from commonNameVal; the two have separate getters and
	 * setters.
	 */
	public String getCommonName() {
		return commonName;
	}

	public void setCommonName(String commonName) {
		this.commonName = commonName;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getDnQualifier() {
		return dnQualifier;
	}

	public void setDnQualifier(String dnQualifier) {
		this.dnQualifier = dnQualifier;
	}

	/**
	 * This value has no getter here; getTitle returns titleVal.
	 */
	public void setTitle(String title) {
		this.title = title;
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

	public String getLocality() {
		return locality;
	}

	public void setLocality(String locality) {
		this.locality = locality;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	/**
	 * This value has no getter here; getPostalCode returns postalCodeVal.
	 */
	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}

	public String getOrganization() {
		return organization;
	}

	public void setOrganization(String organization) {
		this.organization = organization;
	}

	public String getOrgUnit() {
		return orgUnit;
	}

	public void setOrgUnit(String orgUnit) {
		this.orgUnit = orgUnit;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getEccCurve() {
		return eccCurve;
	}

	public void setEccCurve(String eccCurve) {
		this.eccCurve = eccCurve;
	}

	public Long getKeyUsage() {
		return keyUsage;
	}

	public void setKeyUsage(Long keyUsage) {
		this.keyUsage = keyUsage;
	}

	public Integer getKeyLength() {
		return keyLength;
	}

	public void setKeyLength(Integer keyLength) {
		this.keyLength = keyLength;
	}

	public String getSubjectDn() {
		return subjectDn;
	}

	public void setSubjectDn(String subjectDn) {
		this.subjectDn = subjectDn;
	}

	public Long getHashAlgId() {
		return hashAlgId;
	}

	public void setHashAlgId(Long hashAlgId) {
		this.hashAlgId = hashAlgId;
	}

	public Integer getProfileType() {
		return profileType;
	}

	public void setProfileType(Integer profileType) {
		this.profileType = profileType;
	}

	public Integer getCertType() {
		return certType;
	}

	public void setCertType(Integer certType) {
		this.certType = certType;
	}

	/**
	 * The getter uses the is-prefix, but it returns a Boolean that is null until setActive is
	 * called.
	 */
	public Boolean isActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	/**
	 * subSelect is transient, so Java serialization does not write it and a deserialized profile
	 * reads null here. It is also absent from attributeNames.
	 */
	public Boolean getSubSelect() {
		return subSelect;
	}

	public void setSubSelect(Boolean subSelect) {
		this.subSelect = subSelect;
	}

	public String getSelection() {
		return selection;
	}

	public void setSelection(String selection) {
		this.selection = selection;
	}

	public Long getProfileTypeId() {
		return profileTypeId;
	}

	public void setProfileTypeId(Long profileTypeId) {
		this.profileTypeId = profileTypeId;
	}

	public Long getCategoryTypeId() {
		return categoryTypeId;
	}

	public void setCategoryTypeId(Long categoryTypeId) {
		this.categoryTypeId = categoryTypeId;
	}

	public Boolean getDeleted() {
		return deleted;
	}

	public void setDeleted(Boolean deleted) {
		this.deleted = deleted;
	}

	public Boolean getSave() {
		return save;
	}

	public void setSave(Boolean save) {
		this.save = save;
	}

	public Boolean getOrgIdNullToo() {
		return orgIdNullToo;
	}

	public void setOrgIdNullToo(Boolean orgIdNullToo) {
		this.orgIdNullToo = orgIdNullToo;
	}

	public Long getConfigById() {
		return configById;
	}

	public void setConfigById(Long configById) {
		this.configById = configById;
	}

	public Boolean getReadOnly() {
		return readOnly;
	}

	public void setReadOnly(Boolean readOnly) {
		this.readOnly = readOnly;
	}

	public Long getTenantVisibility() {
		return tenantVisibility;
	}

	public void setTenantVisibility(Long tenantVisibility) {
		this.tenantVisibility = tenantVisibility;
	}

	/**
	 * Read back through getRsaKeyLength.
	 */
	public void setRsaKeyBits(Long rsaKeyBits) {
		this.rsaKeyBits = rsaKeyBits;
	}

	public Long getRsaKeyBitsA() {
		return rsaKeyBitsA;
	}

	public void setRsaKeyBitsA(Long rsaKeyBitsA) {
		this.rsaKeyBitsA = rsaKeyBitsA;
	}

	/**
	 * Read back through getCsrMode.
	 */
	public void setCsrUploadSel(Long csrUploadSel) {
		this.csrUploadSel = csrUploadSel;
	}

	public String getCustomer() {
		return customer;
	}

	public void setCustomer(String customer) {
		this.customer = customer;
	}

	public Long getValidDays() {
		return validDays;
	}

	public void setValidDays(Long validDays) {
		this.validDays = validDays;
	}

	/**
	 * Read back through isRandomPassword.
	 */
	public void setGenRandomPwd(Boolean genRandomPwd) {
		this.genRandomPwd = genRandomPwd;
	}

	public Long getPasswordSendModeId() {
		return passwordSendModeId;
	}

	public void setPasswordSendModeId(Long passwordSendModeId) {
		this.passwordSendModeId = passwordSendModeId;
	}

	public void setAllowPrivKeyDownld(Boolean allowPrivKeyDownld) {
		this.allowPrivKeyDownld = allowPrivKeyDownld;
	}

	public void setDelPrivKeyOnDownld(Boolean delPrivKeyOnDownld) {
		this.delPrivKeyOnDownld = delPrivKeyOnDownld;
	}

	public void setSendPrKeyDwnldLink(Boolean sendPrKeyDwnldLink) {
		this.sendPrKeyDwnldLink = sendPrKeyDwnldLink;
	}

	public Boolean getSubjFromUsername() {
		return subjFromUsername;
	}

	public void setSubjFromUsername(Boolean subjFromUsername) {
		this.subjFromUsername = subjFromUsername;
	}

	public void setAllowForSoftkeys(Boolean allowForSoftkeys) {
		this.allowForSoftkeys = allowForSoftkeys;
	}

	public void setAllowForSmartcards(Boolean allowForSmartcards) {
		this.allowForSmartcards = allowForSmartcards;
	}

	public Boolean getAutoRenew() {
		return autoRenew;
	}

	public void setAutoRenew(Boolean autoRenew) {
		this.autoRenew = autoRenew;
	}

	public Boolean getRevokeAtRenewal() {
		return revokeAtRenewal;
	}

	public void setRevokeAtRenewal(Boolean revokeAtRenewal) {
		this.revokeAtRenewal = revokeAtRenewal;
	}

	public Boolean getLockUserIfCrtInval() {
		return lockUserIfCrtInval;
	}

	public void setLockUserIfCrtInval(Boolean lockUserIfCrtInval) {
		this.lockUserIfCrtInval = lockUserIfCrtInval;
	}

	public Boolean getValidNotBeforeEdit() {
		return validNotBeforeEdit;
	}

	public void setValidNotBeforeEdit(Boolean validNotBeforeEdit) {
		this.validNotBeforeEdit = validNotBeforeEdit;
	}

	public Boolean getSubmitterEmailMand() {
		return submitterEmailMand;
	}

	public void setSubmitterEmailMand(Boolean submitterEmailMand) {
		this.submitterEmailMand = submitterEmailMand;
	}

	public Boolean getProcedureNameMand() {
		return procedureNameMand;
	}

	public void setProcedureNameMand(Boolean procedureNameMand) {
		this.procedureNameMand = procedureNameMand;
	}

	public Boolean getConfirmIdentified() {
		return confirmIdentified;
	}

	public void setConfirmIdentified(Boolean confirmIdentified) {
		this.confirmIdentified = confirmIdentified;
	}

	public String getCommonNameVal() {
		return commonNameVal;
	}

	public void setCommonNameVal(String commonNameVal) {
		this.commonNameVal = commonNameVal;
	}

	/**
	 * Unlike the Usage getters further down, this returns the selector as a Long with no
	 * narrowing; the serialNumber, restriction, OCSP URL and CRL distribution point selectors are
	 * read the same way.
	 */
	public Long getCommonNameSel() {
		return commonNameSel;
	}

	public void setCommonNameSel(Long commonNameSel) {
		this.commonNameSel = commonNameSel;
	}

	/**
	 * Reads givenNameVal: the getter is named after the attribute and the setter after the field.
	 */
	public String getGivenName() {
		return givenNameVal;
	}

	public void setGivenNameVal(String givenNameVal) {
		this.givenNameVal = givenNameVal;
	}

	/**
	 * Narrows like getSignMode: null stays null and other values keep only their low 32 bits. The
	 * Usage getters for surname, title, country, state, locality, street, postal code,
	 * organization, unit, email and user principal name follow the same pattern.
	 */
	public Integer getGivenNameUsage() {
		return givenNameSel == null ? null : Integer.valueOf(givenNameSel.intValue());
	}

	public void setGivenNameSel(Long givenNameSel) {
		this.givenNameSel = givenNameSel;
	}

	public String getSurname() {
		return surNameVal;
	}

	public void setSurNameVal(String surNameVal) {
		this.surNameVal = surNameVal;
	}

	public Integer getSurnameUsage() {
		return surNameSel == null ? null : Integer.valueOf(surNameSel.intValue());
	}

	public void setSurNameSel(Long surNameSel) {
		this.surNameSel = surNameSel;
	}

	public Long getSerialNumberSel() {
		return serialNumberSel;
	}

	public void setSerialNumberSel(Long serialNumberSel) {
		this.serialNumberSel = serialNumberSel;
	}

	/** The subject title the profile sets; {@link #setTitle} holds that of a CSR's details. */
	public String getTitle() {
		return titleVal;
	}

	public void setTitleVal(String titleVal) {
		this.titleVal = titleVal;
	}

	public Integer getTitleUsage() {
		return titleSel == null ? null : Integer.valueOf(titleSel.intValue());
	}

	public void setTitleSel(Long titleSel) {
		this.titleSel = titleSel;
	}

	/**
	 * Reads countryNameVal, which is held apart from country (getCountry). State, locality,
	 * organization and orgUnit likewise each have a separate Val field behind getStateOrProvince,
	 * getLocalityName, getOrganizationName and getOrganizationalUnit.
	 */
	public String getCountryName() {
		return countryNameVal;
	}

	public void setCountryNameVal(String countryNameVal) {
		this.countryNameVal = countryNameVal;
	}

	public Integer getCountryNameUsage() {
		return countryNameSel == null ? null : Integer.valueOf(countryNameSel.intValue());
	}

	public void setCountryNameSel(Long countryNameSel) {
		this.countryNameSel = countryNameSel;
	}

	public String getStateOrProvince() {
		return stateOrProvinceVal;
	}

	public void setStateOrProvinceVal(String stateOrProvinceVal) {
		this.stateOrProvinceVal = stateOrProvinceVal;
	}

	public Integer getStateOrProvinceUsage() {
		return stateOrProvinceSel == null ? null : Integer.valueOf(stateOrProvinceSel.intValue());
	}

	public void setStateOrProvinceSel(Long stateOrProvinceSel) {
		this.stateOrProvinceSel = stateOrProvinceSel;
	}

	public String getLocalityName() {
		return localityNameVal;
	}

	public void setLocalityNameVal(String localityNameVal) {
		this.localityNameVal = localityNameVal;
	}

	/**
	 * Reads localitySel, whose setter is setLocalitySel, so the selector's name does not follow
	 * the localityName stem of the getter.
	 */
	public Integer getLocalityNameUsage() {
		return localitySel == null ? null : Integer.valueOf(localitySel.intValue());
	}

	public void setLocalitySel(Long localitySel) {
		this.localitySel = localitySel;
	}

	/**
	 * Reads streetAddress, a field without the Val suffix, which is separate from street returned
	 * by getStreet.
	 */
	public String getStreetAddress() {
		return streetAddress;
	}

	public void setStreetAddress(String streetAddress) {
		this.streetAddress = streetAddress;
	}

	public Integer getStreetAddressUsage() {
		return streetAddressSel == null ? null : Integer.valueOf(streetAddressSel.intValue());
	}

	public void setStreetAddressSel(Long streetAddressSel) {
		this.streetAddressSel = streetAddressSel;
	}

	/** The subject postal code the profile sets; {@link #setPostalCode} holds that of a CSR's details. */
	public String getPostalCode() {
		return postalCodeVal;
	}

	public void setPostalCodeVal(String postalCodeVal) {
		this.postalCodeVal = postalCodeVal;
	}

	public Integer getPostalCodeUsage() {
		return postalCodeSel == null ? null : Integer.valueOf(postalCodeSel.intValue());
	}

	public void setPostalCodeSel(Long postalCodeSel) {
		this.postalCodeSel = postalCodeSel;
	}

	public String getOrganizationName() {
		return orgNameVal;
	}

	public void setOrgNameVal(String orgNameVal) {
		this.orgNameVal = orgNameVal;
	}

	public Integer getOrganizationNameUsage() {
		return orgNameSel == null ? null : Integer.valueOf(orgNameSel.intValue());
	}

	public void setOrgNameSel(Long orgNameSel) {
		this.orgNameSel = orgNameSel;
	}

	public String getOrganizationalUnit() {
		return orgUnitNameVal;
	}

	public void setOrgUnitNameVal(String orgUnitNameVal) {
		this.orgUnitNameVal = orgUnitNameVal;
	}

	public Integer getOrganizationalUnitUsage() {
		return orgUnitNameSel == null ? null : Integer.valueOf(orgUnitNameSel.intValue());
	}

	public void setOrgUnitNameSel(Long orgUnitNameSel) {
		this.orgUnitNameSel = orgUnitNameSel;
	}

	/**
	 * Reads sanRfc822NameVal, not the email field that getEmail returns.
	 */
	public String getEmailAddress() {
		return sanRfc822NameVal;
	}

	public void setSanRfc822NameVal(String sanRfc822NameVal) {
		this.sanRfc822NameVal = sanRfc822NameVal;
	}

	public Integer getEmailAddressUsage() {
		return sanRfc822NameSel == null ? null : Integer.valueOf(sanRfc822NameSel.intValue());
	}

	public void setSanRfc822NameSel(Long sanRfc822NameSel) {
		this.sanRfc822NameSel = sanRfc822NameSel;
	}

	/**
	 * Stored as given; nothing here rejects zero or negative values.
	 */
	public Long getSanDnsNamesMax() {
		return sanDnsNamesMax;
	}

	public void setSanDnsNamesMax(Long sanDnsNamesMax) {
		this.sanDnsNamesMax = sanDnsNamesMax;
	}

	public Boolean getWildcardDnsDomOk() {
		return wildcardDnsDomOk;
	}

	public void setWildcardDnsDomOk(Boolean wildcardDnsDomOk) {
		this.wildcardDnsDomOk = wildcardDnsDomOk;
	}

	public Boolean getWildcardDnsDomOkA() {
		return wildcardDnsDomOkA;
	}

	public void setWildcardDnsDomOkA(Boolean wildcardDnsDomOkA) {
		this.wildcardDnsDomOkA = wildcardDnsDomOkA;
	}

	public Boolean getIpAddrOk() {
		return ipAddrOk;
	}

	public void setIpAddrOk(Boolean ipAddrOk) {
		this.ipAddrOk = ipAddrOk;
	}

	public Boolean getIpAddrOkA() {
		return ipAddrOkA;
	}

	public void setIpAddrOkA(Boolean ipAddrOkA) {
		this.ipAddrOkA = ipAddrOkA;
	}

	public Boolean getSubjCnMustBeSanToo() {
		return subjCnMustBeSanToo;
	}

	public void setSubjCnMustBeSanToo(Boolean subjCnMustBeSanToo) {
		this.subjCnMustBeSanToo = subjCnMustBeSanToo;
	}

	/** The subject user principal name the profile sets; {@link #setUserPrincipalName} holds that of a CSR's details. */
	public String getUserPrincipalName() {
		return usrPrincipleNameVal;
	}

	public void setUsrPrincipleNameVal(String usrPrincipleNameVal) {
		this.usrPrincipleNameVal = usrPrincipleNameVal;
	}

	public Integer getUserPrincipalNameUsage() {
		return usrPrincipleNameSel == null ? null : Integer.valueOf(usrPrincipleNameSel.intValue());
	}

	public void setUsrPrincipleNameSel(Long usrPrincipleNameSel) {
		this.usrPrincipleNameSel = usrPrincipleNameSel;
	}

	public String getRestrictionVal() {
		return restrictionVal;
	}

	public void setRestrictionVal(String restrictionVal) {
		this.restrictionVal = restrictionVal;
	}

	public Long getRestrictionSel() {
		return restrictionSel;
	}

	public void setRestrictionSel(Long restrictionSel) {
		this.restrictionSel = restrictionSel;
	}

	public String getOcspUrlVal() {
		return ocspUrlVal;
	}

	public void setOcspUrlVal(String ocspUrlVal) {
		this.ocspUrlVal = ocspUrlVal;
	}

	public Long getOcspUrlSel() {
		return ocspUrlSel;
	}

	public void setOcspUrlSel(Long ocspUrlSel) {
		this.ocspUrlSel = ocspUrlSel;
	}

	public Boolean getOcspNoCheck() {
		return ocspNoCheck;
	}

	public void setOcspNoCheck(Boolean ocspNoCheck) {
		this.ocspNoCheck = ocspNoCheck;
	}

	public String getCrlDistPointVal() {
		return crlDistPointVal;
	}

	public void setCrlDistPointVal(String crlDistPointVal) {
		this.crlDistPointVal = crlDistPointVal;
	}

	public Long getCrlDistPointSel() {
		return crlDistPointSel;
	}

	public void setCrlDistPointSel(Long crlDistPointSel) {
		this.crlDistPointSel = crlDistPointSel;
	}

	public Boolean getBasicConstraintsCa() {
		return basicConstraintsCa;
	}

	public void setBasicConstraintsCa(Boolean basicConstraintsCa) {
		this.basicConstraintsCa = basicConstraintsCa;
	}

	public Long getQualCertTypeId() {
		return qualCertTypeId;
	}

	public void setQualCertTypeId(Long qualCertTypeId) {
		this.qualCertTypeId = qualCertTypeId;
	}

	public Long getCrtPrfCrtUsrTypeId() {
		return crtPrfCrtUsrTypeId;
	}

	public void setCrtPrfCrtUsrTypeId(Long crtPrfCrtUsrTypeId) {
		this.crtPrfCrtUsrTypeId = crtPrfCrtUsrTypeId;
	}

	/**
	 * Any Long is stored as is; getSignMode narrows it only when it is read.
	 */
	public void setSignModeId(Long signModeId) {
		this.signModeId = signModeId;
	}

	/**
	 * Read back through getWindowsCaName.
	 */
	public void setWinCaConfigName(String winCaConfigName) {
		this.winCaConfigName = winCaConfigName;
	}

	public String getWinCaCertTemplate() {
		return winCaCertTemplate;
	}

	public void setWinCaCertTemplate(String winCaCertTemplate) {
		this.winCaCertTemplate = winCaCertTemplate;
	}

	public Long getRegAuthPinLetterId() {
		return regAuthPinLetterId;
	}

	public void setRegAuthPinLetterId(Long regAuthPinLetterId) {
		this.regAuthPinLetterId = regAuthPinLetterId;
	}

	public Long getPinLetterOrgId() {
		return pinLetterOrgId;
	}

	public void setPinLetterOrgId(Long pinLetterOrgId) {
		this.pinLetterOrgId = pinLetterOrgId;
	}

	public String getNullAttributes() {
		return nullAttributes;
	}

	public void setNullAttributes(String nullAttributes) {
		this.nullAttributes = nullAttributes;
	}

	/**
	 * The value lands in userPrincipalName, which no getter here returns.
	 */
	public void setUserPrincipalName(String userPrincipalName) {
		this.userPrincipalName = userPrincipalName;
	}
}
