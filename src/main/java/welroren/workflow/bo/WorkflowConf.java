/*
 * Holds one organisation's workflow configuration as nullable option fields and interprets parts
 * of it. Flag strings are read one character per position through parseFlag, which falls back to
 * Defaults.getDefaultFlags when the stored string is empty; isFlagEnabledInContext can use a
 * WorkflowContext's flags instead. Named settings come from a string map that setSettings must
 * supply before any getSetting-based method runs. Lookups fall back to InvalidationPolicy defaults
 * and become booleans, ints or exact-match checks. isExternalUserAllowed routes an assurance level
 * to one such check, buildSettingsMap overlays field-derived text on a copy of the defaults, and
 * validateSettings checks OrgId and the day-valued options.
 */
package welroren.workflow.bo;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import welroren.bo.BoErrorType;
import welroren.secsignerext.Defaults;
import welroren.secsignerext.Entity;
import welroren.secsignerext.InvalidationPolicy;
import welroren.secsignerext.Logger;
import welroren.secsignerext.ValidationException;
import welroren.secsignerext.StringUtils;

/**
 * Per-organisation workflow configuration entity. It is identified by OrgId and needs neither a
 * signature nor a document. It holds typed options, flag strings read by character position, and a
 * string map of named settings that falls back to InvalidationPolicy defaults.
 */
public class WorkflowConf extends Entity {

	/**
	 * Changing this value makes previously serialized instances fail to deserialize against this
	 * class.
	 */
	private static final long serialVersionUID = 20260330001L;

	/**
	 * The entity's identity, which getIdName reports as "OrgId". The implicit constructor leaves
	 * it null, so it must be set before validateSettings can pass.
	 */
	private Long orgId;
	/**
	 * No method in this class bounds these three Integer options, so the setters store null, zero
	 * or negative values as given.
	 */
	private Integer portfolioChckIntvl;
	private Integer portfolioLockDur;
	private Integer portfVirScanWait;
	/**
	 * Boolean options have three states: null means unset and stays distinct from false. The
	 * getters return the wrapper itself, so code that unboxes an unset value into a boolean throws
	 * NullPointerException. isSignerDelegationAllowed and isDirectDelegationEnabled show the
	 * null-as-false reading instead.
	 */
	private Boolean showSignByMeBtn;
	private Boolean showErrorCodes;
	private Boolean showDashbSplitView;
	private Boolean showTemplInDashbrd;
	private Boolean showWrkflInDashbrd;
	private Boolean showAdhcWrkflSplit;
	private Boolean showAgreeBtn;
	private Boolean showExtDocAccssMsg;
	private Boolean showPerProcuraSel;
	private Boolean signerAreVisible;
	/**
	 * Four deprecated fields (showPdfOnlyBtn, pdfOnly, mustSetRejectMsg, convertDocuments) still
	 * appear in attributeNames, so defAttributes keeps reporting them and their accessors remain
	 * callable.
	 */
	@Deprecated
	private Boolean showPdfOnlyBtn;
	@Deprecated
	private Boolean pdfOnly;
	private Boolean showCreateTsp;
	private Boolean createTsp;
	private Boolean showDownloadBtn;
	private Boolean showExtDwnlSignBtn;
	private Boolean showExtDwnlPortf;
	private Boolean sendExtDwnlLink;
	/**
	 * Stored as given; nothing in this class checks its range.
	 */
	private Integer extDwnlLinkLife;
	private Boolean showExtRmSigRegBtn;
	private Boolean showRmSigRegBtn;
	private Boolean showSignerOrdered;
	private Boolean signerOrdered;
	private Boolean useOptGroups;
	private Boolean allowInitials;
	private Boolean allowQRCode;
	private Boolean allowFieldCreation;
	private Boolean allowUser;
	private Boolean allowExternalUser;
	private Boolean allowUserGroups;
	private Boolean allowPlaceHolder;
	private Boolean allowPermalink;
	private Boolean allowSubstitutes;
	private Boolean allowDelegates;
	private Boolean allowClosures;
	private Boolean forbidSameSigner;
	private Boolean verifyStepsInCheck;
	private Boolean useWflNameAsFile;
	@Deprecated
	private Boolean mustSetRejectMsg;
	private Boolean mustSetInvalidMsg;
	private Boolean mustSetWrkflowName;
	private Boolean wrkflowNameUnique;
	private Boolean mustSetPlaceholder;
	private Boolean allowedWrkflAction;
	private Boolean visibleWrkflAction;
	private Boolean wrkflActionOrder;
	private Integer maxSizeMailAttach;
	/**
	 * isFlagEnabledFromSecond reads this as a flag string, and so does isFlagEnabledInContext when
	 * the context is null. A position is set only when its character is '1'.
	 */
	private String archiveMailAddress;
	/**
	 * isFlagEnabled reads this as a flag string, one flag per character position.
	 */
	private String archiveDocuments;
	private String archiveSignatures;
	/**
	 * isFlagEnabledFromThird reads this as a flag string, with the same per-position rule.
	 */
	private String archiveProtocol;
	private Boolean archiveVrfyReport;
	private Boolean mailAddressOnError;
	private Boolean mailAddressOnCancl;
	private Boolean infrmSignrOnFinish;
	private String infrmExtnOnFinish;
	private String infrmWflStOnFinish;
	private Boolean attachDocsOnFinish;
	private Integer attachSigsOnFinish;
	private Boolean attachProtOnFinish;
	private Boolean attachVrfyOnFinish;
	private Boolean infrmSignrOnCancel;
	private Integer infrmExtnOnCancel;
	private Integer infrmWflStOnCancel;
	private Integer attachDocsOnCancel;
	private Integer attachSigsOnCancel;
	private Boolean attachProtOnCancel;
	private Boolean attachVrfyOnCancel;
	private Boolean infrmSignrOnError;
	private Integer infrmExtnOnError;
	private Integer infrmWflStOnError;
	private Integer attachDocsOnError;
	private Integer attachSigsOnError;
	private Boolean attachProtOnError;
	private Boolean attachVrfyOnError;
	private Boolean infrmSignrOnUpdate;
	private Integer infrmExtnOnUpdate;
	private Integer infrmWflStOnUpdate;
	private Integer signAllProtocols;
	private Integer signAllDocuments;
	private Boolean sealConfigId;
	private Boolean externMustOtpSMS;
	private Boolean externMustOtpMail;
	private Boolean externClrSigAnnot;
	private Boolean refallowintern;
	private Long refallowextern;
	private Boolean extMailLanguageId;
	private Boolean mailDefaultLangId;
	private Boolean allowSigMismatch;

	/**
	 * Unlike the Boolean access options that follow, these two are Integers, and they are stored
	 * without any range check.
	 */
	private Integer allowAccessSmsOtp;
	private Integer allowAccessMailOtp;

	private Boolean allowAccessSecSign;
	private Boolean allowAccessPasswrd;
	private Boolean allowAccessEid;
	private Boolean allowAccessEidSgUp;

	private Boolean remindIntervalHrs;
	private Boolean maxReminderCount;
	private Boolean informIntervalHrs;
	private Boolean maxInformCount;
	private Boolean delInactiveAfter;
	private Integer delInArchiveAfter;
	private Integer wrkflowEditable;
	private Integer wrkflInvalidatable;
	private Integer wrkflInvalidbleExt;
	private Integer formReadOnly;
	private Integer useAutoSigPos;
	private Boolean useKIAutoSigPos;
	private Boolean autoSigPosDefault;
	private Boolean autoSigPosOnlyDocs;
	private Boolean showOthSigAnsOnSig;
	private Boolean allowWorkflowMsgs;
	@Deprecated
	private Boolean convertDocuments;
	private Boolean allowTemplOverride;
	/**
	 * isSignerDelegationAllowed reads this field and treats null as false.
	 */
	private Boolean allowsignerdelegat;
	/**
	 * isDirectDelegationEnabled reads this field and treats null as false.
	 */
	private Boolean signerautodelegate;
	private Boolean allowCustSender;
	private Boolean allowSimNamesEid;
	private Boolean allowPartialFnEid;
	private Boolean allowPartialLnEid;
	private Boolean enableDocProc;
	private Boolean docProcServerURL;
	private Boolean usersearchtenant;
	private Boolean usersearchcontinge;
	public Boolean usersearchaddressb;
	public Boolean allowRevokeDoc;
	private Boolean mustSetRevokeMsg;
	private String archiveBeforeDel;
	private Boolean allowSendPortfolio;
	private Boolean defRmndrFirstDays;
	private Boolean defExpirationDays;
	/**
	 * validateSettings reads this through getExpirationWarnDays and accepts only null or a value
	 * from 1 to 3650.
	 */
	private Integer expirationWarnDays;
	/**
	 * validateSettings accepts only null or a value from 1 to 3650 here. It also uses this value
	 * as the upper bound for settingKeys.
	 */
	private Integer infrmPartOnExpiry;

