package welroren.user.bo;

import java.util.Date;

import welroren.secsignerext.Entity;

/**
 * Stored id profile conf (table IdProfileConf).
 */
public class IdProfileConf extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "emailAddressFEx", "lastNameFEx", "firstNameFEx", "companyNameFEx", "departmentFEx", "languageFEx", "mobilPhoneNrFEx", "cityFEx", "countryFEx", "zipCodeFEx", "stateFEx", "address1FEx", "upnFEx", "positionFEx", "configByOrg", "defaultConfig", "orgId", "dateChanged", "modifiedBy", "allFieldsToDefaults", "titleVisibEdit", "titleVisibDefault", "nobiliTitVisibEdit", "nobiliTitVisibDef", "languageVisibEdit", "languageVisibDef", "firstNameVisibEdit", "firstNameVisibDef", "middleNameVisiEdit", "middleNameVisiDef", "lastNameVisibEdit", "lastNameVisibDef", "birthDateVisibEdit", "birthDateVisibDef", "birthPlaceVisiEdit", "birthPlaceVisiDef", "birthCntryVisiEdit", "birthCntryVisiDef", "emailAddrVisibEdit", "emailAddrVisibDef", "mbilPhnNrVisiEdit", "mbilPhnNrVisiDef", "landlineNrVisiEdit", "landlineNrVisiDef", "positionVisibEdit", "positionVisibDef", "departmentVisiEdit", "departmentVisiDef", "companyNamVisiEdit", "companyNamVisiDef", "salutationVisiEdit", "salutVisibDefault", "mailSalutVisibEdit", "mailSalutVisiDef", "address1VisibEdit", "address1VisibDef", "address2VisibEdit", "address2VisibDef", "coVisibilityEdit", "coVisibDefault", "attrAddt1VisiEdit", "attrAddt1VisiDef", "attrAddt2VisiEdit", "attrAddt2VisiDef", "cityVisibilityEdit", "cityVisibDefault", "zipCodeVisibEdit", "zipCodeVisibDefaul", "stateVisibEdit", "stateVisibDefault", "countryVisibEdit", "countryVisibDefaul", "upnVisibilityEdit", "upnVisibDefault", "adGuidVisibEdit", "adGuidVisibDefault", "adSidVisibEdit", "adSidVisibDefault", "showProfileData", "showPersonData", "showDevices", "showHistory", "showRestoration", "showPassword", "showTOTPInDetails", "showFidoInDetails", "showSmartcard", "showSigImages", "showTSPQuota", "showExtPersonData", "showExtendedData", "showRemSigAccnts", "showUserGroups", "showUserStatusBar", "showUserStatus", "showCertificates", "showDltGracePerio", "indexMap", "hideElemsForAdmin", "showUserContgnt", "titleEdit", "nobilityTitlEdit", "languageEdit", "firstNameEdit", "middleNameEdit", "lastNameEdit", "birthDateEdit", "birthPlaceEdit", "birthCountryEdit", "emailAddressEdit", "mobilPhoneNrEdit", "landlineNrEdit", "positionEdit", "departmentEdit", "upnEdit", "adGuidEdit", "adSidEdit", "companyNameEdit", "salutationEdit", "mailSalutEdit", "address1Edit", "address2Edit", "coEdit", "attrAddition1Edit", "attrAddition2Edit", "cityEdit", "zipCodeEdit", "stateEdit", "countryEdit", "prfVisibilityEdit", "prfVisibilityDef", "identVisibEdit", "identVisibDefault", "nationltyVisibEdit", "nationalityVisiDef" };

	private String emailAddressFEx;
	private String lastNameFEx;
	private String firstNameFEx;
	private String companyNameFEx;
	private String departmentFEx;
	private String languageFEx;
	private String mobilPhoneNrFEx;
	private String cityFEx;
	private String countryFEx;
	private String zipCodeFEx;
	private String stateFEx;
	private String address1FEx;
	private String upnFEx;
	private String positionFEx;
	private String configByOrg;
	private String defaultConfig;
	private Long orgId;
	private Long modifiedBy;
	private String allFieldsToDefaults;
	private Boolean titleVisibEdit;
	private Long titleVisibDefault;
	private Boolean nobiliTitVisibEdit;
	private Long nobiliTitVisibDef;
	private Boolean languageVisibEdit;
	private Long languageVisibDef;
	private Boolean firstNameVisibEdit;
	private Long firstNameVisibDef;
	private String middleNameVisiEdit;
	private Long middleNameVisiDef;
	private String lastNameVisibEdit;
	private Long lastNameVisibDef;
	private Date birthDateVisibEdit;
	private Long birthDateVisibDef;
	private String birthPlaceVisiEdit;
	private Long birthPlaceVisiDef;
	private Boolean birthCntryVisiEdit;
	private Long birthCntryVisiDef;
	private Boolean emailAddrVisibEdit;
	private Long emailAddrVisibDef;
	private String mbilPhnNrVisiEdit;
	private Long mbilPhnNrVisiDef;
	private String landlineNrVisiEdit;
	private Long landlineNrVisiDef;
	private String positionVisibEdit;
	private Long positionVisibDef;
	private String departmentVisiEdit;
	private Long departmentVisiDef;
	private Boolean companyNamVisiEdit;
	private Long companyNamVisiDef;
	private String salutationVisiEdit;
	private Long salutVisibDefault;
	private String mailSalutVisibEdit;
	private Long mailSalutVisiDef;
	private String address1VisibEdit;
	private Long address1VisibDef;
	private String address2VisibEdit;
	private Long address2VisibDef;
	private String coVisibilityEdit;
	private Long coVisibDefault;
	private Boolean attrAddt1VisiEdit;
	private Long attrAddt1VisiDef;
	private Boolean attrAddt2VisiEdit;
	private Long attrAddt2VisiDef;
	private String cityVisibilityEdit;
	private Long cityVisibDefault;
	private String zipCodeVisibEdit;
	private Long zipCodeVisibDefaul;
	private String stateVisibEdit;
	private Long stateVisibDefault;
	private String countryVisibEdit;
	private Long countryVisibDefaul;
	private String upnVisibilityEdit;
	private Long upnVisibDefault;
	private Boolean adGuidVisibEdit;
	private Long adGuidVisibDefault;
	private Boolean adSidVisibEdit;
	private Long adSidVisibDefault;
	private Boolean showProfileData;
	private Boolean showPersonData;
	private Boolean showDevices;
	private Boolean showHistory;
	private Boolean showRestoration;
	private Boolean showPassword;
	private Boolean showTOTPInDetails;
	private Boolean showFidoInDetails;
	private Boolean showSmartcard;
	private Boolean showSigImages;
	private Boolean showTSPQuota;
	private Boolean showExtPersonData;
	private Boolean showExtendedData;
	private Boolean showRemSigAccnts;
	private Boolean showUserGroups;
	private Boolean showUserStatusBar;
	private Boolean showUserStatus;
	private Boolean showCertificates;
	private Boolean showDltGracePerio;
	private String indexMap;
	private Boolean hideElemsForAdmin;
	private Boolean showUserContgnt;
	private Boolean titleEdit;
	private Boolean nobilityTitlEdit;
	private Boolean languageEdit;
	private Boolean firstNameEdit;
	private Boolean middleNameEdit;
	private Boolean lastNameEdit;
	private Boolean birthDateEdit;
	private Boolean birthPlaceEdit;
	private Boolean birthCountryEdit;
	private Boolean emailAddressEdit;
	private Boolean mobilPhoneNrEdit;
	private Boolean landlineNrEdit;
	private Boolean positionEdit;
	private Boolean departmentEdit;
	private Boolean upnEdit;
	private Boolean adGuidEdit;
	private Boolean adSidEdit;
	private Boolean companyNameEdit;
	private Boolean salutationEdit;
	private Boolean mailSalutEdit;
	private Boolean address1Edit;
	private Boolean address2Edit;
	private Boolean coEdit;
	private Boolean attrAddition1Edit;
	private Boolean attrAddition2Edit;
	private Boolean cityEdit;
	private Boolean zipCodeEdit;
	private Boolean stateEdit;
	private Boolean countryEdit;
	private Boolean prfVisibilityEdit;
	private Long prfVisibilityDef;
	private Boolean identVisibEdit;
	private Long identVisibDefault;
	private Boolean nationltyVisibEdit;
	private Long nationalityVisiDef;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public String getEmailAddressFEx() {
		return emailAddressFEx;
	}

	public void setEmailAddressFEx(String emailAddressFEx) {
		this.emailAddressFEx = emailAddressFEx;
	}

	public String getLastNameFEx() {
		return lastNameFEx;
	}

	public void setLastNameFEx(String lastNameFEx) {
		this.lastNameFEx = lastNameFEx;
	}

	public String getFirstNameFEx() {
		return firstNameFEx;
	}

	public void setFirstNameFEx(String firstNameFEx) {
		this.firstNameFEx = firstNameFEx;
	}

	public String getCompanyNameFEx() {
		return companyNameFEx;
	}

	public void setCompanyNameFEx(String companyNameFEx) {
		this.companyNameFEx = companyNameFEx;
	}

	public String getDepartmentFEx() {
		return departmentFEx;
	}

	public void setDepartmentFEx(String departmentFEx) {
		this.departmentFEx = departmentFEx;
	}

	public String getLanguageFEx() {
		return languageFEx;
	}

	public void setLanguageFEx(String languageFEx) {
		this.languageFEx = languageFEx;
	}

	public String getMobilPhoneNrFEx() {
		return mobilPhoneNrFEx;
	}

	public void setMobilPhoneNrFEx(String mobilPhoneNrFEx) {
		this.mobilPhoneNrFEx = mobilPhoneNrFEx;
	}

	public String getCityFEx() {
		return cityFEx;
	}

	public void setCityFEx(String cityFEx) {
		this.cityFEx = cityFEx;
	}

	public String getCountryFEx() {
		return countryFEx;
	}

	public void setCountryFEx(String countryFEx) {
		this.countryFEx = countryFEx;
	}

	public String getZipCodeFEx() {
		return zipCodeFEx;
	}

	public void setZipCodeFEx(String zipCodeFEx) {
		this.zipCodeFEx = zipCodeFEx;
	}

	public String getStateFEx() {
		return stateFEx;
	}

	public void setStateFEx(String stateFEx) {
		this.stateFEx = stateFEx;
	}

	public String getAddress1FEx() {
		return address1FEx;
	}

	public void setAddress1FEx(String address1FEx) {
		this.address1FEx = address1FEx;
	}

	public String getUpnFEx() {
		return upnFEx;
	}

	public void setUpnFEx(String upnFEx) {
		this.upnFEx = upnFEx;
	}

	public String getPositionFEx() {
		return positionFEx;
	}

	public void setPositionFEx(String positionFEx) {
		this.positionFEx = positionFEx;
	}

	public String getConfigByOrg() {
		return configByOrg;
	}

	public void setConfigByOrg(String configByOrg) {
		this.configByOrg = configByOrg;
	}

	public String getDefaultConfig() {
		return defaultConfig;
	}

	public void setDefaultConfig(String defaultConfig) {
		this.defaultConfig = defaultConfig;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getModifiedBy() {
		return modifiedBy;
	}

	public void setModifiedBy(Long modifiedBy) {
		this.modifiedBy = modifiedBy;
	}

	public String getAllFieldsToDefaults() {
		return allFieldsToDefaults;
	}

	public void setAllFieldsToDefaults(String allFieldsToDefaults) {
		this.allFieldsToDefaults = allFieldsToDefaults;
	}

	public Boolean getTitleVisibEdit() {
		return titleVisibEdit;
	}

	public void setTitleVisibEdit(Boolean titleVisibEdit) {
		this.titleVisibEdit = titleVisibEdit;
	}

	public Long getTitleVisibDefault() {
		return titleVisibDefault;
	}

	public void setTitleVisibDefault(Long titleVisibDefault) {
		this.titleVisibDefault = titleVisibDefault;
	}

	public Boolean getNobiliTitVisibEdit() {
		return nobiliTitVisibEdit;
	}

	public void setNobiliTitVisibEdit(Boolean nobiliTitVisibEdit) {
		this.nobiliTitVisibEdit = nobiliTitVisibEdit;
	}

	public Long getNobiliTitVisibDef() {
		return nobiliTitVisibDef;
	}

	public void setNobiliTitVisibDef(Long nobiliTitVisibDef) {
		this.nobiliTitVisibDef = nobiliTitVisibDef;
	}

	public Boolean getLanguageVisibEdit() {
		return languageVisibEdit;
	}

	public void setLanguageVisibEdit(Boolean languageVisibEdit) {
		this.languageVisibEdit = languageVisibEdit;
	}

	public Long getLanguageVisibDef() {
		return languageVisibDef;
	}

	public void setLanguageVisibDef(Long languageVisibDef) {
		this.languageVisibDef = languageVisibDef;
	}

	public Boolean getFirstNameVisibEdit() {
		return firstNameVisibEdit;
	}

	public void setFirstNameVisibEdit(Boolean firstNameVisibEdit) {
		this.firstNameVisibEdit = firstNameVisibEdit;
	}

	public Long getFirstNameVisibDef() {
		return firstNameVisibDef;
	}

	public void setFirstNameVisibDef(Long firstNameVisibDef) {
		this.firstNameVisibDef = firstNameVisibDef;
	}

	public String getMiddleNameVisiEdit() {
		return middleNameVisiEdit;
	}

	public void setMiddleNameVisiEdit(String middleNameVisiEdit) {
		this.middleNameVisiEdit = middleNameVisiEdit;
	}

	public Long getMiddleNameVisiDef() {
		return middleNameVisiDef;
	}

	public void setMiddleNameVisiDef(Long middleNameVisiDef) {
		this.middleNameVisiDef = middleNameVisiDef;
	}

	public String getLastNameVisibEdit() {
		return lastNameVisibEdit;
	}

	public void setLastNameVisibEdit(String lastNameVisibEdit) {
		this.lastNameVisibEdit = lastNameVisibEdit;
	}

	public Long getLastNameVisibDef() {
		return lastNameVisibDef;
	}

	public void setLastNameVisibDef(Long lastNameVisibDef) {
		this.lastNameVisibDef = lastNameVisibDef;
	}

	public Date getBirthDateVisibEdit() {
		return birthDateVisibEdit;
	}

	public void setBirthDateVisibEdit(Date birthDateVisibEdit) {
		this.birthDateVisibEdit = birthDateVisibEdit;
	}

	public Long getBirthDateVisibDef() {
		return birthDateVisibDef;
	}

	public void setBirthDateVisibDef(Long birthDateVisibDef) {
		this.birthDateVisibDef = birthDateVisibDef;
	}

	public String getBirthPlaceVisiEdit() {
		return birthPlaceVisiEdit;
	}

	public void setBirthPlaceVisiEdit(String birthPlaceVisiEdit) {
		this.birthPlaceVisiEdit = birthPlaceVisiEdit;
	}

	public Long getBirthPlaceVisiDef() {
		return birthPlaceVisiDef;
	}

	public void setBirthPlaceVisiDef(Long birthPlaceVisiDef) {
		this.birthPlaceVisiDef = birthPlaceVisiDef;
	}

	public Boolean getBirthCntryVisiEdit() {
		return birthCntryVisiEdit;
	}

	public void setBirthCntryVisiEdit(Boolean birthCntryVisiEdit) {
		this.birthCntryVisiEdit = birthCntryVisiEdit;
	}

	public Long getBirthCntryVisiDef() {
		return birthCntryVisiDef;
	}

	public void setBirthCntryVisiDef(Long birthCntryVisiDef) {
		this.birthCntryVisiDef = birthCntryVisiDef;
	}

	public Boolean getEmailAddrVisibEdit() {
		return emailAddrVisibEdit;
	}

	public void setEmailAddrVisibEdit(Boolean emailAddrVisibEdit) {
		this.emailAddrVisibEdit = emailAddrVisibEdit;
	}

	public Long getEmailAddrVisibDef() {
		return emailAddrVisibDef;
	}

	public void setEmailAddrVisibDef(Long emailAddrVisibDef) {
		this.emailAddrVisibDef = emailAddrVisibDef;
	}

	public String getMbilPhnNrVisiEdit() {
		return mbilPhnNrVisiEdit;
	}

	public void setMbilPhnNrVisiEdit(String mbilPhnNrVisiEdit) {
		this.mbilPhnNrVisiEdit = mbilPhnNrVisiEdit;
	}

	public Long getMbilPhnNrVisiDef() {
		return mbilPhnNrVisiDef;
	}

	public void setMbilPhnNrVisiDef(Long mbilPhnNrVisiDef) {
		this.mbilPhnNrVisiDef = mbilPhnNrVisiDef;
	}

	public String getLandlineNrVisiEdit() {
		return landlineNrVisiEdit;
	}

	public void setLandlineNrVisiEdit(String landlineNrVisiEdit) {
		this.landlineNrVisiEdit = landlineNrVisiEdit;
	}

	public Long getLandlineNrVisiDef() {
		return landlineNrVisiDef;
	}

	public void setLandlineNrVisiDef(Long landlineNrVisiDef) {
		this.landlineNrVisiDef = landlineNrVisiDef;
	}

	public String getPositionVisibEdit() {
		return positionVisibEdit;
	}

	public void setPositionVisibEdit(String positionVisibEdit) {
		this.positionVisibEdit = positionVisibEdit;
	}

	public Long getPositionVisibDef() {
		return positionVisibDef;
	}

	public void setPositionVisibDef(Long positionVisibDef) {
		this.positionVisibDef = positionVisibDef;
	}

	public String getDepartmentVisiEdit() {
		return departmentVisiEdit;
	}

	public void setDepartmentVisiEdit(String departmentVisiEdit) {
		this.departmentVisiEdit = departmentVisiEdit;
	}

	public Long getDepartmentVisiDef() {
		return departmentVisiDef;
	}

	public void setDepartmentVisiDef(Long departmentVisiDef) {
		this.departmentVisiDef = departmentVisiDef;
	}

	public Boolean getCompanyNamVisiEdit() {
		return companyNamVisiEdit;
	}

	public void setCompanyNamVisiEdit(Boolean companyNamVisiEdit) {
		this.companyNamVisiEdit = companyNamVisiEdit;
	}

	public Long getCompanyNamVisiDef() {
		return companyNamVisiDef;
	}

	public void setCompanyNamVisiDef(Long companyNamVisiDef) {
		this.companyNamVisiDef = companyNamVisiDef;
	}

	public String getSalutationVisiEdit() {
		return salutationVisiEdit;
	}

	public void setSalutationVisiEdit(String salutationVisiEdit) {
		this.salutationVisiEdit = salutationVisiEdit;
	}

	public Long getSalutVisibDefault() {
		return salutVisibDefault;
	}

	public void setSalutVisibDefault(Long salutVisibDefault) {
		this.salutVisibDefault = salutVisibDefault;
	}

	public String getMailSalutVisibEdit() {
		return mailSalutVisibEdit;
	}

	public void setMailSalutVisibEdit(String mailSalutVisibEdit) {
		this.mailSalutVisibEdit = mailSalutVisibEdit;
	}

	public Long getMailSalutVisiDef() {
		return mailSalutVisiDef;
	}

	public void setMailSalutVisiDef(Long mailSalutVisiDef) {
		this.mailSalutVisiDef = mailSalutVisiDef;
	}

	public String getAddress1VisibEdit() {
		return address1VisibEdit;
	}

	public void setAddress1VisibEdit(String address1VisibEdit) {
		this.address1VisibEdit = address1VisibEdit;
	}

	public Long getAddress1VisibDef() {
		return address1VisibDef;
	}

	public void setAddress1VisibDef(Long address1VisibDef) {
		this.address1VisibDef = address1VisibDef;
	}

	public String getAddress2VisibEdit() {
		return address2VisibEdit;
	}

	public void setAddress2VisibEdit(String address2VisibEdit) {
		this.address2VisibEdit = address2VisibEdit;
	}

	public Long getAddress2VisibDef() {
		return address2VisibDef;
	}

	public void setAddress2VisibDef(Long address2VisibDef) {
		this.address2VisibDef = address2VisibDef;
	}

	public String getCoVisibilityEdit() {
		return coVisibilityEdit;
	}

	public void setCoVisibilityEdit(String coVisibilityEdit) {
		this.coVisibilityEdit = coVisibilityEdit;
	}

	public Long getCoVisibDefault() {
		return coVisibDefault;
	}

	public void setCoVisibDefault(Long coVisibDefault) {
		this.coVisibDefault = coVisibDefault;
	}

	public Boolean getAttrAddt1VisiEdit() {
		return attrAddt1VisiEdit;
	}

	public void setAttrAddt1VisiEdit(Boolean attrAddt1VisiEdit) {
		this.attrAddt1VisiEdit = attrAddt1VisiEdit;
	}

	public Long getAttrAddt1VisiDef() {
		return attrAddt1VisiDef;
	}

	public void setAttrAddt1VisiDef(Long attrAddt1VisiDef) {
		this.attrAddt1VisiDef = attrAddt1VisiDef;
	}

	public Boolean getAttrAddt2VisiEdit() {
		return attrAddt2VisiEdit;
	}

	public void setAttrAddt2VisiEdit(Boolean attrAddt2VisiEdit) {
		this.attrAddt2VisiEdit = attrAddt2VisiEdit;
	}

	public Long getAttrAddt2VisiDef() {
		return attrAddt2VisiDef;
	}

	public void setAttrAddt2VisiDef(Long attrAddt2VisiDef) {
		this.attrAddt2VisiDef = attrAddt2VisiDef;
	}

	public String getCityVisibilityEdit() {
		return cityVisibilityEdit;
	}

	public void setCityVisibilityEdit(String cityVisibilityEdit) {
		this.cityVisibilityEdit = cityVisibilityEdit;
	}

	public Long getCityVisibDefault() {
		return cityVisibDefault;
	}

	public void setCityVisibDefault(Long cityVisibDefault) {
		this.cityVisibDefault = cityVisibDefault;
	}

	public String getZipCodeVisibEdit() {
		return zipCodeVisibEdit;
	}

	public void setZipCodeVisibEdit(String zipCodeVisibEdit) {
		this.zipCodeVisibEdit = zipCodeVisibEdit;
	}

	public Long getZipCodeVisibDefaul() {
		return zipCodeVisibDefaul;
	}

	public void setZipCodeVisibDefaul(Long zipCodeVisibDefaul) {
		this.zipCodeVisibDefaul = zipCodeVisibDefaul;
	}

	public String getStateVisibEdit() {
		return stateVisibEdit;
	}

	public void setStateVisibEdit(String stateVisibEdit) {
		this.stateVisibEdit = stateVisibEdit;
	}

	public Long getStateVisibDefault() {
		return stateVisibDefault;
	}

	public void setStateVisibDefault(Long stateVisibDefault) {
		this.stateVisibDefault = stateVisibDefault;
	}

	public String getCountryVisibEdit() {
		return countryVisibEdit;
	}

	public void setCountryVisibEdit(String countryVisibEdit) {
		this.countryVisibEdit = countryVisibEdit;
	}

	public Long getCountryVisibDefaul() {
		return countryVisibDefaul;
	}

	public void setCountryVisibDefaul(Long countryVisibDefaul) {
		this.countryVisibDefaul = countryVisibDefaul;
	}

	public String getUpnVisibilityEdit() {
		return upnVisibilityEdit;
	}

	public void setUpnVisibilityEdit(String upnVisibilityEdit) {
		this.upnVisibilityEdit = upnVisibilityEdit;
	}

	public Long getUpnVisibDefault() {
		return upnVisibDefault;
	}

	public void setUpnVisibDefault(Long upnVisibDefault) {
		this.upnVisibDefault = upnVisibDefault;
	}

	public Boolean getAdGuidVisibEdit() {
		return adGuidVisibEdit;
	}

	public void setAdGuidVisibEdit(Boolean adGuidVisibEdit) {
		this.adGuidVisibEdit = adGuidVisibEdit;
	}

	public Long getAdGuidVisibDefault() {
		return adGuidVisibDefault;
	}

	public void setAdGuidVisibDefault(Long adGuidVisibDefault) {
		this.adGuidVisibDefault = adGuidVisibDefault;
	}

	public Boolean getAdSidVisibEdit() {
		return adSidVisibEdit;
	}

	public void setAdSidVisibEdit(Boolean adSidVisibEdit) {
		this.adSidVisibEdit = adSidVisibEdit;
	}

	public Long getAdSidVisibDefault() {
		return adSidVisibDefault;
	}

	public void setAdSidVisibDefault(Long adSidVisibDefault) {
		this.adSidVisibDefault = adSidVisibDefault;
	}

	public Boolean getShowProfileData() {
		return showProfileData;
	}

	public void setShowProfileData(Boolean showProfileData) {
		this.showProfileData = showProfileData;
	}

	public Boolean getShowPersonData() {
		return showPersonData;
	}

	public void setShowPersonData(Boolean showPersonData) {
		this.showPersonData = showPersonData;
	}

	public Boolean getShowDevices() {
		return showDevices;
	}

	public void setShowDevices(Boolean showDevices) {
		this.showDevices = showDevices;
	}

	public Boolean getShowHistory() {
		return showHistory;
	}

	public void setShowHistory(Boolean showHistory) {
		this.showHistory = showHistory;
	}

	public Boolean getShowRestoration() {
		return showRestoration;
	}

	public void setShowRestoration(Boolean showRestoration) {
		this.showRestoration = showRestoration;
	}

	public Boolean getShowPassword() {
		return showPassword;
	}

	public void setShowPassword(Boolean showPassword) {
		this.showPassword = showPassword;
	}

	public Boolean getShowTOTPInDetails() {
		return showTOTPInDetails;
	}

	public void setShowTOTPInDetails(Boolean showTOTPInDetails) {
		this.showTOTPInDetails = showTOTPInDetails;
	}

	public Boolean getShowFidoInDetails() {
		return showFidoInDetails;
	}

	public void setShowFidoInDetails(Boolean showFidoInDetails) {
		this.showFidoInDetails = showFidoInDetails;
	}

	public Boolean getShowSmartcard() {
		return showSmartcard;
	}

	public void setShowSmartcard(Boolean showSmartcard) {
		this.showSmartcard = showSmartcard;
	}

	public Boolean getShowSigImages() {
		return showSigImages;
	}

	public void setShowSigImages(Boolean showSigImages) {
		this.showSigImages = showSigImages;
	}

	public Boolean getShowTSPQuota() {
		return showTSPQuota;
	}

	public void setShowTSPQuota(Boolean showTSPQuota) {
		this.showTSPQuota = showTSPQuota;
	}

	public Boolean getShowExtPersonData() {
		return showExtPersonData;
	}

	public void setShowExtPersonData(Boolean showExtPersonData) {
		this.showExtPersonData = showExtPersonData;
	}

	public Boolean getShowExtendedData() {
		return showExtendedData;
	}

	public void setShowExtendedData(Boolean showExtendedData) {
		this.showExtendedData = showExtendedData;
	}

	public Boolean getShowRemSigAccnts() {
		return showRemSigAccnts;
	}

	public void setShowRemSigAccnts(Boolean showRemSigAccnts) {
		this.showRemSigAccnts = showRemSigAccnts;
	}

	public Boolean getShowUserGroups() {
		return showUserGroups;
	}

	public void setShowUserGroups(Boolean showUserGroups) {
		this.showUserGroups = showUserGroups;
	}

	public Boolean getShowUserStatusBar() {
		return showUserStatusBar;
	}

	public void setShowUserStatusBar(Boolean showUserStatusBar) {
		this.showUserStatusBar = showUserStatusBar;
	}

	public Boolean getShowUserStatus() {
		return showUserStatus;
	}

	public void setShowUserStatus(Boolean showUserStatus) {
		this.showUserStatus = showUserStatus;
	}

	public Boolean getShowCertificates() {
		return showCertificates;
	}

	public void setShowCertificates(Boolean showCertificates) {
		this.showCertificates = showCertificates;
	}

	public Boolean getShowDltGracePerio() {
		return showDltGracePerio;
	}

	public void setShowDltGracePerio(Boolean showDltGracePerio) {
		this.showDltGracePerio = showDltGracePerio;
	}

	public String getIndexMap() {
		return indexMap;
	}

	public void setIndexMap(String indexMap) {
		this.indexMap = indexMap;
	}

	public Boolean getHideElemsForAdmin() {
		return hideElemsForAdmin;
	}

	public void setHideElemsForAdmin(Boolean hideElemsForAdmin) {
		this.hideElemsForAdmin = hideElemsForAdmin;
	}

	public Boolean getShowUserContgnt() {
		return showUserContgnt;
	}

	public void setShowUserContgnt(Boolean showUserContgnt) {
		this.showUserContgnt = showUserContgnt;
	}

	public Boolean getTitleEdit() {
		return titleEdit;
	}

	public void setTitleEdit(Boolean titleEdit) {
		this.titleEdit = titleEdit;
	}

	public Boolean getNobilityTitlEdit() {
		return nobilityTitlEdit;
	}

	public void setNobilityTitlEdit(Boolean nobilityTitlEdit) {
		this.nobilityTitlEdit = nobilityTitlEdit;
	}

	public Boolean getLanguageEdit() {
		return languageEdit;
	}

	public void setLanguageEdit(Boolean languageEdit) {
		this.languageEdit = languageEdit;
	}

	public Boolean getFirstNameEdit() {
		return firstNameEdit;
	}

	public void setFirstNameEdit(Boolean firstNameEdit) {
		this.firstNameEdit = firstNameEdit;
	}

	public Boolean getMiddleNameEdit() {
		return middleNameEdit;
	}

	public void setMiddleNameEdit(Boolean middleNameEdit) {
		this.middleNameEdit = middleNameEdit;
	}

	public Boolean getLastNameEdit() {
		return lastNameEdit;
	}

	public void setLastNameEdit(Boolean lastNameEdit) {
		this.lastNameEdit = lastNameEdit;
	}

	public Boolean getBirthDateEdit() {
		return birthDateEdit;
	}

	public void setBirthDateEdit(Boolean birthDateEdit) {
		this.birthDateEdit = birthDateEdit;
	}

	public Boolean getBirthPlaceEdit() {
		return birthPlaceEdit;
	}

	public void setBirthPlaceEdit(Boolean birthPlaceEdit) {
		this.birthPlaceEdit = birthPlaceEdit;
	}

	public Boolean getBirthCountryEdit() {
		return birthCountryEdit;
	}

	public void setBirthCountryEdit(Boolean birthCountryEdit) {
		this.birthCountryEdit = birthCountryEdit;
	}

	public Boolean getEmailAddressEdit() {
		return emailAddressEdit;
	}

	public void setEmailAddressEdit(Boolean emailAddressEdit) {
		this.emailAddressEdit = emailAddressEdit;
	}

	public Boolean getMobilPhoneNrEdit() {
		return mobilPhoneNrEdit;
	}

	public void setMobilPhoneNrEdit(Boolean mobilPhoneNrEdit) {
		this.mobilPhoneNrEdit = mobilPhoneNrEdit;
	}

	public Boolean getLandlineNrEdit() {
		return landlineNrEdit;
	}

	public void setLandlineNrEdit(Boolean landlineNrEdit) {
		this.landlineNrEdit = landlineNrEdit;
	}

	public Boolean getPositionEdit() {
		return positionEdit;
	}

	public void setPositionEdit(Boolean positionEdit) {
		this.positionEdit = positionEdit;
	}

	public Boolean getDepartmentEdit() {
		return departmentEdit;
	}

	public void setDepartmentEdit(Boolean departmentEdit) {
		this.departmentEdit = departmentEdit;
	}

	public Boolean getUpnEdit() {
		return upnEdit;
	}

	public void setUpnEdit(Boolean upnEdit) {
		this.upnEdit = upnEdit;
	}

	public Boolean getAdGuidEdit() {
		return adGuidEdit;
	}

	public void setAdGuidEdit(Boolean adGuidEdit) {
		this.adGuidEdit = adGuidEdit;
	}

	public Boolean getAdSidEdit() {
		return adSidEdit;
	}

	public void setAdSidEdit(Boolean adSidEdit) {
		this.adSidEdit = adSidEdit;
	}

	public Boolean getCompanyNameEdit() {
		return companyNameEdit;
	}

	public void setCompanyNameEdit(Boolean companyNameEdit) {
		this.companyNameEdit = companyNameEdit;
	}

	public Boolean getSalutationEdit() {
		return salutationEdit;
	}

	public void setSalutationEdit(Boolean salutationEdit) {
		this.salutationEdit = salutationEdit;
	}

	public Boolean getMailSalutEdit() {
		return mailSalutEdit;
	}

	public void setMailSalutEdit(Boolean mailSalutEdit) {
		this.mailSalutEdit = mailSalutEdit;
	}

	public Boolean getAddress1Edit() {
		return address1Edit;
	}

	public void setAddress1Edit(Boolean address1Edit) {
		this.address1Edit = address1Edit;
	}

	public Boolean getAddress2Edit() {
		return address2Edit;
	}

	public void setAddress2Edit(Boolean address2Edit) {
		this.address2Edit = address2Edit;
	}

	public Boolean getCoEdit() {
		return coEdit;
	}

	public void setCoEdit(Boolean coEdit) {
		this.coEdit = coEdit;
	}

	public Boolean getAttrAddition1Edit() {
		return attrAddition1Edit;
	}

	public void setAttrAddition1Edit(Boolean attrAddition1Edit) {
		this.attrAddition1Edit = attrAddition1Edit;
	}

	public Boolean getAttrAddition2Edit() {
		return attrAddition2Edit;
	}

	public void setAttrAddition2Edit(Boolean attrAddition2Edit) {
		this.attrAddition2Edit = attrAddition2Edit;
	}

	public Boolean getCityEdit() {
		return cityEdit;
	}

	public void setCityEdit(Boolean cityEdit) {
		this.cityEdit = cityEdit;
	}

	public Boolean getZipCodeEdit() {
		return zipCodeEdit;
	}

	public void setZipCodeEdit(Boolean zipCodeEdit) {
		this.zipCodeEdit = zipCodeEdit;
	}

	public Boolean getStateEdit() {
		return stateEdit;
	}

	public void setStateEdit(Boolean stateEdit) {
		this.stateEdit = stateEdit;
	}

	public Boolean getCountryEdit() {
		return countryEdit;
	}

	public void setCountryEdit(Boolean countryEdit) {
		this.countryEdit = countryEdit;
	}

	public Boolean getPrfVisibilityEdit() {
		return prfVisibilityEdit;
	}

	public void setPrfVisibilityEdit(Boolean prfVisibilityEdit) {
		this.prfVisibilityEdit = prfVisibilityEdit;
	}

	public Long getPrfVisibilityDef() {
		return prfVisibilityDef;
	}

	public void setPrfVisibilityDef(Long prfVisibilityDef) {
		this.prfVisibilityDef = prfVisibilityDef;
	}

	public Boolean getIdentVisibEdit() {
		return identVisibEdit;
	}

	public void setIdentVisibEdit(Boolean identVisibEdit) {
		this.identVisibEdit = identVisibEdit;
	}

	public Long getIdentVisibDefault() {
		return identVisibDefault;
	}

	public void setIdentVisibDefault(Long identVisibDefault) {
		this.identVisibDefault = identVisibDefault;
	}

	public Boolean getNationltyVisibEdit() {
		return nationltyVisibEdit;
	}

	public void setNationltyVisibEdit(Boolean nationltyVisibEdit) {
		this.nationltyVisibEdit = nationltyVisibEdit;
	}

	public Long getNationalityVisiDef() {
		return nationalityVisiDef;
	}

	public void setNationalityVisiDef(Long nationalityVisiDef) {
		this.nationalityVisiDef = nationalityVisiDef;
	}
}
