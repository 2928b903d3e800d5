/*
 * Holds configuration for IdProfile data as plain fields behind paired accessors: Boolean flags
 * whose names end in Edit, Boolean flags whose names start with show, String defaults for each
 * visibility setting, String fields ending in FEx and a few others, all named for the Entity base
 * in one static array. The only method with logic, setAllFieldsToDefaults, finds setters by
 * reflection and passes TRUE to every public one that takes a Boolean and is named setShow... or
 * ...Edit. Setter names and parameter types are therefore part of what the reset does, not just
 * style.
 */
package welroren.user.bo;

import java.util.Date;

import welroren.secsignerext.Entity;

/**
 * Stored id profile conf (table IdProfileConf).
 */
public class IdProfileConf extends Entity {

	private static final long serialVersionUID = 20260101001L;

	/**
	 * One array object serves every instance and every call of defAttributes; it is separate from
	 * the reflective reset, which goes by setter names and never reads this list.
	 */
	private static final String[] attributeNames = { "emailAddressFEx", "lastNameFEx", "firstNameFEx", "companyNameFEx", "departmentFEx", "languageFEx", "mobilPhoneNrFEx", "cityFEx", "countryFEx", "zipCodeFEx", "stateFEx", "address1FEx", "upnFEx", "positionFEx", "configByOrg", "defaultConfig", "orgId", "dateChanged", "modifiedBy", "titleVisibEdit", "titleVisibDefault", "nobiliTitVisibEdit", "nobiliTitVisibDef", "languageVisibEdit", "languageVisibDef", "firstNameVisibEdit", "firstNameVisibDef", "middleNameVisiEdit", "middleNameVisiDef", "lastNameVisibEdit", "lastNameVisibDef", "birthDateVisibEdit", "birthDateVisibDef", "birthPlaceVisiEdit", "birthPlaceVisiDef", "birthCntryVisiEdit", "birthCntryVisiDef", "emailAddrVisibEdit", "emailAddrVisibDef", "mbilPhnNrVisiEdit", "mbilPhnNrVisiDef", "landlineNrVisiEdit", "landlineNrVisiDef", "positionVisibEdit", "positionVisibDef", "departmentVisiEdit", "departmentVisiDef", "companyNamVisiEdit", "companyNamVisiDef", "salutationVisiEdit", "salutVisibDefault", "mailSalutVisibEdit", "mailSalutVisiDef", "address1VisibEdit", "address1VisibDef", "address2VisibEdit", "address2VisibDef", "coVisibilityEdit", "coVisibDefault", "attrAddt1VisiEdit", "attrAddt1VisiDef", "attrAddt2VisiEdit", "attrAddt2VisiDef", "cityVisibilityEdit", "cityVisibDefault", "zipCodeVisibEdit", "zipCodeVisibDefaul", "stateVisibEdit", "stateVisibDefault", "countryVisibEdit", "countryVisibDefaul", "upnVisibilityEdit", "upnVisibDefault", "adGuidVisibEdit", "adGuidVisibDefault", "adSidVisibEdit", "adSidVisibDefault", "showProfileData", "showPersonData", "showDevices", "showHistory", "showRestoration", "showPassword", "showTOTPInDetails", "showFidoInDetails", "showSmartcard", "showSigImages", "showTSPQuota", "showExtPersonData", "showExtendedData", "showRemSigAccnts", "showUserGroups", "showUserStatusBar", "showUserStatus", "showCertificates", "showDltGracePerio", "indexMap", "hideElemsForAdmin", "showUserContgnt", "titleEdit", "nobilityTitlEdit", "languageEdit", "firstNameEdit", "middleNameEdit", "lastNameEdit", "birthDateEdit", "birthPlaceEdit", "birthCountryEdit", "emailAddressEdit", "mobilPhoneNrEdit", "landlineNrEdit", "positionEdit", "departmentEdit", "upnEdit", "adGuidEdit", "adSidEdit", "companyNameEdit", "salutationEdit", "mailSalutEdit", "address1Edit", "address2Edit", "coEdit", "attrAddition1Edit", "attrAddition2Edit", "cityEdit", "zipCodeEdit", "stateEdit", "countryEdit", "prfVisibilityEdit", "prfVisibilityDef", "identVisibEdit", "identVisibDefault", "nationltyVisibEdit", "nationalityVisiDef" };