	/**
	 * validateSettings accepts only null or a value from 0 to 3650. When infrmPartOnExpiry is also
	 * set, the value must be strictly below it.
	 */
	private Integer settingKeys;
	private Boolean allowAccessSmsOtpFlag;

	/**
	 * Stays null until set through setSettings; every getSetting-based accessor throws
	 * IllegalStateException while it is null.
	 */
	private Map<String, String> settings;

	/**
	 * Returns the shared static array itself, so a caller that writes into it changes the
	 * attribute list for every instance.
	 */
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * Attribute names reported through defAttributes; the order here is the order callers receive.
	 */
	private static final String[] attributeNames = new String[]{"orgId", "dateChanged", "modifiedBy", "portfolioChckIntvl", "portfolioLockDur", "portfVirScanWait", "showSignByMeBtn", "showErrorCodes", "showDashbSplitView", "showTemplInDashbrd", "showWrkflInDashbrd", "showAdhcWrkflSplit", "showAgreeBtn", "showExtDocAccssMsg", "showPerProcuraSel", "signerAreVisible", "showPdfOnlyBtn", "pdfOnly", "showCreateTsp", "createTsp", "showDownloadBtn", "showExtDwnlSignBtn", "showExtDwnlPortf", "sendExtDwnlLink", "extDwnlLinkLife", "showExtRmSigRegBtn", "showRmSigRegBtn", "showSignerOrdered", "signerOrdered", "useOptGroups", "allowInitials", "allowQRCode", "allowFieldCreation", "allowUser", "allowExternalUser", "allowUserGroups", "allowPlaceHolder", "allowPermalink", "allowSubstitutes", "allowDelegates", "allowClosures", "forbidSameSigner", "verifyStepsInCheck", "useWflNameAsFile", "mustSetRejectMsg", "mustSetInvalidMsg", "mustSetWrkflowName", "wrkflowNameUnique", "mustSetPlaceholder", "workflowLifeSpan", "allowedWrkflAction", "visibleWrkflAction", "wrkflActionOrder", "usrNameIsMailAddr", "maxSizeMailAttach", "archiveMailAddress", "archiveDocuments", "archiveSignatures", "archiveProtocol", "archiveVrfyReport", "mailAddressOnError", "mailAddressOnCancl", "infrmSignrOnFinish", "infrmExtnOnFinish", "infrmWflStOnFinish", "attachDocsOnFinish", "attachSigsOnFinish", "attachProtOnFinish", "attachVrfyOnFinish", "infrmSignrOnCancel", "infrmExtnOnCancel", "infrmWflStOnCancel", "attachDocsOnCancel", "attachSigsOnCancel", "attachProtOnCancel", "attachVrfyOnCancel", "infrmSignrOnError", "infrmExtnOnError", "infrmWflStOnError", "attachDocsOnError", "attachSigsOnError", "attachProtOnError", "attachVrfyOnError", "infrmSignrOnUpdate", "infrmExtnOnUpdate", "infrmWflStOnUpdate", "signAllProtocols", "signAllDocuments", "sealConfigId", "externMustOtpSMS", "externMustOtpMail", "externClrSigAnnot", "refallowintern", "refallowextern", "extMailLanguageId", "mailDefaultLangId", "allowSigMismatch", "allowAccessSmsOtp", "allowAccessMailOtp", "allowAccessSecSign", "allowAccessPasswrd", "allowAccessEid", "allowAccessEidSgUp", "remindIntervalHrs", "maxReminderCount", "informIntervalHrs", "maxInformCount", "delInactiveAfter", "delInArchiveAfter", "wrkflowEditable", "wrkflInvalidatable", "wrkflInvalidbleExt", "formReadOnly", "useAutoSigPos", "useKIAutoSigPos", "autoSigPosDefault", "autoSigPosOnlyDocs", "showOthSigAnsOnSig", "allowWorkflowMsgs", "convertDocuments", "allowTemplOverride", "allowsignerdelegat", "signerautodelegate", "allowCustSender", "allowSimNamesEid", "allowPartialFnEid", "allowPartialLnEid", "enableDocProc", "docProcServerURL", "usersearchtenant", "usersearchcontinge", "usersearchaddressb", "allowRevokeDoc", "mustSetRevokeMsg", "archiveBeforeDel", "allowSendPortfolio", "defRmndrFirstDays", "defExpirationDays", "expirationWarnDays", "infrmPartOnExpiry"};

	/**
	 * Matches the field name used when validateSettings reports a missing OrgId.
	 */
	@Override
	public String getIdName() {
		return "OrgId";
	}

	/**
	 * Constant; no field of this configuration can make a signature required.
	 */
	public boolean isSignatureRequired() {
		return false;
	}

	/**
	 * Constant, like isSignatureRequired, and independent of every field.
	 */
	public boolean isDocumentRequired() {
		return false;
	}

    /**
     * Checks run in order and stop at the first failure. OrgId is required. Each day value, when
     * present, must lie within its range. When both are present, the warning value must be
     * strictly below the expiration value.
     */
	public void validateSettings() throws ValidationException {

    	// A missing OrgId is reported with BoErrorType.REQUIRED; the range checks below report
    	// only the field name.
    	if (getOrgId() == null) {
    		// This check runs first, so an instance without OrgId reports that error even when its
    		// day values are also out of range.
    		throw new ValidationException(this, "OrgId", BoErrorType.REQUIRED);
    	}
    	Integer defRmndrFirstDays = getExpirationWarnDays();
    	// Null means unset and is accepted; otherwise only 1..3650 passes, so 0 and negative
    	// values are rejected.
    	if(defRmndrFirstDays != null && (defRmndrFirstDays <= 0 || defRmndrFirstDays > 3650)){
    		throw new ValidationException(this, "defRmndrFirstDays");
    	}
    	// Same 1 to 3650 rule as the check above. The value is kept in defExpirationDays so the
    	// final comparison reuses it instead of calling the getter again.
    	Integer defExpirationDays = getInfrmPartOnExpiry();
    	if (defExpirationDays != null && (defExpirationDays <= 0 || defExpirationDays > 3650)) {
    		// Zero fails here, while the next check accepts zero for its own value.
    		throw new ValidationException(this, "defExpirationDays");
    	}
    	// Read once and reused by the last comparison, so both checks see the same value.
    	Integer expirationWarnDays = getSettingKeys();
    	// Unlike the two checks above, zero is allowed here, giving the range 0..3650.
    	if (expirationWarnDays != null && (expirationWarnDays < 0 || expirationWarnDays > 3650)) {
    		throw new ValidationException(this, "expirationWarnDays");
    	}
    	// With expiration 30, a warning of 30 or more is rejected and 29 is accepted. When either
    	// value is null, this check is skipped.
    	if (defExpirationDays != null && expirationWarnDays != null 
    			&& expirationWarnDays >= defExpirationDays) {
    		// Only values that already passed their range checks reach this point, so an
    		// expiration of 1 allows only a warning of exactly 0.
    		throw new ValidationException(this, "expirationWarnDays");
    	}
    }
    
    public Long getOrgId() {
		return orgId;
	}
    
	/**
	 * No check here; a null id is caught only when validateSettings runs.
	 */
	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Integer getPortfolioChckIntvl() {
		return portfolioChckIntvl;
	}
	
	public void setPortfolioChckIntvl(Integer portfolioChckIntvl) {
		this.portfolioChckIntvl = portfolioChckIntvl;
	}

	public Integer getPortfolioLockDur() {
		return portfolioLockDur;
	}

	public void setPortfolioLockDur(Integer portfolioLockDur) {
		this.portfolioLockDur = portfolioLockDur;
	}

	public Integer getPortfVirScanWait() {
		return portfVirScanWait;
	}

	public void setPortfVirScanWait(Integer portfVirScanWait) {
		this.portfVirScanWait = portfVirScanWait;
	}

	public Boolean getShowSignByMeBtn() {
		return showSignByMeBtn;
	}

