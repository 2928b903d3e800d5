/*
 * Holds an organisation's remote signature history settings: whether history is kept and for how
 * long, which personal, browser and document details are logged or tracked, and what goes into
 * exports and in which format. Most fields are stored and returned as set, null included. The
 * exceptions are the ten is-style log readers such as isLogUsername, which turn null into true so
 * an unset flag counts as on; their fields also have plain get accessors, except logSmsCount and
 * logWorkflowAction, which can only be read through the is-style reader.
 */
package welroren.secpki.bo;

import java.util.Date;

import welroren.secsignerext.Entity;

/**
 * Stored rem sig hstry conf (table RemSigHstryConf).
 */
public class RemSigHstryConf extends Entity {

	private static final long serialVersionUID = 20260101001L;

	/**
	 * 45 names matching the 45 fields by exact spelling and order; a new field needs its name
	 * added here as well.
	 */
	private static final String[] attributeNames = { "exportOrder", "orgId", "modifiedByUserId", "modificationDate", "enabled", "deleteAfterDays", "logUserName", "logUserFirstName", "logUserLastName", "logUserEmailAddr", "logMobilePhoneNr", "logUserDepartment", "logBrowserIpAddr", "logBrowserUserAgent", "logDocumentName", "logSignatureType", "uiDateFormat", "exportDateFormat", "exportLanguageId", "filterRemSigActTypeIds", "deletionPeriod", "includeUserData", "includeDocumentData", "includeIdentData", "includeBrowserData", "includeSmsData", "includeWorkflowData", "includeActionData", "includeSignatureData", "csvExportEnabled", "pdfExportEnabled", "dateFormat", "includedFields", "logSmsCount", "logWorkflowAction", "exportHeader", "exportFields", "actionTypeFilter", "dateTimeFormat", "storePhoneNumber", "trackEmail", "trackFirstName", "trackLastName", "trackMobilePhoneNr", "trackSecSignId" };

	private Integer exportOrder;
	private Long orgId;
	private Long modifiedByUserId;
	/**
	 * Mutable Date stored and returned as the same object; setModificationDate does not stamp the
	 * current time, and no other setter updates it or modifiedByUserId, so callers record who
	 * changed the settings and when.
	 */
	private Date modificationDate;
	/**
	 * Read through isEnabled, which returns the raw wrapper: unlike the log readers below, an
	 * unset value stays null, and if (conf.isEnabled()) then throws NullPointerException.
	 */
	private Boolean enabled;
	/**
	 * deleteAfterDays and deletionPeriod are two separate Integer fields; neither is derived from
	 * the other, and this class checks neither for null, zero or negative values.
	 */
	private Integer deleteAfterDays;
	/**
	 * Has two readers: getLogUserName returns the raw value, null included, while isLogUsername
	 * maps null to true. For an unset field they disagree, null against true, so pick the reader
	 * whose default is wanted.
	 */
	private Boolean logUserName;
	private Boolean logUserFirstName;
	private Boolean logUserLastName;
	private Boolean logUserEmailAddr;
	/**
	 * logMobilePhoneNr and logSignatureType have only plain get accessors, so an unset value comes
	 * back as null rather than being turned into true as the is-style readers do for the other log
	 * flags.
	 */
	private Boolean logMobilePhoneNr;
	private Boolean logUserDepartment;
	private Boolean logBrowserIpAddr;
	private Boolean logBrowserUserAgent;
	private Boolean logDocumentName;
	private Boolean logSignatureType;
	/**
	 * uiDateFormat, exportDateFormat, dateFormat and dateTimeFormat are four independent Strings;
	 * none falls back to another when null, and no pattern is parsed or checked here, so a bad
	 * pattern surfaces only where it is used.
	 */
	private String uiDateFormat;
	private String exportDateFormat;
	private Long exportLanguageId;
	/**
	 * A single String, not a list of ids; the class does no splitting or parsing, and
	 * actionTypeFilter is a separate String that is not kept in step with it.
	 */
	private String filterRemSigActTypeIds;
	private Integer deletionPeriod;
	/**
	 * The eight include flags, csvExportEnabled and pdfExportEnabled are returned raw through get
	 * accessors, so unset means null here, with no default to true or false.
	 */
	private Boolean includeUserData;
	private Boolean includeDocumentData;
	private Boolean includeIdentData;
	private Boolean includeBrowserData;
	private Boolean includeSmsData;
	private Boolean includeWorkflowData;
	private Boolean includeActionData;
	private Boolean includeSignatureData;
	private Boolean csvExportEnabled;
	private Boolean pdfExportEnabled;
	private String dateFormat;
	/**
	 * includedFields, exportHeader and exportFields are plain Strings whose format this class does
	 * not enforce.
	 */
	private String includedFields;
	private Boolean logSmsCount;
	private Boolean logWorkflowAction;
	private String exportHeader;
	private String exportFields;
	private String actionTypeFilter;
	private String dateTimeFormat;
	/**
	 * storePhoneNumber and the five track flags have raw get accessors only, so they return null
	 * when unset.
	 */
	private Boolean storePhoneNumber;
	private Boolean trackEmail;
	private Boolean trackFirstName;
	private Boolean trackLastName;
	private Boolean trackMobilePhoneNr;
	private Boolean trackSecSignId;