	/**
	 * This and the other FEx fields are Strings, so setAllFieldsToDefaults, which admits only
	 * Boolean parameters, never changes them.
	 */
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
	/**
	 * configByOrg and defaultConfig are free strings; nothing here parses them or lets one
	 * override the other.
	 */
	private String configByOrg;
	private String defaultConfig;
	/**
	 * Null until set; not written by setAllFieldsToDefaults, which reaches only Boolean setters.
	 */
	private Long orgId;
	/**
	 * No setter here fills this in, so changing a flag or running the reset leaves it as it was.
	 */
	private Long modifiedBy;
	/**
	 * setTitleVisibEdit ends in Edit and takes a Boolean, so the reset sets this to TRUE, while
	 * the String titleVisibDefault beside it is not touched; each Boolean field ending in Edit
	 * below is reset the same way, and the String that follows it is not.
	 */
	private Boolean titleVisibEdit;
	private String titleVisibDefault;
	private Boolean nobiliTitVisibEdit;
	private String nobiliTitVisibDef;
	private Boolean languageVisibEdit;
	private String languageVisibDef;
	private Boolean firstNameVisibEdit;
	private String firstNameVisibDef;
	private Boolean middleNameVisiEdit;
	private String middleNameVisiDef;
	private Boolean lastNameVisibEdit;
	private String lastNameVisibDef;
	private Boolean birthDateVisibEdit;
	private String birthDateVisibDef;
	private Boolean birthPlaceVisiEdit;
	private String birthPlaceVisiDef;
	private Boolean birthCntryVisiEdit;
	private String birthCntryVisiDef;
	private Boolean emailAddrVisibEdit;
	private String emailAddrVisibDef;
	private Boolean mbilPhnNrVisiEdit;
	private String mbilPhnNrVisiDef;
	private Boolean landlineNrVisiEdit;
	private String landlineNrVisiDef;
	private Boolean positionVisibEdit;
	private String positionVisibDef;
	private Boolean departmentVisiEdit;
	private String departmentVisiDef;
	private Boolean companyNamVisiEdit;
	private String companyNamVisiDef;
	private Boolean salutationVisiEdit;
	private String salutVisibDefault;
	private Boolean mailSalutVisibEdit;
	private String mailSalutVisiDef;
	private Boolean address1VisibEdit;
	private String address1VisibDef;
	private Boolean address2VisibEdit;
	private String address2VisibDef;
	private Boolean coVisibilityEdit;
	private String coVisibDefault;
	private Boolean attrAddt1VisiEdit;
	private String attrAddt1VisiDef;
	private Boolean attrAddt2VisiEdit;
	private String attrAddt2VisiDef;
	private Boolean cityVisibilityEdit;
	private String cityVisibDefault;
	private Boolean zipCodeVisibEdit;
	private String zipCodeVisibDefaul;
	private Boolean stateVisibEdit;
	private String stateVisibDefault;
	private Boolean countryVisibEdit;
	private String countryVisibDefaul;
	private Boolean upnVisibilityEdit;
	private String upnVisibDefault;
	private Boolean adGuidVisibEdit;
	private String adGuidVisibDefault;
	private Boolean adSidVisibEdit;
	private String adSidVisibDefault;
	/**
	 * Each show flag here through showDltGracePerio, plus showUserContgnt, has a setter starting
	 * with setShow, so the reset sets it to TRUE.
	 */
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
	/**
	 * A free string; nothing in this class parses it as a map or checks its contents.
	 */
	private String indexMap;
	/**
	 * setHideElemsForAdmin takes a Boolean but neither starts with setShow nor ends in Edit, so
	 * the reset leaves this flag as it was, null on a fresh object.
	 */
	private Boolean hideElemsForAdmin;
	private Boolean showUserContgnt;
	/**
	 * From here through countryEdit every field ends in Edit and is set to TRUE by the reset
	 * through its setter.
	 */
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
	/**
	 * prfVisibilityEdit, identVisibEdit and nationltyVisibEdit are reset to TRUE like the other
	 * Edit flags; their String defaults are not.
	 */
	private Boolean prfVisibilityEdit;
	private String prfVisibilityDef;
	private Boolean identVisibEdit;
	private String identVisibDefault;
	private Boolean nationltyVisibEdit;
	private String nationalityVisiDef;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * Null on a fresh object and still null after setAllFieldsToDefaults, since that reset only
	 * passes Boolean values.
	 */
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