	public void setShowSignByMeBtn(Boolean showSignByMeBtn) {
		this.showSignByMeBtn = showSignByMeBtn;
	}

	public Boolean getShowErrorCodes() {
		return showErrorCodes;
	}

	public void setShowErrorCodes(Boolean showErrorCodes) {
		this.showErrorCodes = showErrorCodes;
	}

	public Boolean getShowDashbSplitView() {
		return showDashbSplitView;
	}

	public void setShowDashbSplitView(Boolean showDashbSplitView) {
		this.showDashbSplitView = showDashbSplitView;
	}

	public Boolean getShowTemplInDashbrd() {
		return showTemplInDashbrd;
	}

	public void setShowTemplInDashbrd(Boolean showTemplInDashbrd) {
		this.showTemplInDashbrd = showTemplInDashbrd;
	}

	public void setShowWrkflInDashbrd(Boolean showWrkflInDashbrd) {
		this.showWrkflInDashbrd = showWrkflInDashbrd;
	}

	public void setShowAdhcWrkflSplit(Boolean showAdhcWrkflSplit) {
		this.showAdhcWrkflSplit = showAdhcWrkflSplit;
	}

	public void setShowAgreeBtn(Boolean showAgreeBtn) {
		this.showAgreeBtn = showAgreeBtn;
	}

	public void setShowExtDocAccssMsg(Boolean showExtDocAccssMsg) {
		this.showExtDocAccssMsg = showExtDocAccssMsg;
	}

	public void setShowPerProcuraSel(Boolean showPerProcuraSel) {
		this.showPerProcuraSel = showPerProcuraSel;
	}
	
	public Boolean getSignerAreVisible() {
		return signerAreVisible;
	}

	public void setSignerAreVisible(Boolean signerAreVisible) {
		this.signerAreVisible = signerAreVisible;
	}

	/**
	 * Deprecated; the field it writes is still listed in attributeNames.
	 */
	@Deprecated
	public void setShowPdfOnlyBtn(Boolean showPdfOnlyBtn) {
		this.showPdfOnlyBtn = showPdfOnlyBtn;
	}
	
	@Deprecated
	public Boolean isPdfOnly() {
		return pdfOnly;
	}

	@Deprecated
	public void setPdfOnly(Boolean pdfOnly) {
		this.pdfOnly = pdfOnly;
	}

	public void setShowCreateTsp(Boolean showCreateTsp) {
		this.showCreateTsp = showCreateTsp;
	}
	
	public Boolean getCreateTsp() {
		return createTsp;
	}

	public void setCreateTsp(Boolean createTsp) {
		this.createTsp = createTsp;
	}

	public void setShowDownloadBtn(Boolean showDownloadBtn) {
		this.showDownloadBtn = showDownloadBtn;
	}

	public Boolean getShowExtDwnlSignBtn() {
		return showExtDwnlSignBtn;
	}

	public void setShowExtDwnlSignBtn(Boolean showExtDwnlSignBtn) {
		this.showExtDwnlSignBtn = showExtDwnlSignBtn;
	}

	public void setShowExtDwnlPortf(Boolean showExtDwnlPortf) {
		this.showExtDwnlPortf = showExtDwnlPortf;
	}

	public Boolean getSendExtDwnlLink() {
		return sendExtDwnlLink;
	}

	public void setSendExtDwnlLink(Boolean sendExtDwnlLink) {
		this.sendExtDwnlLink = sendExtDwnlLink;
	}

	public Integer getExtDwnlLinkLife() {
		return extDwnlLinkLife;
	}

	public void setExtDwnlLinkLife(Integer extDwnlLinkLife) {
		this.extDwnlLinkLife = extDwnlLinkLife;
	}

	public Boolean getShowExtRmSigRegBtn() {
		return showExtRmSigRegBtn;
	}

	public void setShowExtRmSigRegBtn(Boolean showExtRmSigRegBtn) {
		this.showExtRmSigRegBtn = showExtRmSigRegBtn;
	}

	public void setShowRmSigRegBtn(Boolean showRmSigRegBtn) {
		this.showRmSigRegBtn = showRmSigRegBtn;
	}

	public Boolean getShowSignerOrdered() {
		return showSignerOrdered;
	}

	public void setShowSignerOrdered(Boolean showSignerOrdered) {
		this.showSignerOrdered = showSignerOrdered;
	}

	public Boolean getSignerOrdered() {
		return signerOrdered;
	}

	public void setSignerOrdered(Boolean signerOrdered) {
		this.signerOrdered = signerOrdered;
	}

	public void setUseOptGroups(Boolean useOptGroups) {
		this.useOptGroups = useOptGroups;
	}

	public Boolean getAllowInitials() {
		return allowInitials;
	}

	public void setAllowInitials(Boolean allowInitials) {
		this.allowInitials = allowInitials;
	}

	public void setAllowQRCode(Boolean allowQRCode) {
		this.allowQRCode = allowQRCode;
	}

	public void setAllowFieldCreation(Boolean allowFieldCreation) {
		this.allowFieldCreation = allowFieldCreation;
	}

	public void setAllowUser(Boolean allowUser) {
		this.allowUser = allowUser;
	}

	public void setAllowExternalUser(Boolean allowExternalUser) {
		this.allowExternalUser = allowExternalUser;
	}

	public void setAllowUserGroups(Boolean allowUserGroups) {
		this.allowUserGroups = allowUserGroups;
	}

	public Boolean getAllowPlaceHolder() {
		return allowPlaceHolder;
	}

	public void setAllowPlaceHolder(Boolean allowPlaceHolder) {
		this.allowPlaceHolder = allowPlaceHolder;
	}
	
	public Boolean getAllowPermalink() {
		return allowPermalink;
	}

	public void setAllowPermalink(Boolean allowPermalink) {
		this.allowPermalink = allowPermalink;
	}

	public Boolean getAllowSubstitutes() {
		return allowSubstitutes;
	}

	public void setAllowSubstitutes(Boolean allowSubstitutes) {
		this.allowSubstitutes = allowSubstitutes;
	}

	public Boolean getAllowDelegates() {
		return allowDelegates;
	}

	public void setAllowDelegates(Boolean allowDelegates) {
		this.allowDelegates = allowDelegates;
	}

	public Boolean getAllowClosures() {
		return allowClosures;
	}

	public void setAllowClosures(Boolean allowClosures) {
		this.allowClosures = allowClosures;
	}

	public Boolean getForbidSameSigner() {
		return forbidSameSigner;
	}

	public void setForbidSameSigner(Boolean forbidSameSigner) {
		this.forbidSameSigner = forbidSameSigner;
	}

	public Boolean getVerifyStepsInCheck() {
		return verifyStepsInCheck;
	}

	public void setVerifyStepsInCheck(Boolean verifyStepsInCheck) {
		this.verifyStepsInCheck = verifyStepsInCheck;
	}

	@Deprecated
	public Boolean getMustSetRejectMsg() {
		return mustSetRejectMsg;
	}

	@Deprecated
	public void setMustSetRejectMsg(Boolean mustSetRejectMsg) {
		this.mustSetRejectMsg = mustSetRejectMsg;
	}
	
	public Boolean getMustSetInvalidMsg() {
		return mustSetInvalidMsg;
	}

	public void setMustSetInvalidMsg(Boolean mustSetInvalidMsg) {
		this.mustSetInvalidMsg = mustSetInvalidMsg;
	}

	public Boolean getMustSetWrkflowName() {
		return mustSetWrkflowName;
	}

	public void setMustSetWrkflowName(Boolean mustSetWrkflowName) {
		this.mustSetWrkflowName = mustSetWrkflowName;
	}

	public Boolean getWrkflowNameUnique() {
		return wrkflowNameUnique;
	}

	public void setWrkflowNameUnique(Boolean wrkflowNameUnique) {
		this.wrkflowNameUnique = wrkflowNameUnique;
	}

	public Boolean getMustSetPlaceholder() {
		return mustSetPlaceholder;
	}

	public void setMustSetPlaceholder(Boolean mustSetPlaceholder) {
		this.mustSetPlaceholder = mustSetPlaceholder;
	}
	
	public void setAllowedWrkflAction(Boolean allowedWrkflAction) {
		this.allowedWrkflAction = allowedWrkflAction;
	}

	public Boolean getVisibleWrkflAction() {
		return visibleWrkflAction;
	}

	public void setVisibleWrkflAction(Boolean visibleWrkflAction) {
		this.visibleWrkflAction = visibleWrkflAction;
	}