	@Override
	public String[] defAttributes() {
		// Returns the shared static array itself; callers must not write into it, because any
		// change would show in every instance.
		return attributeNames;
	}

	public Integer getExportOrder() {
		return exportOrder;
	}

	public void setExportOrder(Integer exportOrder) {
		this.exportOrder = exportOrder;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getModifiedByUserId() {
		return modifiedByUserId;
	}

	public void setModifiedByUserId(Long modifiedByUserId) {
		this.modifiedByUserId = modifiedByUserId;
	}

	public Date getModificationDate() {
		return modificationDate;
	}

	public void setModificationDate(Date modificationDate) {
		this.modificationDate = modificationDate;
	}

	public Boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public Integer getDeleteAfterDays() {
		return deleteAfterDays;
	}

	public void setDeleteAfterDays(Integer deleteAfterDays) {
		this.deleteAfterDays = deleteAfterDays;
	}

	/**
	 * Raw value, null when unset; compare isLogUsername further down, which reads the same field.
	 */
	public Boolean getLogUserName() {
		return logUserName;
	}

	public void setLogUserName(Boolean logUserName) {
		this.logUserName = logUserName;
	}

	public Boolean getLogUserFirstName() {
		return logUserFirstName;
	}

	public void setLogUserFirstName(Boolean logUserFirstName) {
		this.logUserFirstName = logUserFirstName;
	}

	public Boolean getLogUserLastName() {
		return logUserLastName;
	}

	public void setLogUserLastName(Boolean logUserLastName) {
		this.logUserLastName = logUserLastName;
	}

	public Boolean getLogUserEmailAddr() {
		return logUserEmailAddr;
	}

	public void setLogUserEmailAddr(Boolean logUserEmailAddr) {
		this.logUserEmailAddr = logUserEmailAddr;
	}

	public Boolean getLogMobilePhoneNr() {
		return logMobilePhoneNr;
	}

	public void setLogMobilePhoneNr(Boolean logMobilePhoneNr) {
		this.logMobilePhoneNr = logMobilePhoneNr;
	}

	public Boolean getLogUserDepartment() {
		return logUserDepartment;
	}

	public void setLogUserDepartment(Boolean logUserDepartment) {
		this.logUserDepartment = logUserDepartment;
	}

	public Boolean getLogBrowserIpAddr() {
		return logBrowserIpAddr;
	}

	public void setLogBrowserIpAddr(Boolean logBrowserIpAddr) {
		this.logBrowserIpAddr = logBrowserIpAddr;
	}

	public Boolean getLogBrowserUserAgent() {
		return logBrowserUserAgent;
	}

	public void setLogBrowserUserAgent(Boolean logBrowserUserAgent) {
		this.logBrowserUserAgent = logBrowserUserAgent;
	}

	public Boolean getLogDocumentName() {
		return logDocumentName;
	}

	public void setLogDocumentName(Boolean logDocumentName) {
		this.logDocumentName = logDocumentName;
	}

	public Boolean getLogSignatureType() {
		return logSignatureType;
	}

	public void setLogSignatureType(Boolean logSignatureType) {
		this.logSignatureType = logSignatureType;
	}

	public String getUiDateFormat() {
		return uiDateFormat;
	}

	public void setUiDateFormat(String uiDateFormat) {
		this.uiDateFormat = uiDateFormat;
	}

	public String getExportDateFormat() {
		return exportDateFormat;
	}

	public void setExportDateFormat(String exportDateFormat) {
		this.exportDateFormat = exportDateFormat;
	}

	public Long getExportLanguageId() {
		return exportLanguageId;
	}

	public void setExportLanguageId(Long exportLanguageId) {
		this.exportLanguageId = exportLanguageId;
	}

	public String getFilterRemSigActTypeIds() {
		return filterRemSigActTypeIds;
	}

	public void setFilterRemSigActTypeIds(String filterRemSigActTypeIds) {
		this.filterRemSigActTypeIds = filterRemSigActTypeIds;
	}

	public Integer getDeletionPeriod() {
		return deletionPeriod;
	}

	public void setDeletionPeriod(Integer deletionPeriod) {
		this.deletionPeriod = deletionPeriod;
	}

	public Boolean getIncludeUserData() {
		return includeUserData;
	}

	public void setIncludeUserData(Boolean includeUserData) {
		this.includeUserData = includeUserData;
	}

	public Boolean getIncludeDocumentData() {
		return includeDocumentData;
	}

	public void setIncludeDocumentData(Boolean includeDocumentData) {
		this.includeDocumentData = includeDocumentData;
	}

	public Boolean getIncludeIdentData() {
		return includeIdentData;
	}

	public void setIncludeIdentData(Boolean includeIdentData) {
		this.includeIdentData = includeIdentData;
	}

	public Boolean getIncludeBrowserData() {
		return includeBrowserData;
	}

	public void setIncludeBrowserData(Boolean includeBrowserData) {
		this.includeBrowserData = includeBrowserData;
	}

	public Boolean getIncludeSmsData() {
		return includeSmsData;
	}

	public void setIncludeSmsData(Boolean includeSmsData) {
		this.includeSmsData = includeSmsData;
	}

	public Boolean getIncludeWorkflowData() {
		return includeWorkflowData;
	}

	public void setIncludeWorkflowData(Boolean includeWorkflowData) {
		this.includeWorkflowData = includeWorkflowData;
	}

	public Boolean getIncludeActionData() {
		return includeActionData;
	}

	public void setIncludeActionData(Boolean includeActionData) {
		this.includeActionData = includeActionData;
	}

	public Boolean getIncludeSignatureData() {
		return includeSignatureData;
	}

	public void setIncludeSignatureData(Boolean includeSignatureData) {
		this.includeSignatureData = includeSignatureData;
	}

	public Boolean getCsvExportEnabled() {
		return csvExportEnabled;
	}

	public void setCsvExportEnabled(Boolean csvExportEnabled) {
		this.csvExportEnabled = csvExportEnabled;
	}

	public Boolean getPdfExportEnabled() {
		return pdfExportEnabled;
	}

	public void setPdfExportEnabled(Boolean pdfExportEnabled) {
		this.pdfExportEnabled = pdfExportEnabled;
	}

	public String getDateFormat() {
		return dateFormat;
	}

	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}