	/**
	 * Stores any string, null included; setAllFieldsToDefaults leaves it unchanged.
	 */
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

	/**
	 * No fallback to defaultConfig happens here when this is null.
	 */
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

	/**
	 * A Long that only setModifiedBy changes; the reset does not record who ran it.
	 */
	public Long getModifiedBy() {
		return modifiedBy;
	}

	public void setModifiedBy(Long modifiedBy) {
		this.modifiedBy = modifiedBy;
	}

	/**
	 * Resets the config to its defaults: every section is shown and every field and visibility
	 * may be edited.
	 */
	public void setAllFieldsToDefaults() {
		// getMethods yields the public methods of the runtime class, inherited ones included, so
		// matching public setters of a subclass, or any inherited from Entity, are reset too,
		// while non-public ones are skipped.
		for (java.lang.reflect.Method m : getClass().getMethods()) {
			String n = m.getName();
			// Getters such as getTitleEdit fail the one-parameter test, and setTitleVisibDefault
			// fails because its parameter is String; a setter taking primitive boolean would also
			// fail, since Boolean.class must match exactly. Worked cases: setShowTSPQuota passes
			// by its prefix, setCountryEdit by its suffix, setHideElemsForAdmin by neither.
			if (m.getParameterCount() == 1 && m.getParameterTypes()[0] == Boolean.class
					&& (n.startsWith("setShow") || n.endsWith("Edit"))) {
				try {
					// getMethods returns methods in no fixed order, but each matching setter
					// writes its own field, so the end state does not depend on the order.
					m.invoke(this, Boolean.TRUE);
				} catch (ReflectiveOperationException e) {
					// Covers both a setter that cannot be reached and one that throws, which
					// arrives as InvocationTargetException; the loop stops there, and setters
					// already run keep their TRUE values.
					throw new IllegalStateException(e);
				}
			}
		}
	}

	public Boolean getTitleVisibEdit() {
		return titleVisibEdit;
	}

	/**
	 * Matched by the reset through its Edit suffix; renaming it to something like
	 * setTitleVisibEditable would drop it from the reset without any error.
	 */
	public void setTitleVisibEdit(Boolean titleVisibEdit) {
		this.titleVisibEdit = titleVisibEdit;
	}

	public String getTitleVisibDefault() {
		return titleVisibDefault;
	}

	/**
	 * Takes a String, so the reset never calls it; the default visibility survives
	 * setAllFieldsToDefaults.
	 */
	public void setTitleVisibDefault(String titleVisibDefault) {
		this.titleVisibDefault = titleVisibDefault;
	}

	public Boolean getNobiliTitVisibEdit() {
		return nobiliTitVisibEdit;
	}

	public void setNobiliTitVisibEdit(Boolean nobiliTitVisibEdit) {
		this.nobiliTitVisibEdit = nobiliTitVisibEdit;
	}

	public String getNobiliTitVisibDef() {
		return nobiliTitVisibDef;
	}

	/**
	 * Not reset: its name ends in Def and its parameter is a String.
	 */
	public void setNobiliTitVisibDef(String nobiliTitVisibDef) {
		this.nobiliTitVisibDef = nobiliTitVisibDef;
	}

	public Boolean getLanguageVisibEdit() {
		return languageVisibEdit;
	}