	public Boolean getWrkflActionOrder() {
		return wrkflActionOrder;
	}

	public void setWrkflActionOrder(Boolean wrkflActionOrder) {
		this.wrkflActionOrder = wrkflActionOrder;
	}

	public Integer getMaxSizeMailAttach() {
		return maxSizeMailAttach;
	}

	public void setMaxSizeMailAttach(Integer maxSizeMailAttach) {
		this.maxSizeMailAttach = maxSizeMailAttach;
	}

	public String getArchiveMailAddress() {
		return archiveMailAddress;
	}
	
	/**
	 * A null or empty value makes isFlagEnabledFromSecond use Defaults.getDefaultFlags in full. A
	 * partial string such as "1" is not padded from the defaults, so every position after the
	 * first reads false.
	 */
	public void setArchiveMailAddress(String archiveMailAddress) {
		this.archiveMailAddress = archiveMailAddress;
	}
	
	public String getArchiveDocuments() {
		return archiveDocuments;
	}
	
	/**
	 * Same fallback as setArchiveMailAddress, applied to the string that isFlagEnabled reads.
	 */
	public void setArchiveDocuments(String archiveDocuments) {
		this.archiveDocuments = archiveDocuments;
	}
	
	public String getArchiveSignatures() {
		return archiveSignatures;
	}

	public Boolean getAllowExternalUser() {
		return allowExternalUser;
	}

	public Boolean getAllowUserGroups() {
		return allowUserGroups;
	}

	public void setArchiveSignatures(String archiveSignatures) {
		this.archiveSignatures = archiveSignatures;
	}

	public String getArchiveProtocol() {
		return archiveProtocol;
	}

	/**
	 * Feeds isFlagEnabledFromThird, with the same rule that an empty value means the whole default
	 * string.
	 */
	public void setArchiveProtocol(String archiveProtocol) {
		this.archiveProtocol = archiveProtocol;
	}

	public Boolean getArchiveVrfyReport() {
		return archiveVrfyReport;
	}

	public void setArchiveVrfyReport(Boolean archiveVrfyReport) {
		this.archiveVrfyReport = archiveVrfyReport;
	}
	
	public Boolean getMailAddressOnError() {
		return mailAddressOnError;
	}

	public void setMailAddressOnError(Boolean mailAddressOnError) {
		this.mailAddressOnError = mailAddressOnError;
	}

	public Boolean getMailAddressOnCancl() {
		return mailAddressOnCancl;
	}
	
	public void setMailAddressOnCancl(Boolean mailAddressOnCancl) {
		this.mailAddressOnCancl = mailAddressOnCancl;
	}
	
	public Boolean getInfrmSignrOnFinish() {
		return infrmSignrOnFinish;
	}

	public void setInfrmSignrOnFinish(Boolean infrmSignrOnFinish) {
		this.infrmSignrOnFinish = infrmSignrOnFinish;
	}

	public String getInfrmExtnOnFinish() {
		return infrmExtnOnFinish;
	}
	
	public void setInfrmExtnOnFinish(String infrmExtnOnFinish) {
		this.infrmExtnOnFinish = infrmExtnOnFinish;
	}
	
	public String getInfrmWflStOnFinish() {
		return infrmWflStOnFinish;
	}

	public void setInfrmWflStOnFinish(String infrmWflStOnFinish) {
		this.infrmWflStOnFinish = infrmWflStOnFinish;
	}

	public Boolean getAttachDocsOnFinish() {
		return attachDocsOnFinish;
	}
	
	public void setAttachDocsOnFinish(Boolean attachDocsOnFinish) {
		this.attachDocsOnFinish = attachDocsOnFinish;
	}
	
	public Integer getAttachSigsOnFinish() {
		return attachSigsOnFinish;
	}

	public void setAttachSigsOnFinish(Integer attachSigsOnFinish) {
		this.attachSigsOnFinish = attachSigsOnFinish;
	}

	public Boolean getAttachProtOnFinish() {
		return attachProtOnFinish;
	}
	
	public void setAttachProtOnFinish(Boolean attachProtOnFinish) {
		this.attachProtOnFinish = attachProtOnFinish;
	}
	
	public Boolean getAttachVrfyOnFinish() {
		return attachVrfyOnFinish;
	}

	public void setAttachVrfyOnFinish(Boolean attachVrfyOnFinish) {
		this.attachVrfyOnFinish = attachVrfyOnFinish;
	}

	public Boolean getInfrmSignrOnCancel() {
		return infrmSignrOnCancel;
	}
	
	public void setInfrmSignrOnCancel(Boolean infrmSignrOnCancel) {
		this.infrmSignrOnCancel = infrmSignrOnCancel;
	}
	
	public Integer getInfrmExtnOnCancel() {
		return infrmExtnOnCancel;
	}
	
	public void setInfrmExtnOnCancel(Integer infrmExtnOnCancel) {
		this.infrmExtnOnCancel = infrmExtnOnCancel;
	}
	
	public Integer getInfrmWflStOnCancel() {
		return infrmWflStOnCancel;
	}

	public void setInfrmWflStOnCancel(Integer infrmWflStOnCancel) {
		this.infrmWflStOnCancel = infrmWflStOnCancel;
	}

	public Integer getAttachDocsOnCancel() {
		return attachDocsOnCancel;
	}
	
	public void setAttachDocsOnCancel(Integer attachDocsOnCancel) {
		this.attachDocsOnCancel = attachDocsOnCancel;
	}
	
	public Integer getAttachSigsOnCancel() {
		return attachSigsOnCancel;
	}

	public void setAttachSigsOnCancel(Integer attachSigsOnCancel) {
		this.attachSigsOnCancel = attachSigsOnCancel;
	}
	
	public Boolean getAttachProtOnCancel() {
		return attachProtOnCancel;
	}
	
	public void setAttachProtOnCancel(Boolean attachProtOnCancel) {
		this.attachProtOnCancel = attachProtOnCancel;
	}
	
	public Boolean getAttachVrfyOnCancel() {
		return attachVrfyOnCancel;
	}

	public void setAttachVrfyOnCancel(Boolean attachVrfyOnCancel) {
		this.attachVrfyOnCancel = attachVrfyOnCancel;
	}

	public Boolean getInfrmSignrOnError() {
		return infrmSignrOnError;
	}
	
	public void setInfrmSignrOnError(Boolean infrmSignrOnError) {
		this.infrmSignrOnError = infrmSignrOnError;
	}
	
	public Integer getInfrmExtnOnError() {
		return infrmExtnOnError;
	}
	
	public void setInfrmExtnOnError(Integer infrmExtnOnError) {
		this.infrmExtnOnError = infrmExtnOnError;
	}
	
	public Integer getInfrmWflStOnError() {
		return infrmWflStOnError;
	}

	public Integer getAttachDocsOnError() {
		return attachDocsOnError;
	}

	public void setAttachDocsOnError(Integer attachDocsOnError) {
		this.attachDocsOnError = attachDocsOnError;
	}
	
	public Integer getAttachSigsOnError() {
		return attachSigsOnError;
	}
	
	public void setAttachSigsOnError(Integer attachSigsOnError) {
		this.attachSigsOnError = attachSigsOnError;
	}

	public Boolean getAttachProtOnError() {
		return attachProtOnError;
	}

	public void setAttachProtOnError(Boolean attachProtOnError) {
		this.attachProtOnError = attachProtOnError;
	}

	public Boolean getAttachVrfyOnError() {
		return attachVrfyOnError;
	}
	
	public void setAttachVrfyOnError(Boolean attachVrfyOnError) {
		this.attachVrfyOnError = attachVrfyOnError;
	}

	public Boolean getInfrmSignrOnUpdate() {
		return infrmSignrOnUpdate;
	}

	public void setInfrmSignrOnUpdate(Boolean infrmSignrOnUpdate) {
		this.infrmSignrOnUpdate = infrmSignrOnUpdate;
	}
	
	public Integer getInfrmExtnOnUpdate() {
		return infrmExtnOnUpdate;
	}
	
	public void setInfrmExtnOnUpdate(Integer infrmExtnOnUpdate) {
		this.infrmExtnOnUpdate = infrmExtnOnUpdate;
	}
	
	public Integer getInfrmWflStOnUpdate() {
		return infrmWflStOnUpdate;
	}
	
	public Integer getSignAllProtocols() {
		return signAllProtocols;
	}
	
