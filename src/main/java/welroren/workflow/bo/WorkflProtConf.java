/*
 * Holds one organization's settings as nullable Boolean flags, two Integer mask levels and a
 * language id, with orgId as the key. defAttributes hands out the attribute names, and validate
 * throws only when orgId is null, so a record with every flag unset still passes. getIdName,
 * isDeletable and isCopyable give fixed answers that no field value changes. The accessors pass
 * values through unchanged, so null stays null and callers must decide what an unset flag means.
 */
package welroren.workflow.bo;

/**
 * Configuration entity identified by its orgId instead of a separate id. It can be neither deleted
 * nor copied.
 */
public class WorkflProtConf extends welroren.secsignerext.Entity
{
	/**
	 * Changing this value makes instances serialized under the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 20231229001L;
	
	/**
	 * The trailing numbers count field declarations and do not match positions in attributeNames.
	 * For example, addBrowserUsrAgnt is 4th here but 6th in the list.
	 */
	private Long orgId;					//  1
	/**
	 * languageId takes position 4 in attributeNames. No check in this class limits its value.
	 */
	private Integer languageId;
	private Boolean addIpAddress;
	private Boolean addBrowserUsrAgnt;	//  4
	private Boolean addTelefonNumber;
	/**
	 * validate does not check a range for this level, so null, zero or a negative value all pass.
	 */
	private Integer telefonMaskLevel;
	private Boolean maskTelefonNumber;
	/**
	 * Like telefonMaskLevel, this level is never range-checked, so any Integer or null is
	 * accepted.
	 */
	private Integer emailMaskLevel;
	private Boolean addEmailAddress;	//  9
	private Boolean maskEmailAddress;
	private Boolean addFullName;
	private Boolean addLtaInfo;
	private Boolean addLoginInfo;		// 13
	private Boolean addAuthInfo;
	private Boolean addSigApprvInfo;
	private Boolean addWflActionInfo;
	private Boolean addPrtfMetaData;	// 17
	private Boolean addEmailHistory;
	private Boolean addDownloadHistory;
	private Boolean addAcademicTitle;
	private Boolean addDateOfBirth;		// 21
	private Boolean addPlaceOfBirth;

	/**
	 * telefonMaskLevel and emailMaskLevel are not listed, so defAttributes does not report them.
	 * The numbering follows list position.
	 */
	private static final String[] attributeNames = {
		"orgId",					/*  1 */
		"dateChanged",				/*  2 */
		"modifiedBy",				/*  3 */
		"languageId", 				/*  4 */
		"addIpAddress", 			/*  5 */
		"addBrowserUsrAgnt", 		/*  6 */
		"addTelefonNumber", 		/*  7 */
		"maskTelefonNumber", 		/*  8 */
		"addEmailAddress",			/*  9 */
		"maskEmailAddress",			/* 10 */
		"addFullName", 				/* 11 */
		
		"addLtaInfo",				/* 12 */
		"addLoginInfo",				/* 13 */
		"addAuthInfo",				/* 14 */
		"addSigApprvInfo",			/* 15 */
		"addWflActionInfo", 		/* 16 */
		"addPrtfMetaData",			/* 17 */
		"addEmailHistory",			/* 18 */
		"addDownloadHistory",		/* 19 */
		"addAcademicTitle",			/* 20 */
		"addDateOfBirth",			/* 21 */
		"addPlaceOfBirth",			/* 22 */
	};

	@Override
	public java.lang.String[] defAttributes()
	{
		// Returns the one static array shared by all instances, so a caller that writes into it
		// changes the names for every instance.
		return attributeNames;
	}

	/**
	 * Gives orgId as the identifying attribute, because the class has no separate id field.
	 */
	@Override
	public String getIdName() 
	{
		// Matches the field name used in the error raised by validate.
		return "OrgId";
	}

	/**
	 * Returns a constant, so no field value can make a record deletable.
	 */
	public boolean isDeletable() 
	{
		return false;
	}

	@Override
	public boolean isCopyable() 
	{
		// Returns a constant, so every instance reports that it cannot be copied.
		return false;
	}

	/**
	 * Only a null orgId fails. For example, orgId 0 or -5 passes, because no range is checked.
	 */
	@Override
	public void validate() throws welroren.secsignerext.ValidationException
	{
		// orgId is the only required value. Every flag and level may stay null.
		if (getOrgId() == null) {
			throw new welroren.secsignerext.ValidationException(this, "OrgId", welroren.bo.BoErrorType.REQUIRED);
		}
	}

	public java.lang.Long getOrgId()
	{
		return orgId;
	}

	/**
	 * Passing null here makes the next validate call throw REQUIRED for "OrgId".
	 */
	public void setOrgId(java.lang.Long orgId)
	{
		this.orgId = orgId;
	}

	public Integer getLanguageId() {
		return languageId;
	}