	/**
	 * Reset to TRUE by setAllFieldsToDefaults; languageVisibDef, set by the next setter pair,
	 * stays as it was.
	 */
	public void setLanguageVisibEdit(Boolean languageVisibEdit) {
		this.languageVisibEdit = languageVisibEdit;
	}

	public String getLanguageVisibDef() {
		return languageVisibDef;
	}

	public void setLanguageVisibDef(String languageVisibDef) {
		this.languageVisibDef = languageVisibDef;
	}

	public Boolean getFirstNameVisibEdit() {
		return firstNameVisibEdit;
	}

	/**
	 * Reset to TRUE; the separate firstNameEdit flag further down is reset as well, by the same
	 * suffix rule.
	 */
	public void setFirstNameVisibEdit(Boolean firstNameVisibEdit) {
		this.firstNameVisibEdit = firstNameVisibEdit;
	}

	public String getFirstNameVisibDef() {
		return firstNameVisibDef;
	}

	public void setFirstNameVisibDef(String firstNameVisibDef) {
		this.firstNameVisibDef = firstNameVisibDef;
	}

	public Boolean getMiddleNameVisiEdit() {
		return middleNameVisiEdit;
	}

	/**
	 * The reset only checks the Edit suffix, so this setter is covered the same way as the
	 * VisibEdit ones.
	 */
	public void setMiddleNameVisiEdit(Boolean middleNameVisiEdit) {
		this.middleNameVisiEdit = middleNameVisiEdit;
	}

	public String getMiddleNameVisiDef() {
		return middleNameVisiDef;
	}

	/**
	 * String parameter, so untouched by the reset whatever value it holds.
	 */
	public void setMiddleNameVisiDef(String middleNameVisiDef) {
		this.middleNameVisiDef = middleNameVisiDef;
	}

	public Boolean getLastNameVisibEdit() {
		return lastNameVisibEdit;
	}

	public void setLastNameVisibEdit(Boolean lastNameVisibEdit) {
		this.lastNameVisibEdit = lastNameVisibEdit;
	}

	public String getLastNameVisibDef() {
		return lastNameVisibDef;
	}

	public void setLastNameVisibDef(String lastNameVisibDef) {
		this.lastNameVisibDef = lastNameVisibDef;
	}

	public Boolean getBirthDateVisibEdit() {
		return birthDateVisibEdit;
	}

	/**
	 * Reset to TRUE; no check ties it to birthDateEdit, so the two flags can differ.
	 */
	public void setBirthDateVisibEdit(Boolean birthDateVisibEdit) {
		this.birthDateVisibEdit = birthDateVisibEdit;
	}

	public String getBirthDateVisibDef() {
		return birthDateVisibDef;
	}

	public void setBirthDateVisibDef(String birthDateVisibDef) {
		this.birthDateVisibDef = birthDateVisibDef;
	}

	public Boolean getBirthPlaceVisiEdit() {
		return birthPlaceVisiEdit;
	}

	public void setBirthPlaceVisiEdit(Boolean birthPlaceVisiEdit) {
		this.birthPlaceVisiEdit = birthPlaceVisiEdit;
	}

	public String getBirthPlaceVisiDef() {
		return birthPlaceVisiDef;
	}

	public void setBirthPlaceVisiDef(String birthPlaceVisiDef) {
		this.birthPlaceVisiDef = birthPlaceVisiDef;
	}

	public Boolean getBirthCntryVisiEdit() {
		return birthCntryVisiEdit;
	}

	/**
	 * Reset to TRUE via its suffix; the rest of the name plays no part in the reflective filter.
	 */
	public void setBirthCntryVisiEdit(Boolean birthCntryVisiEdit) {
		this.birthCntryVisiEdit = birthCntryVisiEdit;
	}

	public String getBirthCntryVisiDef() {
		return birthCntryVisiDef;
	}

	public void setBirthCntryVisiDef(String birthCntryVisiDef) {
		this.birthCntryVisiDef = birthCntryVisiDef;
	}