	public void setSignAllProtocols(Integer signAllProtocols) {
		this.signAllProtocols = signAllProtocols;
	}
	
	public Integer getSignAllDocuments() {
		return signAllDocuments;
	}
	
	public void setSignAllDocuments(Integer signAllDocuments) {
		this.signAllDocuments = signAllDocuments;
	}
	
	public Boolean getSealConfigId() {
		return sealConfigId;
	}

	public void setSealConfigId(Boolean sealConfigId) {
		this.sealConfigId = sealConfigId;
	}
	
	public Boolean getExternMustOtpSMS() {
		return externMustOtpSMS;
	}
	
	public void setExternMustOtpSMS(Boolean externMustOtpSMS) {
		this.externMustOtpSMS = externMustOtpSMS;
	}
	
	public void setExternMustOtpMail(Boolean externMustOtpMail) {
		this.externMustOtpMail = externMustOtpMail;
	}
	
	public Boolean getRefallowintern() {
		return refallowintern;
	}
	
	public void setExternClrSigAnnot(Boolean externClrSigAnnot) {
		this.externClrSigAnnot = externClrSigAnnot;
	}
	
	public Boolean getExternClrSigAnnot() {
		return externClrSigAnnot;
	}
	
	public void setRefallowintern(Boolean refallowintern) {
		this.refallowintern = refallowintern;
	}

	public Long getRefallowextern() {
		return refallowextern;
	}
	
	public void setRefallowextern(Long refallowextern) {
		this.refallowextern = refallowextern;
	}
	
	public Boolean getExtMailLanguageId() {
		return extMailLanguageId;
	}

	public void setExtMailLanguageId(Boolean extMailLanguageId) {
		this.extMailLanguageId = extMailLanguageId;
	}

	public Boolean getMailDefaultLangId() {
		return mailDefaultLangId;
	}
	
	public void setMailDefaultLangId(Boolean mailDefaultLangId) {
		this.mailDefaultLangId = mailDefaultLangId;
	}
	
	public Boolean getAllowSigMismatch() {
		return allowSigMismatch;
	}
	
	public void setAllowSigMismatch(Boolean allowSigMismatch) {
		this.allowSigMismatch = allowSigMismatch;
	}
	
	public Integer getAllowAccessSmsOtp() {
		return allowAccessSmsOtp;
	}
	
	public void setAllowAccessSmsOtp(Integer allowAccessSmsOtp) {
		this.allowAccessSmsOtp = allowAccessSmsOtp;
	}
	
	public Integer getAllowAccessMailOtp() {
		return allowAccessMailOtp;
	}
	
	public void setAllowAccessMailOtp(Integer allowAccessMailOtp) {
		this.allowAccessMailOtp = allowAccessMailOtp;
	}
	
	public void setAllowAccessSecSign(Boolean allowAccessSecSign) {
		this.allowAccessSecSign = allowAccessSecSign;
	}

	public void setAllowAccessPasswrd(Boolean allowAccessPasswrd) {
		this.allowAccessPasswrd = allowAccessPasswrd;
	}

	public void setAllowAccessEid(Boolean allowAccessEid) {
		this.allowAccessEid = allowAccessEid;
	}
	
	public void setAllowAccessEidSgUp(Boolean allowAccessEidSgUp) {
		this.allowAccessEidSgUp = allowAccessEidSgUp;
	}

	public void setRemindIntervalHrs(Boolean remindIntervalHrs) {
		this.remindIntervalHrs = remindIntervalHrs;
	}
	
	public void setDelInactiveAfter(Boolean delInactiveAfter) {
		this.delInactiveAfter = delInactiveAfter;
	}
	
	public Boolean getUseWflNameAsFile() {
		return useWflNameAsFile;
	}
	
	public void setUseWflNameAsFile(Boolean useWflNameAsFile) {
		this.useWflNameAsFile = useWflNameAsFile;
	}
	
	public Integer getDelInArchiveAfter() {
		return delInArchiveAfter;
	}
	
	public void setDelInArchiveAfter(Integer delInArchiveAfter) {
		this.delInArchiveAfter = delInArchiveAfter;
	}
	
	public Integer getWrkflowEditable() {
		return wrkflowEditable;
	}
	
	public void setWrkflowEditable(Integer wrkflowEditable) {
		this.wrkflowEditable = wrkflowEditable;
	}

	public Integer getWrkflInvalidatable() {
		return wrkflInvalidatable;
	}
	
	public void setWrkflInvalidatable(Integer wrkflInvalidatable) {
		this.wrkflInvalidatable = wrkflInvalidatable;
	}

	public Integer getWrkflInvalidbleExt() {
		return wrkflInvalidbleExt;
	}
	
	public void setWrkflInvalidbleExt(Integer wrkflInvalidbleExt) {
		this.wrkflInvalidbleExt = wrkflInvalidbleExt;
	}

	public Integer getFormReadOnly() {
		return formReadOnly;
	}

	public void setFormReadOnly(Integer formReadOnly) {
		this.formReadOnly = formReadOnly;
	}

	public Integer getUseAutoSigPos() {
		return useAutoSigPos;
	}
	
	public void setUseAutoSigPos(Integer useAutoSigPos) {
		this.useAutoSigPos = useAutoSigPos;
	}
	
	public void setUseKIAutoSigPos(Boolean useKIAutoSigPos) {
		this.useKIAutoSigPos = useKIAutoSigPos;
	}

	public Boolean getAutoSigPosDefault() {
		return autoSigPosDefault;
	}
	
	public void setAutoSigPosDefault(Boolean autoSigPosDefault) {
		this.autoSigPosDefault = autoSigPosDefault;
	}
	
	public Boolean getAutoSigPosOnlyDocs() {
		return autoSigPosOnlyDocs;
	}
	
	public void setAutoSigPosOnlyDocs(Boolean autoSigPosOnlyDocs) {
		this.autoSigPosOnlyDocs = autoSigPosOnlyDocs;
	}
	
	public Boolean getDocProcServerURL() {
		return docProcServerURL;
	}

	public void setDocProcServerURL(Boolean docProcServerURL) {
		this.docProcServerURL = docProcServerURL;
	}

	public Boolean getShowOthSigAnsOnSig() {
		return showOthSigAnsOnSig;
	}
	
	public void setShowOthSigAnsOnSig(Boolean showOthSigAnsOnSig) {
		this.showOthSigAnsOnSig = showOthSigAnsOnSig;
	}

	@Deprecated
	public void setConvertDocuments(Boolean convertDocuments) {
		this.convertDocuments = convertDocuments;
	}
	
	public Boolean getAllowTemplOverride() {
		return allowTemplOverride;
	}
	
	public void setAllowTemplOverride(Boolean allowTemplOverride) {
		this.allowTemplOverride = allowTemplOverride;
	}

	/**
	 * Raw value, possibly null; isSignerDelegationAllowed gives the null-safe boolean.
	 */
	public Boolean getAllowsignerdelegat() {
		return allowsignerdelegat;
	}
	
	public void setAllowsignerdelegat(Boolean allowsignerdelegat) {
		this.allowsignerdelegat = allowsignerdelegat;
	}
	
	public void setUsersearchtenant(Boolean usersearchtenant) {
		this.usersearchtenant = usersearchtenant;
	}

	public Boolean getUsersearchtenant() {
		return usersearchtenant;
	}

	/** Whether signers may delegate their step (allowsignerdelegat). */
	public boolean isSignerDelegationAllowed() {
		// Boolean.TRUE.equals avoids unboxing, so a null field reads as false instead of throwing.
		return Boolean.TRUE.equals(allowsignerdelegat);
	}

	/** Whether a delegation takes effect at once, without an approval (signerautodelegate). */
	public boolean isDirectDelegationEnabled() {
		// Same null-as-false reading as isSignerDelegationAllowed.
		return Boolean.TRUE.equals(signerautodelegate);
	}

	/**
	 * Raw value, possibly null; isDirectDelegationEnabled gives the null-safe boolean.
	 */
	public Boolean getSignerautodelegate() {
		return signerautodelegate;
	}
	
	public void setSignerautodelegate(Boolean signerautodelegate) {
		this.signerautodelegate = signerautodelegate;
	}
	
	public Boolean getAllowCustSender() {
		return allowCustSender;
	}
	
	public void setAllowCustSender(Boolean allowCustSender) {
		this.allowCustSender = allowCustSender;
	}
	
	public void setAllowSimNamesEid(Boolean allowSimNamesEid) {
		this.allowSimNamesEid = allowSimNamesEid;
	}
	
