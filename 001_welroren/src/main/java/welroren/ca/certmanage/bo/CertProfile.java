package welroren.ca.certmanage.bo;

import welroren.secsignerext.Entity;

/**
 * Stored cert profile (table CertProfile).
 */
public class CertProfile extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "revocByAdminAllowed", "name", "identifier", "certServiceMgrId", "rsaKeyLength", "eccCurveOid", "randomPassword", "orgId", "smartcardAllowed", "softkeyAllowed", "keyLocation", "csrMode", "sendDownloadLink", "signMode", "pinLetterTemplate", "pinLetterLanguage", "deletePrivKeyOnDownload", "privKeyDownloadAllowed", "windowsCaName", "commonName", "serialNumber", "dnQualifier", "title", "country", "state", "locality", "street", "postalCode", "organization", "orgUnit", "email", "eccCurve", "keyUsage", "keyLength", "subjectDn", "hashAlgId", "profileType", "certType", "active", "subSelect", "selection", "profileTypeId", "categoryTypeId", "deleted", "configById", "save", "orgIdNullToo", "identityTypeId", "nullAttributes", "readOnly", "tenantVisibility", "rsaKeyBits", "rsaKeyBitsA", "csrUploadSel", "customer", "validDays", "genRandomPwd", "passwordSendModeId", "allowPrivKeyDownld", "delPrivKeyOnDownld", "sendPrKeyDwnldLink", "subjFromUsername", "allowForSoftkeys", "allowForSmartcards", "autoRenew", "revokeAtRenewal", "lockUserIfCrtInval", "validNotBeforeEdit", "submitterEmailMand", "procedureNameMand", "confirmIdentified", "commonNameVal", "commonNameSel", "givenNameVal", "givenNameSel", "surNameVal", "surNameSel", "serialNumberSel", "titleVal", "titleSel", "countryNameVal", "countryNameSel", "stateOrProvinceVal", "stateOrProvinceSel", "localityNameVal", "localitySel", "streetAddress", "streetAddressSel", "postalCodeVal", "postalCodeSel", "orgNameVal", "orgNameSel", "orgUnitNameVal", "orgUnitNameSel", "sanRfc822NameVal", "sanRfc822NameSel", "sanDnsNamesMax", "wildcardDnsDomOk", "wildcardDnsDomOkA", "ipAddrOk", "ipAddrOkA", "subjCnMustBeSanToo", "usrPrincipleNameVal", "usrPrincipleNameSel", "restrictionVal", "restrictionSel", "ocspUrlVal", "ocspUrlSel", "ocspNoCheck", "crlDistPointVal", "crlDistPointSel", "basicConstraintsCa", "qualCertTypeId", "crtPrfCrtUsrTypeId", "signModeId", "winCaConfigName", "winCaCertTemplate", "regAuthPinLetterId", "pinLetterOrgId", "givenNameUsage", "givenName", "surnameUsage", "surname", "titleUsage", "countryNameUsage", "countryName", "stateOrProvinceUsage", "stateOrProvince", "localityNameUsage", "localityName", "streetAddressUsage", "postalCodeUsage", "organizationNameUsage", "organizationName", "organizationalUnitUsage", "organizationalUnit", "emailAddressUsage", "emailAddress", "userPrincipalNameUsage", "userPrincipalName" };

	private Long revocByAdminAllowed;
	private String identifier;
	private Long certServiceMgrId;
	private Long rsaKeyLength;
	private Boolean eccCurveOid;
	private Boolean randomPassword;
	private Long orgId;
	private Boolean smartcardAllowed;
	private Boolean softkeyAllowed;
	private String keyLocation;
	private Integer csrMode;
	private Boolean sendDownloadLink;
	private Integer signMode;
	private String pinLetterTemplate;
	private String pinLetterLanguage;
	private Boolean deletePrivKeyOnDownload;
	private Boolean privKeyDownloadAllowed;
	private String windowsCaName;
	private String commonName;
	private Integer serialNumber;
	private String dnQualifier;
	private String title;
	private String country;
	private Integer state;
	private String locality;
	private String street;
	private String postalCode;
	private String organization;
	private String orgUnit;
	private String email;
	private String eccCurve;
	private Long keyUsage;
	private Integer keyLength;
	private String subjectDn;
	private Long hashAlgId;
	private Integer profileType;
	private Integer certType;
	private Boolean active;
	private Boolean subSelect;
	private String selection;
	private Long profileTypeId;
	private Long categoryTypeId;
	private Boolean deleted;
	private Long configById;
	private Boolean save;
	private Boolean orgIdNullToo;
	private Long identityTypeId;
	private String nullAttributes;
	private Boolean readOnly;
	private String tenantVisibility;
	private Long rsaKeyBits;
	private Long rsaKeyBitsA;
	private String csrUploadSel;
	private String customer;
	private Integer validDays;
	private String genRandomPwd;
	private Long passwordSendModeId;
	private Boolean allowPrivKeyDownld;
	private String delPrivKeyOnDownld;
	private Boolean sendPrKeyDwnldLink;
	private String subjFromUsername;
	private Boolean allowForSoftkeys;
	private Boolean allowForSmartcards;
	private String autoRenew;
	private String revokeAtRenewal;
	private String lockUserIfCrtInval;
	private String validNotBeforeEdit;
	private String submitterEmailMand;
	private String procedureNameMand;
	private String confirmIdentified;
	private String commonNameVal;
	private String commonNameSel;
	private String givenNameVal;
	private String givenNameSel;
	private String surNameVal;
	private String surNameSel;
	private String serialNumberSel;
	private String titleVal;
	private String titleSel;
	private String countryNameVal;
	private String countryNameSel;
	private String stateOrProvinceVal;
	private String stateOrProvinceSel;
	private String localityNameVal;
	private String localitySel;
	private String streetAddress;
	private String streetAddressSel;
	private String postalCodeVal;
	private String postalCodeSel;
	private String orgNameVal;
	private String orgNameSel;
	private String orgUnitNameVal;
	private String orgUnitNameSel;
	private String sanRfc822NameVal;
	private String sanRfc822NameSel;
	private Integer sanDnsNamesMax;
	private String wildcardDnsDomOk;
	private String wildcardDnsDomOkA;
	private String ipAddrOk;
	private String ipAddrOkA;
	private String subjCnMustBeSanToo;
	private String usrPrincipleNameVal;
	private String usrPrincipleNameSel;
	private String restrictionVal;
	private String restrictionSel;
	private String ocspUrlVal;
	private String ocspUrlSel;
	private String ocspNoCheck;
	private String crlDistPointVal;
	private String crlDistPointSel;
	private String basicConstraintsCa;
	private Long qualCertTypeId;
	private Long crtPrfCrtUsrTypeId;
	private Long signModeId;
	private String winCaConfigName;
	private String winCaCertTemplate;
	private Long regAuthPinLetterId;
	private Long pinLetterOrgId;
	private Integer givenNameUsage;
	private String givenName;
	private String surnameUsage;
	private String surname;
	private String titleUsage;
	private String countryNameUsage;
	private String countryName;
	private String stateOrProvinceUsage;
	private String stateOrProvince;
	private String localityNameUsage;
	private String localityName;
	private String streetAddressUsage;
	private String postalCodeUsage;
	private String organizationNameUsage;
	private String organizationName;
	private String organizationalUnitUsage;
	private String organizationalUnit;
	private String emailAddressUsage;
	private String emailAddress;
	private String userPrincipalNameUsage;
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

	public Long getCertServiceMgrId() {
		return certServiceMgrId;
	}

	public void setCertServiceMgrId(Long certServiceMgrId) {
		this.certServiceMgrId = certServiceMgrId;
	}

	public Long getRsaKeyLength() {
		return rsaKeyLength;
	}

	public void setRsaKeyLength(Long rsaKeyLength) {
		this.rsaKeyLength = rsaKeyLength;
	}

	public Boolean getEccCurveOid() {
		return eccCurveOid;
	}

	public void setEccCurveOid(Boolean eccCurveOid) {
		this.eccCurveOid = eccCurveOid;
	}

	public Boolean getRandomPassword() {
		return randomPassword;
	}

	public void setRandomPassword(Boolean randomPassword) {
		this.randomPassword = randomPassword;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Boolean getSmartcardAllowed() {
		return smartcardAllowed;
	}

	public void setSmartcardAllowed(Boolean smartcardAllowed) {
		this.smartcardAllowed = smartcardAllowed;
	}

	public Boolean getSoftkeyAllowed() {
		return softkeyAllowed;
	}

	public void setSoftkeyAllowed(Boolean softkeyAllowed) {
		this.softkeyAllowed = softkeyAllowed;
	}

	public String getKeyLocation() {
		return keyLocation;
	}

	public void setKeyLocation(String keyLocation) {
		this.keyLocation = keyLocation;
	}

	public Integer getCsrMode() {
		return csrMode;
	}

	public void setCsrMode(Integer csrMode) {
		this.csrMode = csrMode;
	}

	public Boolean getSendDownloadLink() {
		return sendDownloadLink;
	}

	public void setSendDownloadLink(Boolean sendDownloadLink) {
		this.sendDownloadLink = sendDownloadLink;
	}

	public Integer getSignMode() {
		return signMode;
	}

	public void setSignMode(Integer signMode) {
		this.signMode = signMode;
	}

	public String getPinLetterTemplate() {
		return pinLetterTemplate;
	}

	public void setPinLetterTemplate(String pinLetterTemplate) {
		this.pinLetterTemplate = pinLetterTemplate;
	}

	public String getPinLetterLanguage() {
		return pinLetterLanguage;
	}

	public void setPinLetterLanguage(String pinLetterLanguage) {
		this.pinLetterLanguage = pinLetterLanguage;
	}

	public Boolean getDeletePrivKeyOnDownload() {
		return deletePrivKeyOnDownload;
	}

	public void setDeletePrivKeyOnDownload(Boolean deletePrivKeyOnDownload) {
		this.deletePrivKeyOnDownload = deletePrivKeyOnDownload;
	}

	public Boolean getPrivKeyDownloadAllowed() {
		return privKeyDownloadAllowed;
	}

	public void setPrivKeyDownloadAllowed(Boolean privKeyDownloadAllowed) {
		this.privKeyDownloadAllowed = privKeyDownloadAllowed;
	}

	public String getWindowsCaName() {
		return windowsCaName;
	}

	public void setWindowsCaName(String windowsCaName) {
		this.windowsCaName = windowsCaName;
	}

	public String getCommonName() {
		return commonName;
	}

	public void setCommonName(String commonName) {
		this.commonName = commonName;
	}

	public Integer getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(Integer serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getDnQualifier() {
		return dnQualifier;
	}

	public void setDnQualifier(String dnQualifier) {
		this.dnQualifier = dnQualifier;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public Integer getState() {
		return state;
	}

	public void setState(Integer state) {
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

	public String getPostalCode() {
		return postalCode;
	}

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

	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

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

	public Long getConfigById() {
		return configById;
	}

	public void setConfigById(Long configById) {
		this.configById = configById;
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

	public Long getIdentityTypeId() {
		return identityTypeId;
	}

	public void setIdentityTypeId(Long identityTypeId) {
		this.identityTypeId = identityTypeId;
	}

	public String getNullAttributes() {
		return nullAttributes;
	}

	public void setNullAttributes(String nullAttributes) {
		this.nullAttributes = nullAttributes;
	}

	public Boolean getReadOnly() {
		return readOnly;
	}

	public void setReadOnly(Boolean readOnly) {
		this.readOnly = readOnly;
	}

	public String getTenantVisibility() {
		return tenantVisibility;
	}

	public void setTenantVisibility(String tenantVisibility) {
		this.tenantVisibility = tenantVisibility;
	}

	public Long getRsaKeyBits() {
		return rsaKeyBits;
	}

	public void setRsaKeyBits(Long rsaKeyBits) {
		this.rsaKeyBits = rsaKeyBits;
	}

	public Long getRsaKeyBitsA() {
		return rsaKeyBitsA;
	}

	public void setRsaKeyBitsA(Long rsaKeyBitsA) {
		this.rsaKeyBitsA = rsaKeyBitsA;
	}

	public String getCsrUploadSel() {
		return csrUploadSel;
	}

	public void setCsrUploadSel(String csrUploadSel) {
		this.csrUploadSel = csrUploadSel;
	}

	public String getCustomer() {
		return customer;
	}

	public void setCustomer(String customer) {
		this.customer = customer;
	}

	public Integer getValidDays() {
		return validDays;
	}

	public void setValidDays(Integer validDays) {
		this.validDays = validDays;
	}

	public String getGenRandomPwd() {
		return genRandomPwd;
	}

	public void setGenRandomPwd(String genRandomPwd) {
		this.genRandomPwd = genRandomPwd;
	}

	public Long getPasswordSendModeId() {
		return passwordSendModeId;
	}

	public void setPasswordSendModeId(Long passwordSendModeId) {
		this.passwordSendModeId = passwordSendModeId;
	}

	public Boolean getAllowPrivKeyDownld() {
		return allowPrivKeyDownld;
	}

	public void setAllowPrivKeyDownld(Boolean allowPrivKeyDownld) {
		this.allowPrivKeyDownld = allowPrivKeyDownld;
	}

	public String getDelPrivKeyOnDownld() {
		return delPrivKeyOnDownld;
	}

	public void setDelPrivKeyOnDownld(String delPrivKeyOnDownld) {
		this.delPrivKeyOnDownld = delPrivKeyOnDownld;
	}

	public Boolean getSendPrKeyDwnldLink() {
		return sendPrKeyDwnldLink;
	}

	public void setSendPrKeyDwnldLink(Boolean sendPrKeyDwnldLink) {
		this.sendPrKeyDwnldLink = sendPrKeyDwnldLink;
	}

	public String getSubjFromUsername() {
		return subjFromUsername;
	}

	public void setSubjFromUsername(String subjFromUsername) {
		this.subjFromUsername = subjFromUsername;
	}

	public Boolean getAllowForSoftkeys() {
		return allowForSoftkeys;
	}

	public void setAllowForSoftkeys(Boolean allowForSoftkeys) {
		this.allowForSoftkeys = allowForSoftkeys;
	}

	public Boolean getAllowForSmartcards() {
		return allowForSmartcards;
	}

	public void setAllowForSmartcards(Boolean allowForSmartcards) {
		this.allowForSmartcards = allowForSmartcards;
	}

	public String getAutoRenew() {
		return autoRenew;
	}

	public void setAutoRenew(String autoRenew) {
		this.autoRenew = autoRenew;
	}

	public String getRevokeAtRenewal() {
		return revokeAtRenewal;
	}

	public void setRevokeAtRenewal(String revokeAtRenewal) {
		this.revokeAtRenewal = revokeAtRenewal;
	}

	public String getLockUserIfCrtInval() {
		return lockUserIfCrtInval;
	}

	public void setLockUserIfCrtInval(String lockUserIfCrtInval) {
		this.lockUserIfCrtInval = lockUserIfCrtInval;
	}

	public String getValidNotBeforeEdit() {
		return validNotBeforeEdit;
	}

	public void setValidNotBeforeEdit(String validNotBeforeEdit) {
		this.validNotBeforeEdit = validNotBeforeEdit;
	}

	public String getSubmitterEmailMand() {
		return submitterEmailMand;
	}

	public void setSubmitterEmailMand(String submitterEmailMand) {
		this.submitterEmailMand = submitterEmailMand;
	}

	public String getProcedureNameMand() {
		return procedureNameMand;
	}

	public void setProcedureNameMand(String procedureNameMand) {
		this.procedureNameMand = procedureNameMand;
	}

	public String getConfirmIdentified() {
		return confirmIdentified;
	}

	public void setConfirmIdentified(String confirmIdentified) {
		this.confirmIdentified = confirmIdentified;
	}

	public String getCommonNameVal() {
		return commonNameVal;
	}

	public void setCommonNameVal(String commonNameVal) {
		this.commonNameVal = commonNameVal;
	}

	public String getCommonNameSel() {
		return commonNameSel;
	}

	public void setCommonNameSel(String commonNameSel) {
		this.commonNameSel = commonNameSel;
	}

	public String getGivenNameVal() {
		return givenNameVal;
	}

	public void setGivenNameVal(String givenNameVal) {
		this.givenNameVal = givenNameVal;
	}

	public String getGivenNameSel() {
		return givenNameSel;
	}

	public void setGivenNameSel(String givenNameSel) {
		this.givenNameSel = givenNameSel;
	}

	public String getSurNameVal() {
		return surNameVal;
	}

	public void setSurNameVal(String surNameVal) {
		this.surNameVal = surNameVal;
	}

	public String getSurNameSel() {
		return surNameSel;
	}

	public void setSurNameSel(String surNameSel) {
		this.surNameSel = surNameSel;
	}

	public String getSerialNumberSel() {
		return serialNumberSel;
	}

	public void setSerialNumberSel(String serialNumberSel) {
		this.serialNumberSel = serialNumberSel;
	}

	public String getTitleVal() {
		return titleVal;
	}

	public void setTitleVal(String titleVal) {
		this.titleVal = titleVal;
	}

	public String getTitleSel() {
		return titleSel;
	}

	public void setTitleSel(String titleSel) {
		this.titleSel = titleSel;
	}

	public String getCountryNameVal() {
		return countryNameVal;
	}

	public void setCountryNameVal(String countryNameVal) {
		this.countryNameVal = countryNameVal;
	}

	public String getCountryNameSel() {
		return countryNameSel;
	}

	public void setCountryNameSel(String countryNameSel) {
		this.countryNameSel = countryNameSel;
	}

	public String getStateOrProvinceVal() {
		return stateOrProvinceVal;
	}

	public void setStateOrProvinceVal(String stateOrProvinceVal) {
		this.stateOrProvinceVal = stateOrProvinceVal;
	}

	public String getStateOrProvinceSel() {
		return stateOrProvinceSel;
	}

	public void setStateOrProvinceSel(String stateOrProvinceSel) {
		this.stateOrProvinceSel = stateOrProvinceSel;
	}

	public String getLocalityNameVal() {
		return localityNameVal;
	}

	public void setLocalityNameVal(String localityNameVal) {
		this.localityNameVal = localityNameVal;
	}

	public String getLocalitySel() {
		return localitySel;
	}

	public void setLocalitySel(String localitySel) {
		this.localitySel = localitySel;
	}

	public String getStreetAddress() {
		return streetAddress;
	}

	public void setStreetAddress(String streetAddress) {
		this.streetAddress = streetAddress;
	}

	public String getStreetAddressSel() {
		return streetAddressSel;
	}

	public void setStreetAddressSel(String streetAddressSel) {
		this.streetAddressSel = streetAddressSel;
	}

	public String getPostalCodeVal() {
		return postalCodeVal;
	}

	public void setPostalCodeVal(String postalCodeVal) {
		this.postalCodeVal = postalCodeVal;
	}

	public String getPostalCodeSel() {
		return postalCodeSel;
	}

	public void setPostalCodeSel(String postalCodeSel) {
		this.postalCodeSel = postalCodeSel;
	}

	public String getOrgNameVal() {
		return orgNameVal;
	}

	public void setOrgNameVal(String orgNameVal) {
		this.orgNameVal = orgNameVal;
	}

	public String getOrgNameSel() {
		return orgNameSel;
	}

	public void setOrgNameSel(String orgNameSel) {
		this.orgNameSel = orgNameSel;
	}

	public String getOrgUnitNameVal() {
		return orgUnitNameVal;
	}

	public void setOrgUnitNameVal(String orgUnitNameVal) {
		this.orgUnitNameVal = orgUnitNameVal;
	}

	public String getOrgUnitNameSel() {
		return orgUnitNameSel;
	}

	public void setOrgUnitNameSel(String orgUnitNameSel) {
		this.orgUnitNameSel = orgUnitNameSel;
	}

	public String getSanRfc822NameVal() {
		return sanRfc822NameVal;
	}

	public void setSanRfc822NameVal(String sanRfc822NameVal) {
		this.sanRfc822NameVal = sanRfc822NameVal;
	}

	public String getSanRfc822NameSel() {
		return sanRfc822NameSel;
	}

	public void setSanRfc822NameSel(String sanRfc822NameSel) {
		this.sanRfc822NameSel = sanRfc822NameSel;
	}

	public Integer getSanDnsNamesMax() {
		return sanDnsNamesMax;
	}

	public void setSanDnsNamesMax(Integer sanDnsNamesMax) {
		this.sanDnsNamesMax = sanDnsNamesMax;
	}

	public String getWildcardDnsDomOk() {
		return wildcardDnsDomOk;
	}

	public void setWildcardDnsDomOk(String wildcardDnsDomOk) {
		this.wildcardDnsDomOk = wildcardDnsDomOk;
	}

	public String getWildcardDnsDomOkA() {
		return wildcardDnsDomOkA;
	}

	public void setWildcardDnsDomOkA(String wildcardDnsDomOkA) {
		this.wildcardDnsDomOkA = wildcardDnsDomOkA;
	}

	public String getIpAddrOk() {
		return ipAddrOk;
	}

	public void setIpAddrOk(String ipAddrOk) {
		this.ipAddrOk = ipAddrOk;
	}

	public String getIpAddrOkA() {
		return ipAddrOkA;
	}

	public void setIpAddrOkA(String ipAddrOkA) {
		this.ipAddrOkA = ipAddrOkA;
	}

	public String getSubjCnMustBeSanToo() {
		return subjCnMustBeSanToo;
	}

	public void setSubjCnMustBeSanToo(String subjCnMustBeSanToo) {
		this.subjCnMustBeSanToo = subjCnMustBeSanToo;
	}

	public String getUsrPrincipleNameVal() {
		return usrPrincipleNameVal;
	}

	public void setUsrPrincipleNameVal(String usrPrincipleNameVal) {
		this.usrPrincipleNameVal = usrPrincipleNameVal;
	}

	public String getUsrPrincipleNameSel() {
		return usrPrincipleNameSel;
	}

	public void setUsrPrincipleNameSel(String usrPrincipleNameSel) {
		this.usrPrincipleNameSel = usrPrincipleNameSel;
	}

	public String getRestrictionVal() {
		return restrictionVal;
	}

	public void setRestrictionVal(String restrictionVal) {
		this.restrictionVal = restrictionVal;
	}

	public String getRestrictionSel() {
		return restrictionSel;
	}

	public void setRestrictionSel(String restrictionSel) {
		this.restrictionSel = restrictionSel;
	}

	public String getOcspUrlVal() {
		return ocspUrlVal;
	}

	public void setOcspUrlVal(String ocspUrlVal) {
		this.ocspUrlVal = ocspUrlVal;
	}

	public String getOcspUrlSel() {
		return ocspUrlSel;
	}

	public void setOcspUrlSel(String ocspUrlSel) {
		this.ocspUrlSel = ocspUrlSel;
	}

	public String getOcspNoCheck() {
		return ocspNoCheck;
	}

	public void setOcspNoCheck(String ocspNoCheck) {
		this.ocspNoCheck = ocspNoCheck;
	}

	public String getCrlDistPointVal() {
		return crlDistPointVal;
	}

	public void setCrlDistPointVal(String crlDistPointVal) {
		this.crlDistPointVal = crlDistPointVal;
	}

	public String getCrlDistPointSel() {
		return crlDistPointSel;
	}

	public void setCrlDistPointSel(String crlDistPointSel) {
		this.crlDistPointSel = crlDistPointSel;
	}

	public String getBasicConstraintsCa() {
		return basicConstraintsCa;
	}

	public void setBasicConstraintsCa(String basicConstraintsCa) {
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

	public Long getSignModeId() {
		return signModeId;
	}

	public void setSignModeId(Long signModeId) {
		this.signModeId = signModeId;
	}

	public String getWinCaConfigName() {
		return winCaConfigName;
	}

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

	public Integer getGivenNameUsage() {
		return givenNameUsage;
	}

	public void setGivenNameUsage(Integer givenNameUsage) {
		this.givenNameUsage = givenNameUsage;
	}

	public String getGivenName() {
		return givenName;
	}

	public void setGivenName(String givenName) {
		this.givenName = givenName;
	}

	public String getSurnameUsage() {
		return surnameUsage;
	}

	public void setSurnameUsage(String surnameUsage) {
		this.surnameUsage = surnameUsage;
	}

	public String getSurname() {
		return surname;
	}

	public void setSurname(String surname) {
		this.surname = surname;
	}

	public String getTitleUsage() {
		return titleUsage;
	}

	public void setTitleUsage(String titleUsage) {
		this.titleUsage = titleUsage;
	}

	public String getCountryNameUsage() {
		return countryNameUsage;
	}

	public void setCountryNameUsage(String countryNameUsage) {
		this.countryNameUsage = countryNameUsage;
	}

	public String getCountryName() {
		return countryName;
	}

	public void setCountryName(String countryName) {
		this.countryName = countryName;
	}

	public String getStateOrProvinceUsage() {
		return stateOrProvinceUsage;
	}

	public void setStateOrProvinceUsage(String stateOrProvinceUsage) {
		this.stateOrProvinceUsage = stateOrProvinceUsage;
	}

	public String getStateOrProvince() {
		return stateOrProvince;
	}

	public void setStateOrProvince(String stateOrProvince) {
		this.stateOrProvince = stateOrProvince;
	}

	public String getLocalityNameUsage() {
		return localityNameUsage;
	}

	public void setLocalityNameUsage(String localityNameUsage) {
		this.localityNameUsage = localityNameUsage;
	}

	public String getLocalityName() {
		return localityName;
	}

	public void setLocalityName(String localityName) {
		this.localityName = localityName;
	}

	public String getStreetAddressUsage() {
		return streetAddressUsage;
	}

	public void setStreetAddressUsage(String streetAddressUsage) {
		this.streetAddressUsage = streetAddressUsage;
	}

	public String getPostalCodeUsage() {
		return postalCodeUsage;
	}

	public void setPostalCodeUsage(String postalCodeUsage) {
		this.postalCodeUsage = postalCodeUsage;
	}

	public String getOrganizationNameUsage() {
		return organizationNameUsage;
	}

	public void setOrganizationNameUsage(String organizationNameUsage) {
		this.organizationNameUsage = organizationNameUsage;
	}

	public String getOrganizationName() {
		return organizationName;
	}

	public void setOrganizationName(String organizationName) {
		this.organizationName = organizationName;
	}

	public String getOrganizationalUnitUsage() {
		return organizationalUnitUsage;
	}

	public void setOrganizationalUnitUsage(String organizationalUnitUsage) {
		this.organizationalUnitUsage = organizationalUnitUsage;
	}

	public String getOrganizationalUnit() {
		return organizationalUnit;
	}

	public void setOrganizationalUnit(String organizationalUnit) {
		this.organizationalUnit = organizationalUnit;
	}

	public String getEmailAddressUsage() {
		return emailAddressUsage;
	}

	public void setEmailAddressUsage(String emailAddressUsage) {
		this.emailAddressUsage = emailAddressUsage;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getUserPrincipalNameUsage() {
		return userPrincipalNameUsage;
	}

	public void setUserPrincipalNameUsage(String userPrincipalNameUsage) {
		this.userPrincipalNameUsage = userPrincipalNameUsage;
	}

	public String getUserPrincipalName() {
		return userPrincipalName;
	}

	public void setUserPrincipalName(String userPrincipalName) {
		this.userPrincipalName = userPrincipalName;
	}
}