	public Boolean getEmailAddrVisibEdit() {
		return emailAddrVisibEdit;
	}

	public void setEmailAddrVisibEdit(Boolean emailAddrVisibEdit) {
		this.emailAddrVisibEdit = emailAddrVisibEdit;
	}

	public String getEmailAddrVisibDef() {
		return emailAddrVisibDef;
	}

	/**
	 * Left alone by the reset; any string, including null, is stored.
	 */
	public void setEmailAddrVisibDef(String emailAddrVisibDef) {
		this.emailAddrVisibDef = emailAddrVisibDef;
	}

	public Boolean getMbilPhnNrVisiEdit() {
		return mbilPhnNrVisiEdit;
	}

	/**
	 * Reset to TRUE; only the Edit suffix and the Boolean parameter matter to the reset, not the
	 * rest of the name.
	 */
	public void setMbilPhnNrVisiEdit(Boolean mbilPhnNrVisiEdit) {
		this.mbilPhnNrVisiEdit = mbilPhnNrVisiEdit;
	}

	public String getMbilPhnNrVisiDef() {
		return mbilPhnNrVisiDef;
	}

	public void setMbilPhnNrVisiDef(String mbilPhnNrVisiDef) {
		this.mbilPhnNrVisiDef = mbilPhnNrVisiDef;
	}

	public Boolean getLandlineNrVisiEdit() {
		return landlineNrVisiEdit;
	}

	public void setLandlineNrVisiEdit(Boolean landlineNrVisiEdit) {
		this.landlineNrVisiEdit = landlineNrVisiEdit;
	}

	public String getLandlineNrVisiDef() {
		return landlineNrVisiDef;
	}

	public void setLandlineNrVisiDef(String landlineNrVisiDef) {
		this.landlineNrVisiDef = landlineNrVisiDef;
	}

	/**
	 * Null on a fresh object until a setter or the reset runs; a null returned here unboxes to a
	 * NullPointerException in a condition.
	 */
	public Boolean getPositionVisibEdit() {
		return positionVisibEdit;
	}

	public void setPositionVisibEdit(Boolean positionVisibEdit) {
		this.positionVisibEdit = positionVisibEdit;
	}

	public String getPositionVisibDef() {
		return positionVisibDef;
	}

	public void setPositionVisibDef(String positionVisibDef) {
		this.positionVisibDef = positionVisibDef;
	}

	public Boolean getDepartmentVisiEdit() {
		return departmentVisiEdit;
	}

	public void setDepartmentVisiEdit(Boolean departmentVisiEdit) {
		this.departmentVisiEdit = departmentVisiEdit;
	}

	public String getDepartmentVisiDef() {
		return departmentVisiDef;
	}

	public void setDepartmentVisiDef(String departmentVisiDef) {
		this.departmentVisiDef = departmentVisiDef;
	}

	public Boolean getCompanyNamVisiEdit() {
		return companyNamVisiEdit;
	}

	public void setCompanyNamVisiEdit(Boolean companyNamVisiEdit) {
		this.companyNamVisiEdit = companyNamVisiEdit;
	}

	public String getCompanyNamVisiDef() {
		return companyNamVisiDef;
	}

	public void setCompanyNamVisiDef(String companyNamVisiDef) {
		this.companyNamVisiDef = companyNamVisiDef;
	}

	public Boolean getSalutationVisiEdit() {
		return salutationVisiEdit;
	}

	/**
	 * Paired with salutVisibDefault; only this Boolean is reset, and that String keeps its value.
	 */
	public void setSalutationVisiEdit(Boolean salutationVisiEdit) {
		this.salutationVisiEdit = salutationVisiEdit;
	}

	public String getSalutVisibDefault() {
		return salutVisibDefault;
	}

	public void setSalutVisibDefault(String salutVisibDefault) {
		this.salutVisibDefault = salutVisibDefault;
	}

	public Boolean getMailSalutVisibEdit() {
		return mailSalutVisibEdit;
	}

	public void setMailSalutVisibEdit(Boolean mailSalutVisibEdit) {
		this.mailSalutVisibEdit = mailSalutVisibEdit;
	}