	public Integer getExpirationWarnDays() {
		return expirationWarnDays;
	}

	/**
	 * No range check here; validateSettings applies the 1 to 3650 rule to the stored value.
	 */
	public void setExpirationWarnDays(Integer expirationWarnDays) {
		this.expirationWarnDays = expirationWarnDays;
	}
	
	public Integer getInfrmPartOnExpiry() {
		return infrmPartOnExpiry;
	}

	/**
	 * validateSettings checks this value against 1 to 3650 and uses it as the bound for
	 * settingKeys.
	 */
	public void setInfrmPartOnExpiry(Integer infrmPartOnExpiry) {
		this.infrmPartOnExpiry = infrmPartOnExpiry;
	}

	public Integer getSettingKeys() {
		return settingKeys;
	}

	/**
	 * validateSettings checks this value against 0 to 3650 and, when infrmPartOnExpiry is set,
	 * against that bound as well.
	 */
	public void setSettingKeys(Integer settingKeys) {
		this.settingKeys = settingKeys;
	}
	
	public Boolean getAllowAccessSmsOtpFlag() {
		return allowAccessSmsOtpFlag;
	}
	
	/**
	 * Reads one position of a flag string as a boolean. Only the character '1' counts as set; any
	 * other character, or a position past the end, reads as false.
	 */
	private static boolean parseFlag(String value, int index, String defaultValue) {

		// index 18 never carries a flag
		if (index == 18) {
			return false;
		}

		// An empty stored value falls back to defaultValue as a whole, so a stored string with
		// only some positions set is never merged with the defaults.
		if (StringUtils.isEmpty(value)) {
			value = defaultValue;
		}

		// Keeps charAt within bounds. For "0110", index 1 gives true, index 3 gives false, and
		// index 7 or -1 gives false.
		if (index < 0 || index > value.length() - 1) {
			// If defaultValue is also null, value.length() throws NullPointerException instead of
			// returning false.
			return false;
		}

		// Example with an empty stored value and a default of "0010": index 2 gives true and index
		// 1 gives false.
		return value.charAt(index) == '1';
		
	}

	/**
	 * Reads the flag string returned by getArchiveDocuments; when that is empty,
	 * Defaults.getDefaultFlags applies.
	 */
	public boolean isFlagEnabled(int index) {
		// Example: with archiveDocuments "01", index 1 gives true and index 0 gives false. When
		// archiveDocuments is null, the answer depends only on the defaults.
		return parseFlag(getArchiveDocuments(), index, Defaults.getDefaultFlags());
	}
	
	/**
	 * Same as isFlagEnabled but reads the string returned by getArchiveMailAddress.
	 */
	public boolean isFlagEnabledFromSecond(int index) {
		return parseFlag(getArchiveMailAddress(), index, Defaults.getDefaultFlags());
	}

	/**
	 * Same as isFlagEnabled but reads the string returned by getArchiveProtocol.
	 */
	public boolean isFlagEnabledFromThird(int index) {
		return parseFlag(getArchiveProtocol(), index, Defaults.getDefaultFlags());
	}

	/**
	 * Maps an assurance level to its external-user permission. Any level not listed returns false,
	 * and level 18 always returns false.
	 */
	public boolean isExternalUserAllowed(int assuranceLevel) {

		// Each listed level except 18 reads the settings map, so for those levels this throws
		// IllegalStateException until setSettings has supplied a map. Level 18 and unlisted levels
		// return false without touching the map.
		switch (assuranceLevel) {
		case 2:
			// With no explicit entry and no non-empty default for the key, levels 2, 9 and 24 give
			// true, while 8, 17 and 10000 give false.
			return isExternalUserSimpleSigAllowed();
		case 8:
			return isExternalUserRemoteAdvSigAllowed();
		case 9:
			return isExternalUserRemoteQualSigAllowed();
		case 17:
			return isExternalUserRemoteSealAllowed();
		case 18:
			return isExternalUserRemoteQualSigAllowedFalse();
		case 24:
			return isExternalUserInitialsAllowed();
		case 10000:
			return isExternalUserSecSignerAllowed();
		default:
			return false;
		}
	}

	/**
	 * A null context falls back to this configuration's own flags via isFlagEnabledFromSecond. A
	 * non-null context uses only its own flag string and the defaults, never this object's.
	 */
	public boolean isFlagEnabledInContext(WorkflowContext context, int index) {
		// Example: with a null context and archiveMailAddress "01", index 1 gives true. Any
		// non-null context ignores that string.
		if (context == null) {
			return isFlagEnabledFromSecond(index);
		} else {
			// A context whose flags are empty goes straight to the defaults, even when this
			// object's own flag strings are set.
			return parseFlag(context.getFlags(), index, Defaults.getDefaultFlags());
		}
	}
	
	public Map<String, String> getSettings() {
		// Returns the stored reference, not a copy, so changes made through it are seen by later
		// getSetting calls.
		return settings;
	}

	public void setSettings(Map<String, String> settings) {
		// Stores the reference without copying. Setting null again makes every getSetting-based
		// method throw IllegalStateException.
		this.settings = settings;
	}

	/**
	 * Lookup order is an explicit entry in the map first, then InvalidationPolicy defaults. The
	 * result may be null.
	 */
	public String getSetting(String key) {
		// An empty but non-null map passes this test, and then every key resolves through the
		// defaults.
		if (settings != null) {
			// containsKey is used so that a key stored with a null value returns null instead of
			// falling through to the default.
			if (settings.containsKey(key)) {
				// Example: the map {"k": "5"} returns "5" for k even when the defaults hold a
				// different value for k.
				return settings.get(key);
			}
			String defaultValue = InvalidationPolicy.getDefaultSettings().get(key);
			// A key with neither an explicit nor a default value is logged and returned as null;
			// callers must handle null.
			if (defaultValue == null) {
				Logger.warn("No default settings was defined for setting '" + key + "'.");
			}
			// Example: with an empty map and a default of "x" for k, this returns "x".
			return defaultValue;
		} else {
			throw new IllegalStateException(
					"Cannot get workflow setting. Workflow settings map is null and must be loaded from database first.");
		}
	}
	
	/**
	 * True only for a non-empty value. This lets the check* and is* methods below tell an unset
	 * key apart from an explicit "false".
	 */
	public boolean isSettingSet(String key) {
		// Like getSetting, this throws IllegalStateException while the map is null. An explicit
		// empty entry hides any default for its key, so the key counts as unset even when the
		// default is non-empty.
		return StringUtils.isNotEmpty(getSetting(key));
	}
	
	/**
	 * Whether changed portfolio states reach the signers' collections in batches rather than at
	 * once (setting "batch_state_update"); null when unset.
	 */
	public Boolean getBatchStateUpdate() {
		// getSettingBoolean runs only after isSettingSet succeeds. Example: "false" gives
		// Boolean.FALSE, "no" also gives FALSE, and an unset key gives null.
		return isSettingSet("batch_state_update") ? Boolean.valueOf(getSettingBoolean("batch_state_update")) : null;
	}

	/**
	 * The value is trimmed first, so " true " gives true. Null, blank or any text other than
	 * "true" in any letter case gives false.
	 */
	public boolean getSettingBoolean(String key) {
		return Boolean.parseBoolean(StringUtils.trimToNull(getSetting(key)));
	}
	
	public int getSettingInt(String key) {
		// Unset gives 0, so a caller cannot tell an unset key from an explicit "0". Non-numeric
		// text still throws NumberFormatException.
		return getSettingIntOrDefault(key, 0);
	}
	
	/**
	 * A null or blank value gives defaultValue. A non-numeric value throws NumberFormatException
	 * instead of using the default. For example, " 42 " gives 42.
	 */
	public int getSettingIntOrDefault(String key, int defaultValue) {
		String value = StringUtils.trimToNull(getSetting(key));
		if (value == null) {
			return defaultValue;
		} else {
			// Integer.parseInt accepts a leading sign, so "-5" gives -5. "2147483648" throws
			// because it exceeds the int range.
			return Integer.parseInt(value);
		}
	}
	
	public boolean checkReplaceUnsafeCharsInDocName() {
		// This and the other check methods that call getSettingBoolean directly return false both
		// for an unset key and for an explicit "false". The methods further down that test
		// isSettingSet first can choose their own result for an unset key.
		return getSettingBoolean("replace_unsafe_chars_in_doc_name");
	}
	