	public String getIncludedFields() {
		return includedFields;
	}

	public void setIncludedFields(String includedFields) {
		this.includedFields = includedFields;
	}

	/** Whether the user name is logged; like the other log flags, unset (the default configuration) logs it. */
	public Boolean isLogUsername() {
		// Boolean.FALSE.equals(null) is false, so null and TRUE both end up true and only an
		// explicit FALSE yields false; the returned Boolean is never null.
		return !Boolean.FALSE.equals(logUserName);
	}

	public Boolean isLogFirstname() {
		return !Boolean.FALSE.equals(logUserFirstName);
	}

	public Boolean isLogSurname() {
		return !Boolean.FALSE.equals(logUserLastName);
	}

	public Boolean isLogMail() {
		return !Boolean.FALSE.equals(logUserEmailAddr);
	}

	public Boolean isLogSmsCount() {
		// logSmsCount has no get accessor, so this reader is the only way to read it, and an unset
		// value always comes back as true.
		return !Boolean.FALSE.equals(logSmsCount);
	}

	/**
	 * Passing null is accepted and makes isLogSmsCount return true again, the same as passing
	 * TRUE.
	 */
	public void setLogSmsCount(Boolean logSmsCount) {
		this.logSmsCount = logSmsCount;
	}

	public Boolean isLogDepartment() {
		return !Boolean.FALSE.equals(logUserDepartment);
	}