	public String getMailSalutVisiDef() {
		return mailSalutVisiDef;
	}

	public void setMailSalutVisiDef(String mailSalutVisiDef) {
		this.mailSalutVisiDef = mailSalutVisiDef;
	}

	public Boolean getAddress1VisibEdit() {
		return address1VisibEdit;
	}

	public void setAddress1VisibEdit(Boolean address1VisibEdit) {
		this.address1VisibEdit = address1VisibEdit;
	}

	public String getAddress1VisibDef() {
		return address1VisibDef;
	}

	public void setAddress1VisibDef(String address1VisibDef) {
		this.address1VisibDef = address1VisibDef;
	}

	/**
	 * Reset to TRUE together with address2Edit, which is a separate field.
	 */
	public Boolean getAddress2VisibEdit() {
		return address2VisibEdit;
	}

	public void setAddress2VisibEdit(Boolean address2VisibEdit) {
		this.address2VisibEdit = address2VisibEdit;
	}

	public String getAddress2VisibDef() {
		return address2VisibDef;
	}

	public void setAddress2VisibDef(String address2VisibDef) {
		this.address2VisibDef = address2VisibDef;
	}

	public Boolean getCoVisibilityEdit() {
		return coVisibilityEdit;
	}

	/**
	 * Reset to TRUE; coVisibDefault beside it keeps its value.
	 */
	public void setCoVisibilityEdit(Boolean coVisibilityEdit) {
		this.coVisibilityEdit = coVisibilityEdit;
	}

	public String getCoVisibDefault() {
		return coVisibDefault;
	}

	public void setCoVisibDefault(String coVisibDefault) {
		this.coVisibDefault = coVisibDefault;
	}

	public Boolean getAttrAddt1VisiEdit() {
		return attrAddt1VisiEdit;
	}

	public void setAttrAddt1VisiEdit(Boolean attrAddt1VisiEdit) {
		this.attrAddt1VisiEdit = attrAddt1VisiEdit;
	}

	public String getAttrAddt1VisiDef() {
		return attrAddt1VisiDef;
	}

	public void setAttrAddt1VisiDef(String attrAddt1VisiDef) {
		this.attrAddt1VisiDef = attrAddt1VisiDef;
	}

	public Boolean getAttrAddt2VisiEdit() {
		return attrAddt2VisiEdit;
	}

	public void setAttrAddt2VisiEdit(Boolean attrAddt2VisiEdit) {
		this.attrAddt2VisiEdit = attrAddt2VisiEdit;
	}

	public String getAttrAddt2VisiDef() {
		return attrAddt2VisiDef;
	}

	public void setAttrAddt2VisiDef(String attrAddt2VisiDef) {
		this.attrAddt2VisiDef = attrAddt2VisiDef;
	}

	public Boolean getCityVisibilityEdit() {
		return cityVisibilityEdit;
	}

	/**
	 * Reset by suffix like every other Boolean Edit setter; cityVisibDefault is not.
	 */
	public void setCityVisibilityEdit(Boolean cityVisibilityEdit) {
		this.cityVisibilityEdit = cityVisibilityEdit;
	}

	public String getCityVisibDefault() {
		return cityVisibDefault;
	}

	public void setCityVisibDefault(String cityVisibDefault) {
		this.cityVisibDefault = cityVisibDefault;
	}

	public Boolean getZipCodeVisibEdit() {
		return zipCodeVisibEdit;
	}

	public void setZipCodeVisibEdit(Boolean zipCodeVisibEdit) {
		this.zipCodeVisibEdit = zipCodeVisibEdit;
	}

	public String getZipCodeVisibDefaul() {
		return zipCodeVisibDefaul;
	}

	/**
	 * Not reset: it takes a String, as does the country default setter further down.
	 */
	public void setZipCodeVisibDefaul(String zipCodeVisibDefaul) {
		this.zipCodeVisibDefaul = zipCodeVisibDefaul;
	}