	public boolean checkShadowAccountsExternalUser() {
		return getSettingBoolean("signme_shadowaccounts_externaluser");
	}
	
	public boolean checkShadowAccountsInternalUser() {
		return getSettingBoolean("signme_shadowaccounts_internaluser");
	}
	
	public boolean checkUsernameEmailExternalUser() {
		return getSettingBoolean("signme_username_must_be_email_for_external_user");
	}
	
	public boolean checkUsernameEmailInternalUser() {
		return getSettingBoolean("signme_username_must_be_email_for_internal_user");
	}

	public boolean check2faAppRequiredInternalUser() {
		return getSettingBoolean("signme_2fa_app_required_internaluser");
	}

	public boolean checkUserChangesByExternalForRegistration() {
		return getSettingBoolean("allow_user_changes_by_external_for_account_registration");
	}
	
	public boolean checkUserChangesByInternalForRegistration() {
		return getSettingBoolean("allow_user_changes_by_internal_for_account_registration");
	}

	public boolean checkRemSigAccountExternalUser() {
		return getSettingBoolean("allow_rem_sig_account_externaluser");
	}
	
	public boolean checkRemSigAccountInternalUser() {
		return getSettingBoolean("allow_rem_sig_account_internaluser");
	}
	
	/**
	 * The three phone-number checks compare the same setting against different exact,
	 * case-sensitive values, so at most one of them is true. A null setting makes all three false.
	 */
	public boolean isLandlinePhoneNrShadowAccounts() {
		return "signme_landlinenr".equals(getSetting("signme_phonenr_allowed_shadow_accounts"));
	}

	public boolean isMobilePhoneNrShadowAccounts() {
		return "signme_mobilephonenr".equals(getSetting("signme_phonenr_allowed_shadow_accounts"));
	}

	public boolean isAllPhoneNrShadowAccounts() {
		return "signme_allphonenr".equals(getSetting("signme_phonenr_allowed_shadow_accounts"));
	}

	public boolean checkStoreRemoteSigProvAccountExternalUser() {
		return getSettingBoolean("store_remotesigprov_account_externaluser");
	}
	
	public boolean checkAnonymizeExternalUser() {
		return getSettingBoolean("anonymize_externaluser");
	}
	
	public boolean checkStoreRemoteSigProvAccountDataInProfile() {
		return getSettingBoolean("store_remotesigprov_accountdata_in_profile");
	}

	public int getDeleteRemoteSigProvAccountInternalInactive() {
		// Gives 0 when unset and passes negative values through unchanged; no range is enforced
		// here.
		return getSettingInt("delete_remotesigprov_account_internaluser_inactive");
	}

	public int getDeleteRemoteSigProvAccountExternalInactive() {
		return getSettingInt("delete_remotesigprov_account_externaluser_inactive");
	}

	public int getRemoteSigProvAccountIdentExpirationWarning() {
		// Like the other getters built on getSettingInt, this returns 0 when unset.
		return getSettingInt("remotesigprov_account_ident_expiration_warning");
	}

	public int getRemoteSigProvAccountIdentExpirationWarningMaxCount() {
		return getSettingInt("remotesigprov_account_ident_expiration_warning_max_count");
	}
	
	public boolean checkIdentDataComparisonCaseSensitive() {
		return getSettingBoolean("ident_data_comparison_case_sensitive");
	}
	
	public int getRemoteSignatureTimeAdjust() {
		// May be negative, because getSettingInt keeps the sign of values such as "-30".
		return getSettingInt("remotesignature_timeadjust");
	}
	
	/**
	 * Values below 1, including the 0 returned for an unset key, are replaced by the default
	 * parsed directly. That default must therefore exist and be numeric, or this throws.
	 */
	public int getSignaturePdfEstSigByteLen() {
		// getSettingInt gives 0 for an unset key, and the test below treats that like any other
		// length below 1.
		int byteLen = getSettingInt("signature_pdfestsigbytelen");
		if (byteLen < 1) {
			// Reads the default map directly, so an explicit "0" or "-1" is replaced rather than
			// kept. Example: explicit "0" with a default of "9000" gives 9000, while explicit
			// "12000" gives 12000. Integer.parseInt(null) throws NumberFormatException when no
			// default exists.
			return Integer.parseInt(InvalidationPolicy.getDefaultSettings().get("signature_pdfestsigbytelen"));
		} else {
			return byteLen;
		}
	}
	
	public boolean checkClusteredWorkflowsInSigRequestList() {
		return getSettingBoolean("clustered_workflows_in_sigrequest_list");
	}

	public boolean checkCollectionsForExternalUsers() {
		// Map lookups match keys exactly, so this camelCase key must match the stored key's letter
		// case.
		return getSettingBoolean("allowCollectionsForExternalUsers");
	}

	public boolean checkStatusMailOpenSigRequestsInternSigner() {
		return getSettingBoolean("send_statusmail_open_sig_requests_intern_signer");
	}
	
	public boolean checkStatusMailOpenSigRequestsExternalSigner() {
		return getSettingBoolean("send_statusmail_open_sig_requests_external_signer");
	}

	public boolean checkInformSignerOnNewSigningRequest() {
		return getSettingBoolean("inform_signer_on_new_signing_request");
	}

	public boolean checkInformExternalSignerOnNewSigningRequest() {
		return getSettingBoolean("inform_external_signer_on_new_signing_request");
	}
	
	/**
	 * A blank or unset value gives 20; a non-numeric value throws NumberFormatException.
	 */
	public int getMaxNumberOfWorkflowsInCollection() {
		String value = StringUtils.trimToNull(getSetting("max_number_of_workflows_in_collection"));
		if (value == null) {
			// Behaves like getSettingIntOrDefault with 20 as the default. "5" gives 5 and "0"
			// gives 0, because only a null or blank value falls back to 20.
			return 20;
		} else {
			return Integer.parseInt(value);
		}
	}

	/**
	 * Unset means true, so approval is required unless the setting explicitly says otherwise.
	 */
	public boolean checkSecSignerSignedDocsMustBeApproved() {
		if (isSettingSet("secsigner_signeddocs_must_be_approved")) {
			// Once the setting is set, only "true" in any letter case keeps approval required;
			// "yes" or "1" turns it off.
			return getSettingBoolean("secsigner_signeddocs_must_be_approved");
		} else {
			return true;
		}
	}
	
	public int getSecSignerCertificateExpirationWarning() {
		// Returns 0 when unset, the same as getSettingInt.
		return getSettingInt("secsigner_certificate_expiration_warning");
	}

	public int getSecSignerCertificateExpirationWarningMaxCount() {
		return getSettingInt("secsigner_certificate_expiration_warning_max_count");
	}

	/**
	 * Unset means false, which matches what getSettingBoolean would return anyway.
	 */
	public boolean checkAssignUserSecSignerCertificates() {
		if (isSettingSet("assign_user_secsigner_certificates")) {
			return getSettingBoolean("assign_user_secsigner_certificates");
		} else {
			return false;
		}
	}

	public boolean isSignerRoleWorkflowManager() {
		// Exact, case-sensitive match. At most one of this and isSignerRoleWorkflowObserver is
		// true, and both are false when the setting is null or holds other text.
		return "signer_role_workflow_manager".equals(getSetting("signer_role_in_workflow"));
	}
	
	public boolean isSignerRoleWorkflowObserver() {
		return "signer_role_workflow_observer".equals(getSetting("signer_role_in_workflow"));
	}

	/**
	 * The four sig_approval_for_seal checks all parse the same setting. An empty value makes every
	 * one of them false, including isSealApprovalNotTypeOne. A non-numeric value throws
	 * NumberFormatException.
	 */
	public boolean isSealApprovalTypeThree() {
		String value = getSetting("sig_approval_for_seal");
		// The && short-circuits, so Integer.parseInt sees only non-empty values. Unlike
		// getSettingIntOrDefault, nothing trims the value first, and parseInt rejects surrounding
		// spaces.
		return StringUtils.isNotEmpty(value) && Integer.parseInt(value) == 3;
	}
	
	public boolean isSealApprovalTypeTwo() {
		String value = getSetting("sig_approval_for_seal");
		// Example: "2" gives true here and in isSealApprovalNotTypeOne, but false in the type
		// three and type five checks.
		return StringUtils.isNotEmpty(value) && Integer.parseInt(value) == 2;
	}
	
