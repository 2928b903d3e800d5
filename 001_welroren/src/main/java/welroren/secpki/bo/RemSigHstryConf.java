package welroren.secpki.bo;

import java.util.Date;

import welroren.secsignerext.Entity;

/**
 * Stored rem sig hstry conf (table RemSigHstryConf).
 */
public class RemSigHstryConf extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "orgId", "modifiedByUserId", "modificationDate", "enabled", "deleteAfterDays", "logUserName", "logUserFirstName", "logUserLastName", "logUserEmailAddr", "logMobilePhoneNr", "logUserDepartment", "logBrowserIpAddr", "logBrowserUserAgent", "logDocumentName", "logSignatureType", "uiDateFormat", "exportDateFormat", "exportOrder", "exportLanguageId", "filterRemSigActTypeIds", "nullAttributes", "includedFields", "deletionPeriod", "includeUserData", "includeDocumentData", "includeIdentData", "includeBrowserData", "includeSmsData", "includeWorkflowData", "includeActionData", "includeSignatureData", "csvExportEnabled", "pdfExportEnabled", "dateFormat", "logUsername", "logFirstname", "logSurname", "logMail", "logSmsCount", "logDepartment", "logIpAddress", "logUserAgent", "logWorkflowDoc", "logWorkflowAction", "exportHeader", "exportFields", "actionTypeFilter", "dateTimeFormat", "storePhoneNumber" };

	private Long orgId;
	private Long modifiedByUserId;
	private Date modificationDate;
	private Boolean enabled;
	private Integer deleteAfterDays;
	private String logUserName;
	private String logUserFirstName;
	private String logUserLastName;
	private String logUserEmailAddr;
	private String logMobilePhoneNr;
	private String logUserDepartment;
	private String logBrowserIpAddr;
	private String logBrowserUserAgent;
	private String logDocumentName;
	private Integer logSignatureType;
	private String uiDateFormat;
	private String exportDateFormat;
	private Integer exportOrder;
	private Long exportLanguageId;
	private Long filterRemSigActTypeIds;
	private String nullAttributes;
	private String includedFields;
	private Integer deletionPeriod;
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
	private Boolean logUsername;
	private Boolean logFirstname;
	private Boolean logSurname;
	private Boolean logMail;
	private Boolean logSmsCount;
	private Boolean logDepartment;
	private Boolean logIpAddress;
	private Boolean logUserAgent;
	private Boolean logWorkflowDoc;
	private Boolean logWorkflowAction;
	private String exportHeader;
	private String exportFields;
	private String actionTypeFilter;
	private String dateTimeFormat;
	private Integer storePhoneNumber;

	@Override
	public String[] defAttributes() {
		return attributeNames;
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

	public Boolean getEnabled() {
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

	public String getLogUserName() {
		return logUserName;
	}

	public void setLogUserName(String logUserName) {
		this.logUserName = logUserName;
	}

	public String getLogUserFirstName() {
		return logUserFirstName;
	}

	public void setLogUserFirstName(String logUserFirstName) {
		this.logUserFirstName = logUserFirstName;
	}

	public String getLogUserLastName() {
		return logUserLastName;
	}

	public void setLogUserLastName(String logUserLastName) {
		this.logUserLastName = logUserLastName;
	}

	public String getLogUserEmailAddr() {
		return logUserEmailAddr;
	}

	public void setLogUserEmailAddr(String logUserEmailAddr) {
		this.logUserEmailAddr = logUserEmailAddr;
	}

	public String getLogMobilePhoneNr() {
		return logMobilePhoneNr;
	}

	public void setLogMobilePhoneNr(String logMobilePhoneNr) {
		this.logMobilePhoneNr = logMobilePhoneNr;
	}

	public String getLogUserDepartment() {
		return logUserDepartment;
	}

	public void setLogUserDepartment(String logUserDepartment) {
		this.logUserDepartment = logUserDepartment;
	}

	public String getLogBrowserIpAddr() {
		return logBrowserIpAddr;
	}

	public void setLogBrowserIpAddr(String logBrowserIpAddr) {
		this.logBrowserIpAddr = logBrowserIpAddr;
	}

	public String getLogBrowserUserAgent() {
		return logBrowserUserAgent;
	}

	public void setLogBrowserUserAgent(String logBrowserUserAgent) {
		this.logBrowserUserAgent = logBrowserUserAgent;
	}

	public String getLogDocumentName() {
		return logDocumentName;
	}

	public void setLogDocumentName(String logDocumentName) {
		this.logDocumentName = logDocumentName;
	}

	public Integer getLogSignatureType() {
		return logSignatureType;
	}

	public void setLogSignatureType(Integer logSignatureType) {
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

	public Integer getExportOrder() {
		return exportOrder;
	}

	public void setExportOrder(Integer exportOrder) {
		this.exportOrder = exportOrder;
	}

	public Long getExportLanguageId() {
		return exportLanguageId;
	}

	public void setExportLanguageId(Long exportLanguageId) {
		this.exportLanguageId = exportLanguageId;
	}

	public Long getFilterRemSigActTypeIds() {
		return filterRemSigActTypeIds;
	}

	public void setFilterRemSigActTypeIds(Long filterRemSigActTypeIds) {
		this.filterRemSigActTypeIds = filterRemSigActTypeIds;
	}

	public String getNullAttributes() {
		return nullAttributes;
	}

	public void setNullAttributes(String nullAttributes) {
		this.nullAttributes = nullAttributes;
	}

	public String getIncludedFields() {
		return includedFields;
	}

	public void setIncludedFields(String includedFields) {
		this.includedFields = includedFields;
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

	public Boolean getLogUsername() {
		return logUsername;
	}

	public void setLogUsername(Boolean logUsername) {
		this.logUsername = logUsername;
	}

	public Boolean getLogFirstname() {
		return logFirstname;
	}

	public void setLogFirstname(Boolean logFirstname) {
		this.logFirstname = logFirstname;
	}

	public Boolean getLogSurname() {
		return logSurname;
	}

	public void setLogSurname(Boolean logSurname) {
		this.logSurname = logSurname;
	}

	public Boolean getLogMail() {
		return logMail;
	}

	public void setLogMail(Boolean logMail) {
		this.logMail = logMail;
	}

	public Boolean getLogSmsCount() {
		return logSmsCount;
	}

	public void setLogSmsCount(Boolean logSmsCount) {
		this.logSmsCount = logSmsCount;
	}

	public Boolean getLogDepartment() {
		return logDepartment;
	}

	public void setLogDepartment(Boolean logDepartment) {
		this.logDepartment = logDepartment;
	}

	public Boolean getLogIpAddress() {
		return logIpAddress;
	}

	public void setLogIpAddress(Boolean logIpAddress) {
		this.logIpAddress = logIpAddress;
	}

	public Boolean getLogUserAgent() {
		return logUserAgent;
	}

	public void setLogUserAgent(Boolean logUserAgent) {
		this.logUserAgent = logUserAgent;
	}

	public Boolean getLogWorkflowDoc() {
		return logWorkflowDoc;
	}

	public void setLogWorkflowDoc(Boolean logWorkflowDoc) {
		this.logWorkflowDoc = logWorkflowDoc;
	}

	public Boolean getLogWorkflowAction() {
		return logWorkflowAction;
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

	public Integer getStorePhoneNumber() {
		return storePhoneNumber;
	}

	public void setStorePhoneNumber(Integer storePhoneNumber) {
		this.storePhoneNumber = storePhoneNumber;
	}
}