	public Boolean isLogIpAddress() {
		return !Boolean.FALSE.equals(logBrowserIpAddr);
	}

	public Boolean isLogUserAgent() {
		return !Boolean.FALSE.equals(logBrowserUserAgent);
	}

	/**
	 * Reads logDocumentName, the same field getLogDocumentName returns raw; the name differs but
	 * the data is the same.
	 */
	public Boolean isLogWorkflowDoc() {
		return !Boolean.FALSE.equals(logDocumentName);
	}

	public Boolean isLogWorkflowAction() {
		// As with logSmsCount, no get accessor exists, so reads go only through this method and
		// null becomes true.
		return !Boolean.FALSE.equals(logWorkflowAction);
	}

	public void setLogWorkflowAction(Boolean logWorkflowAction) {
		this.logWorkflowAction = logWorkflowAction;
	}

	public String getExportHeader() {
		return exportHeader;
	}

	public void setExportHeader(String exportHeader) {
		this.exportHeader = exportHeader;
	}

	public String getExportFields() {
		return exportFields;
	}

	public void setExportFields(String exportFields) {
		this.exportFields = exportFields;
	}

	public String getActionTypeFilter() {
		return actionTypeFilter;
	}

	public void setActionTypeFilter(String actionTypeFilter) {
		this.actionTypeFilter = actionTypeFilter;
	}

	public String getDateTimeFormat() {
		return dateTimeFormat;
	}

	public void setDateTimeFormat(String dateTimeFormat) {
		this.dateTimeFormat = dateTimeFormat;
	}

	public Boolean getStorePhoneNumber() {
		return storePhoneNumber;
	}

	public void setStorePhoneNumber(Boolean storePhoneNumber) {
		this.storePhoneNumber = storePhoneNumber;
	}

	public Boolean getTrackEmail() {
		return trackEmail;
	}

	public void setTrackEmail(Boolean trackEmail) {
		this.trackEmail = trackEmail;
	}

	public Boolean getTrackFirstName() {
		return trackFirstName;
	}

	public void setTrackFirstName(Boolean trackFirstName) {
		this.trackFirstName = trackFirstName;
	}

	public Boolean getTrackLastName() {
		return trackLastName;
	}

	public void setTrackLastName(Boolean trackLastName) {
		this.trackLastName = trackLastName;
	}

	public Boolean getTrackMobilePhoneNr() {
		return trackMobilePhoneNr;
	}

	public void setTrackMobilePhoneNr(Boolean trackMobilePhoneNr) {
		this.trackMobilePhoneNr = trackMobilePhoneNr;
	}

	public Boolean getTrackSecSignId() {
		return trackSecSignId;
	}

	/**
	 * Stores the value as given; null is kept and getTrackSecSignId returns it as null.
	 */
	public void setTrackSecSignId(Boolean trackSecSignId) {
		this.trackSecSignId = trackSecSignId;
	}
}