	public boolean isSealApprovalTypeFive() {
		String value = getSetting("sig_approval_for_seal");
		return StringUtils.isNotEmpty(value) && Integer.parseInt(value) == 5;
	}
	
	/**
	 * True for any number other than 1, but false when the setting is empty.
	 */
	public boolean isSealApprovalNotTypeOne() {
		String value = getSetting("sig_approval_for_seal");
		// Example: "1" gives false, while "0" and "3" give true.
		return StringUtils.isNotEmpty(value) && Integer.parseInt(value) != 1;
	}
	
	/**
	 * The external-user permissions default differently when unset. Simple signatures, initials
	 * and remote qualified signatures default to true. Remote advanced signatures, remote seals
	 * and SecSigner default to false.
	 */
	public boolean isExternalUserSimpleSigAllowed() {
		if (isSettingSet("allowedexternaluser_simplesig")) {
			// An explicit empty entry counts as unset and yields true here even when the default
			// is "false", because getSetting stops at the explicit entry.
			return getSettingBoolean("allowedexternaluser_simplesig");
		} else {
			return true;
		}
	}
	
	public boolean isExternalUserInitialsAllowed() {
		if (isSettingSet("allowedexternaluser_initials")) {
			// Same unset-means-true rule as isExternalUserSimpleSigAllowed.
			return getSettingBoolean("allowedexternaluser_initials");
		} else {
			return true;
		}
	}
	
	/**
	 * Backs assurance level 18 in isExternalUserAllowed and ignores all settings.
	 */
	public boolean isExternalUserRemoteQualSigAllowedFalse() {
		return false;
	}
	
	public boolean isExternalUserRemoteAdvSigAllowed() {
		if (isSettingSet("allowedexternaluser_remote_advsig")) {
			// Explicit "TRUE" gives true. Unset gives false, so this permission must be switched
			// on explicitly.
			return getSettingBoolean("allowedexternaluser_remote_advsig");
		} else {
			return false;
		}
	}
	
	public boolean isExternalUserRemoteQualSigAllowed() {
		if (isSettingSet("allowedexternaluser_remote_qualsig")) {
			// Unset gives true, like the simple-signature check.
			return getSettingBoolean("allowedexternaluser_remote_qualsig");
		} else {
			return true;
		}
	}
	
	public boolean isExternalUserRemoteSealAllowed() {
		if (isSettingSet("allowedexternaluser_remote_seal")) {
			// Unset gives false, so remote seals stay off until a setting enables them.
			return getSettingBoolean("allowedexternaluser_remote_seal");
		} else {
			return false;
		}
	}
	
	public boolean isExternalUserSecSignerAllowed() {
		if (isSettingSet("allowedexternaluser_secsigner")) {
			// Unset gives false, like the remote seal check.
			return getSettingBoolean("allowedexternaluser_secsigner");
		} else {
			return false;
		}
	}

	public Boolean getUsersearchaddressb() {
		return usersearchaddressb;
	}
	
	public void setUsersearchaddressb(Boolean usersearchaddressb) {
		this.usersearchaddressb = usersearchaddressb;
	}
	
	public Boolean getAllowRevokeDoc() {
		return allowRevokeDoc;
	}
	
	public void setAllowRevokeDoc(Boolean allowRevokeDoc) {
		this.allowRevokeDoc = allowRevokeDoc;
	}
	
	/**
	 * Builds a fresh map on every call, so writing to the result never changes the shared
	 * defaults. The keys set below replace their default values.
	 */
	@NotNull
	public Map<String, String> buildSettingsMap() {
		// The HashMap copy constructor throws NullPointerException when given null, so the
		// defaults map must exist.
		Map<String, String> settingsMap = new HashMap<>(InvalidationPolicy.getDefaultSettings());
		// String.valueOf on a null Boolean stores the text "null", which getSettingBoolean later
		// reads as false.
		settingsMap.put("infrm_wflmanager_onfinish", String.valueOf(getInfrmSignrOnCancel()));
		settingsMap.put("infrm_wflobserver_onfinish", String.valueOf(getInfrmSignrOnCancel()));
		settingsMap.put("infrm_wflmanager_oncancel", String.valueOf(getInfrmSignrOnError()));
		settingsMap.put("infrm_wflobserver_oncancel", String.valueOf(getInfrmSignrOnError()));
		settingsMap.put("infrm_wflmanager_onerror", String.valueOf(getInfrmSignrOnUpdate()));
		settingsMap.put("infrm_wflobserver_onerror", String.valueOf(getInfrmSignrOnUpdate()));
		// One value is computed once and written to every forbidsamesigner_* key, so all signature
		// types always get the same setting.
		String value = String.valueOf(getMustSetRejectMsg());
		// All ten keys receive the same string. TRUE writes "true" to each, so every one of them
		// reads as true through getSettingBoolean.
		settingsMap.put("forbidsamesigner_viewcheck", value);
		settingsMap.put("forbidsamesigner_initials", value);
		settingsMap.put("forbidsamesigner_simplesig", value);
		settingsMap.put("forbidsamesigner_advsig", value);
		settingsMap.put("forbidsamesigner_qualsig", value);
		settingsMap.put("forbidsamesigner_seal", value);
		settingsMap.put("forbidsamesigner_remote_advsig", value);
		settingsMap.put("forbidsamesigner_remote_qualsig", value);
		settingsMap.put("forbidsamesigner_remote_seal", value);
		settingsMap.put("forbidsamesigner_secsigner", value);
		// Keys not written above keep their default values. This method neither reads nor changes
		// this object's settings field.
		return settingsMap;
	}

	public void setUsersearchcontinge(Boolean usersearchcontinge) {
		this.usersearchcontinge = usersearchcontinge;
	}

	public Boolean getUsersearchcontinge() {
		return usersearchcontinge;
	}

	public Boolean getMaxReminderCount() {
		return maxReminderCount;
	}
	
	public void setMaxReminderCount(Boolean maxReminderCount) {
		this.maxReminderCount = maxReminderCount;
	}
	
	public Boolean getInformIntervalHrs() {
		return informIntervalHrs;
	}
	
	public void setInformIntervalHrs(Boolean informIntervalHrs) {
		this.informIntervalHrs = informIntervalHrs;
	}
	
	public Boolean getMaxInformCount() {
		return maxInformCount;
	}
	
	public void setMaxInformCount(Boolean maxInformCount) {
		this.maxInformCount = maxInformCount;
	}
	
	public Boolean getMustSetRevokeMsg() {
		return mustSetRevokeMsg;
	}
	
	public void setMustSetRevokeMsg(Boolean mustSetRevokeMsg) {
		this.mustSetRevokeMsg = mustSetRevokeMsg;
	}
	
	public String getArchiveBeforeDel() {
		return archiveBeforeDel;
	}
	
	public void setArchiveBeforeDel(String archiveBeforeDel) {
		// Stored as given; unlike the archive flag strings above, no method in this class parses
		// it.
		this.archiveBeforeDel = archiveBeforeDel;
	}
	
	public Boolean getAllowPartialFnEid() {
		return allowPartialFnEid;
	}
	
	public void setAllowPartialFnEid(Boolean allowPartialFnEid) {
		this.allowPartialFnEid = allowPartialFnEid;
	}
	
	public Boolean getAllowPartialLnEid() {
		return allowPartialLnEid;
	}
	
	public void setAllowPartialLnEid(Boolean allowPartialLnEid) {
		this.allowPartialLnEid = allowPartialLnEid;
	}
	
	public Boolean getEnableDocProc() {
		return enableDocProc;
	}

	public void setEnableDocProc(Boolean enableDocProc) {
		this.enableDocProc = enableDocProc;
	}

	public void setAllowSendPortfolio(Boolean allowSendPortfolio) {
		this.allowSendPortfolio = allowSendPortfolio;
	}

	public Boolean getAllowSendPortfolio() {
		return allowSendPortfolio;
	}

	public void setDefRmndrFirstDays(Boolean defRmndrFirstDays) {
		this.defRmndrFirstDays = defRmndrFirstDays;
	}

	public void setAllowWorkflowMsgs(Boolean allowWorkflowMsgs) {
		this.allowWorkflowMsgs = allowWorkflowMsgs;
	}

	public Boolean getAllowWorkflowMsgs() {
		return allowWorkflowMsgs;
	}

	public Boolean getDefExpirationDays() {
		return defExpirationDays;
	}

	public void setDefExpirationDays(Boolean defExpirationDays) {
		this.defExpirationDays = defExpirationDays;
	}
}