	public Boolean getStateVisibEdit() {
		return stateVisibEdit;
	}

	public void setStateVisibEdit(Boolean stateVisibEdit) {
		this.stateVisibEdit = stateVisibEdit;
	}

	public String getStateVisibDefault() {
		return stateVisibDefault;
	}

	public void setStateVisibDefault(String stateVisibDefault) {
		this.stateVisibDefault = stateVisibDefault;
	}

	public Boolean getCountryVisibEdit() {
		return countryVisibEdit;
	}

	public void setCountryVisibEdit(Boolean countryVisibEdit) {
		this.countryVisibEdit = countryVisibEdit;
	}

	public String getCountryVisibDefaul() {
		return countryVisibDefaul;
	}

	public void setCountryVisibDefaul(String countryVisibDefaul) {
		this.countryVisibDefaul = countryVisibDefaul;
	}

	public Boolean getUpnVisibilityEdit() {
		return upnVisibilityEdit;
	}

	public void setUpnVisibilityEdit(Boolean upnVisibilityEdit) {
		this.upnVisibilityEdit = upnVisibilityEdit;
	}

	public String getUpnVisibDefault() {
		return upnVisibDefault;
	}

	public void setUpnVisibDefault(String upnVisibDefault) {
		this.upnVisibDefault = upnVisibDefault;
	}

	public Boolean getAdGuidVisibEdit() {
		return adGuidVisibEdit;
	}

	/**
	 * Reset to TRUE; the adGuidEdit flag further down is a separate field reset by the same rule.
	 */
	public void setAdGuidVisibEdit(Boolean adGuidVisibEdit) {
		this.adGuidVisibEdit = adGuidVisibEdit;
	}

	public String getAdGuidVisibDefault() {
		return adGuidVisibDefault;
	}

	public void setAdGuidVisibDefault(String adGuidVisibDefault) {
		this.adGuidVisibDefault = adGuidVisibDefault;
	}

	public Boolean getAdSidVisibEdit() {
		return adSidVisibEdit;
	}

	public void setAdSidVisibEdit(Boolean adSidVisibEdit) {
		this.adSidVisibEdit = adSidVisibEdit;
	}

	public String getAdSidVisibDefault() {
		return adSidVisibDefault;
	}

	public void setAdSidVisibDefault(String adSidVisibDefault) {
		this.adSidVisibDefault = adSidVisibDefault;
	}

	/**
	 * Null on a fresh object; after setAllFieldsToDefaults it is TRUE, since setShowProfileData
	 * starts with setShow.
	 */
	public Boolean getShowProfileData() {
		return showProfileData;
	}

	/**
	 * Renaming any setShow setter away from that prefix would silently take its flag out of the
	 * reset.
	 */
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

	/**
	 * Each show getter returns the wrapper, so code testing it must handle null on a config that
	 * was never reset or set.
	 */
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

	/**
	 * Reset to TRUE like the other show flags; the capital letters later in the name do not affect
	 * the setShow prefix test.
	 */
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

	/**
	 * Reset to TRUE; the reset does not look at what the flag controls, only at its setter name.
	 */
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

	/**
	 * Independent of showExtPersonData; the reset sets both to TRUE, each through its own setter.
	 */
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

	/**
	 * Independent of showUserStatus; setting one does not change the other, and the reset sets
	 * both to TRUE.
	 */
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

	/**
	 * Boolean wrapper, so null until set or reset; unboxing null in a condition throws
	 * NullPointerException.
	 */
	public Boolean getShowDltGracePerio() {
		return showDltGracePerio;
	}

	public void setShowDltGracePerio(Boolean showDltGracePerio) {
		this.showDltGracePerio = showDltGracePerio;
	}

	/**
	 * Not parsed or validated in this class and not touched by the reset, which only passes
	 * Boolean values.
	 */
	public String getIndexMap() {
		return indexMap;
	}

	public void setIndexMap(String indexMap) {
		this.indexMap = indexMap;
	}