	public void setLanguageId(Integer languageId) {
		this.languageId = languageId;
	}

	/**
	 * The flag getters return the Boolean wrapper. Unboxing an unset flag, for example in an if
	 * condition, throws a NullPointerException.
	 */
	public Boolean getAddIpAddress() {
		return addIpAddress;
	}

	public void setAddIpAddress(Boolean addIpAddress) {
		this.addIpAddress = addIpAddress;
	}

	public Boolean getAddBrowserUsrAgnt() {
		return addBrowserUsrAgnt;
	}

	public void setAddBrowserUsrAgnt(Boolean addBrowserUsrAgnt) {
		this.addBrowserUsrAgnt = addBrowserUsrAgnt;
	}

	public Boolean getAddTelefonNumber() {
		return addTelefonNumber;
	}

	public void setAddTelefonNumber(Boolean addTelefonNumber) {
		this.addTelefonNumber = addTelefonNumber;
	}

	/**
	 * Returns the stored level as it is. Null means it was never set, and no default replaces it.
	 */
	public Integer getTelefonMaskLevel() {
		return telefonMaskLevel;
	}

	public void setTelefonMaskLevel(Integer telefonMaskLevel) {
		this.telefonMaskLevel = telefonMaskLevel;
	}

	public Boolean getMaskTelefonNumber() {
		return maskTelefonNumber;
	}

	public void setMaskTelefonNumber(Boolean maskTelefonNumber) {
		this.maskTelefonNumber = maskTelefonNumber;
	}

	public Integer getEmailMaskLevel() {
		return emailMaskLevel;
	}

	public void setEmailMaskLevel(Integer emailMaskLevel) {
		this.emailMaskLevel = emailMaskLevel;
	}

	public Boolean getAddEmailAddress() {
		return addEmailAddress;
	}

	public void setAddEmailAddress(Boolean addEmailAddress) {
		this.addEmailAddress = addEmailAddress;
	}

	public Boolean getMaskEmailAddress() {
		return maskEmailAddress;
	}

	public void setMaskEmailAddress(Boolean maskEmailAddress) {
		this.maskEmailAddress = maskEmailAddress;
	}

	public Boolean getAddFullName() {
		return addFullName;
	}

	public void setAddFullName(Boolean addFullName) {
		this.addFullName = addFullName;
	}

	public Boolean getAddLtaInfo() {
		return addLtaInfo;
	}

	public void setAddLtaInfo(Boolean addLtaInfo) {
		this.addLtaInfo = addLtaInfo;
	}

	public Boolean getAddLoginInfo() {
		return addLoginInfo;
	}

	public void setAddLoginInfo(Boolean addLoginInfo) {
		this.addLoginInfo = addLoginInfo;
	}

	public Boolean getAddAuthInfo() {
		return addAuthInfo;
	}

	public void setAddAuthInfo(Boolean addAuthInfo) {
		this.addAuthInfo = addAuthInfo;
	}

	public Boolean getAddSigApprvInfo() {
		return addSigApprvInfo;
	}

	public void setAddSigApprvInfo(Boolean addSigApprvInfo) {
		this.addSigApprvInfo = addSigApprvInfo;
	}

	public Boolean getAddWflActionInfo() {
		return addWflActionInfo;
	}

	public void setAddWflActionInfo(Boolean addWflActionInfo) {
		this.addWflActionInfo = addWflActionInfo;
	}

	public Boolean getAddPrtfMetaData() {
		return addPrtfMetaData;
	}

	public void setAddPrtfMetaData(Boolean addPrtfMetaData) {
		this.addPrtfMetaData = addPrtfMetaData;
	}

	public Boolean getAddEmailHistory() {
		return addEmailHistory;
	}

	public void setAddEmailHistory(Boolean addEmailHistory) {
		this.addEmailHistory = addEmailHistory;
	}

	public Boolean getAddDownloadHistory() {
		return addDownloadHistory;
	}

	public void setAddDownloadHistory(Boolean addDownloadHistory) {
		this.addDownloadHistory = addDownloadHistory;
	}

	public Boolean getAddAcademicTitle() {
		return addAcademicTitle;
	}

	public void setAddAcademicTitle(Boolean addAcademicTitle) {
		this.addAcademicTitle = addAcademicTitle;
	}

	public Boolean getAddDateOfBirth() {
		return addDateOfBirth;
	}

	public void setAddDateOfBirth(Boolean addDateOfBirth) {
		this.addDateOfBirth = addDateOfBirth;
	}

	/**
	 * addPlaceOfBirth is the last entry of attributeNames, at position 22, so a flag appended to
	 * the list would take position 23 and leave the earlier positions unchanged.
	 */
	public Boolean getAddPlaceOfBirth() {
		return addPlaceOfBirth;
	}

	public void setAddPlaceOfBirth(Boolean addPlaceOfBirth) {
		this.addPlaceOfBirth = addPlaceOfBirth;
	}
}