	/**
	 * Unlike the show flags, keeps its earlier value through setAllFieldsToDefaults.
	 */
	public Boolean getHideElemsForAdmin() {
		return hideElemsForAdmin;
	}

	public void setHideElemsForAdmin(Boolean hideElemsForAdmin) {
		this.hideElemsForAdmin = hideElemsForAdmin;
	}

	/**
	 * Declared apart from the other show fields but reset to TRUE all the same, since only the
	 * setter name counts.
	 */
	public Boolean getShowUserContgnt() {
		return showUserContgnt;
	}

	public void setShowUserContgnt(Boolean showUserContgnt) {
		this.showUserContgnt = showUserContgnt;
	}

	public Boolean getTitleEdit() {
		return titleEdit;
	}

	/**
	 * Reset to TRUE by suffix; independent of titleVisibEdit, so a field can be editable while its
	 * visibility is not, or the reverse.
	 */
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

	/**
	 * Separate from firstNameVisibEdit; reading one tells nothing about the other.
	 */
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

	/**
	 * Reset to TRUE; not linked to emailAddressFEx, which as a String the reset never writes.
	 */
	public void setEmailAddressEdit(Boolean emailAddressEdit) {
		this.emailAddressEdit = emailAddressEdit;
	}

	public Boolean getMobilPhoneNrEdit() {
		return mobilPhoneNrEdit;
	}

	/**
	 * Reset to TRUE; mobilPhoneNrFEx, a String, is left unchanged by that reset.
	 */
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

	/**
	 * Reset to TRUE; upnFEx and upnVisibDefault are Strings and keep their values.
	 */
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

	/**
	 * Reset to TRUE, as are adSidVisibEdit and adGuidEdit; adSidVisibDefault is not.
	 */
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

	/**
	 * Reset to TRUE; a value of FALSE set before the reset is lost, since the reset does not keep
	 * earlier values.
	 */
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

	/**
	 * Reset to TRUE like attrAddition1Edit; attrAddt2VisiEdit is a separate flag, reset too.
	 */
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

	/**
	 * Reset to TRUE; countryFEx and countryVisibDefaul, both Strings, are not.
	 */
	public void setCountryEdit(Boolean countryEdit) {
		this.countryEdit = countryEdit;
	}

	public Boolean getPrfVisibilityEdit() {
		return prfVisibilityEdit;
	}

	/**
	 * Reset to TRUE; prfVisibilityDef keeps its value.
	 */
	public void setPrfVisibilityEdit(Boolean prfVisibilityEdit) {
		this.prfVisibilityEdit = prfVisibilityEdit;
	}

	public String getPrfVisibilityDef() {
		return prfVisibilityDef;
	}

	/**
	 * Not reset, as its parameter is a String.
	 */
	public void setPrfVisibilityDef(String prfVisibilityDef) {
		this.prfVisibilityDef = prfVisibilityDef;
	}

	public Boolean getIdentVisibEdit() {
		return identVisibEdit;
	}

	/**
	 * Reset to TRUE by its suffix, while identVisibDefault below keeps its value.
	 */
	public void setIdentVisibEdit(Boolean identVisibEdit) {
		this.identVisibEdit = identVisibEdit;
	}

	public String getIdentVisibDefault() {
		return identVisibDefault;
	}

	public void setIdentVisibDefault(String identVisibDefault) {
		this.identVisibDefault = identVisibDefault;
	}

	/**
	 * Null until set or reset; setAllFieldsToDefaults makes it TRUE through setNationltyVisibEdit.
	 */
	public Boolean getNationltyVisibEdit() {
		return nationltyVisibEdit;
	}

	public void setNationltyVisibEdit(Boolean nationltyVisibEdit) {
		this.nationltyVisibEdit = nationltyVisibEdit;
	}

	public String getNationalityVisiDef() {
		return nationalityVisiDef;
	}

	/**
	 * Like every other String default setter, it lies outside the reset and keeps whatever was
	 * last stored.
	 */
	public void setNationalityVisiDef(String nationalityVisiDef) {
		this.nationalityVisiDef = nationalityVisiDef;
	}
}
