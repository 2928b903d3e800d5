/*
 * Holds one org's user settings as thirty stored attributes: feature flags, terms-of-service data,
 * fourteen delBlckSecS flags, a secSignIdDelTypeId, a dltTransHistOlder value and two URLs. Every
 * getter returns its field as is and every setter assigns without checks, so defaults and
 * validation lie with the callers. Twenty fields are Boolean wrappers, so each has three states,
 * and null must be handled before unboxing.
 */
package welroren.user.bo;

import welroren.secsignerext.Entity;

/**
 * Stored user config (table UserConfig).
 */
public class UserConfig extends Entity {

	private static final long serialVersionUID = 20260101001L;

	/**
	 * The thirty names match the thirty fields one to one and in the same order.
	 */
	private static final String[] attributeNames = { "enableUserContngnt", "fakePwLoginActive", "showClearerErrors", "alwOnbrdWithtAuth", "trustDvcNeedForLgn", "tosVersion", "tosUrl", "alwAbsenceDate", "alwAbsenceDelegate", "sendCreatedMail", "activateRestoratn", "orgId", "secSignIdDelTypeId", "delBlckSecSCerts", "delBlckSecSDelPass", "delBlckSecSDisRest", "delBlckSecSFidoCrd", "delBlckSecSSmartCd", "delBlckSecSHistory", "delBlckSecSMobDevs", "delBlckSecSPlugReg", "delBlckSecSProfile", "delBlckSecSRemSigA", "delBlckSecSRemUsGr", "delBlckSecSResTOTP", "delBlckSecSSoftkey", "delBlckSecSWrkflow", "dltTransHistOlder", "bbsExportUrl", "bbsPasswordUrl" };

	private Boolean enableUserContngnt;
	/**
	 * Held as a String, as are alwOnbrdWithtAuth and trustDvcNeedForLgn, so these three take text
	 * values that this class neither lists nor checks.
	 */
	private String fakePwLoginActive;
	private Boolean showClearerErrors;
	private String alwOnbrdWithtAuth;
	private String trustDvcNeedForLgn;
	/**
	 * An Integer wrapper, null until set; comparing a stored version with it needs a null check
	 * before unboxing.
	 */
	private Integer tosVersion;
	/**
	 * Kept as given; no URL parsing or check happens here.
	 */
	private String tosUrl;
	private Boolean alwAbsenceDate;
	private Boolean alwAbsenceDelegate;
	private Boolean sendCreatedMail;
	private Boolean activateRestoratn;
	private Long orgId;
	/**
	 * A Long id kept and returned unchanged; this class does not relate it to the delBlckSecS
	 * flags.
	 */
	private Long secSignIdDelTypeId;
	/**
	 * First of fourteen delBlckSecS flags, each a separate Boolean with its own getter and setter
	 * and no shared default; a flag that was never set stays null.
	 */
	private Boolean delBlckSecSCerts;
	private Boolean delBlckSecSDelPass;
	private Boolean delBlckSecSDisRest;
	private Boolean delBlckSecSFidoCrd;
	private Boolean delBlckSecSSmartCd;
	private Boolean delBlckSecSHistory;
	private Boolean delBlckSecSMobDevs;
	private Boolean delBlckSecSPlugReg;
	private Boolean delBlckSecSProfile;
	private Boolean delBlckSecSRemSigA;
	private Boolean delBlckSecSRemUsGr;
	private Boolean delBlckSecSResTOTP;
	private Boolean delBlckSecSSoftkey;
	private Boolean delBlckSecSWrkflow;
	/**
	 * A Long with no unit or range given here; null, zero and negative values are all stored as
	 * given.
	 */
	private Long dltTransHistOlder;
	/** Where the data of new users is exported for the printed starter letter (BBS), or null. */
	private String bbsExportUrl;
	/** Where password letters are ordered for printing (BBS), or null when they are mailed. */
	private String bbsPasswordUrl;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Boolean getEnableUserContngnt() {
		// Returns null when the flag was never set; Boolean.TRUE.equals(getEnableUserContngnt())
		// reads null as false without a NullPointerException.
		return enableUserContngnt;
	}

	public void setEnableUserContngnt(Boolean enableUserContngnt) {
		this.enableUserContngnt = enableUserContngnt;
	}

	public String getFakePwLoginActive() {
		return fakePwLoginActive;
	}

	public void setFakePwLoginActive(String fakePwLoginActive) {
		this.fakePwLoginActive = fakePwLoginActive;
	}

	public Boolean getShowClearerErrors() {
		return showClearerErrors;
	}

	public void setShowClearerErrors(Boolean showClearerErrors) {
		this.showClearerErrors = showClearerErrors;
	}

	public String getAlwOnbrdWithtAuth() {
		return alwOnbrdWithtAuth;
	}

	public void setAlwOnbrdWithtAuth(String alwOnbrdWithtAuth) {
		this.alwOnbrdWithtAuth = alwOnbrdWithtAuth;
	}

	public String getTrustDvcNeedForLgn() {
		return trustDvcNeedForLgn;
	}

	public void setTrustDvcNeedForLgn(String trustDvcNeedForLgn) {
		this.trustDvcNeedForLgn = trustDvcNeedForLgn;
	}

	public Integer getTosVersion() {
		return tosVersion;
	}

	public void setTosVersion(Integer tosVersion) {
		this.tosVersion = tosVersion;
	}

	public String getTosUrl() {
		return tosUrl;
	}

	public void setTosUrl(String tosUrl) {
		this.tosUrl = tosUrl;
	}

	public Boolean getAlwAbsenceDate() {
		return alwAbsenceDate;
	}

	public void setAlwAbsenceDate(Boolean alwAbsenceDate) {
		this.alwAbsenceDate = alwAbsenceDate;
	}

	public Boolean getAlwAbsenceDelegate() {
		return alwAbsenceDelegate;
	}

	public void setAlwAbsenceDelegate(Boolean alwAbsenceDelegate) {
		this.alwAbsenceDelegate = alwAbsenceDelegate;
	}

	public Boolean getSendCreatedMail() {
		return sendCreatedMail;
	}

	public void setSendCreatedMail(Boolean sendCreatedMail) {
		this.sendCreatedMail = sendCreatedMail;
	}

	public Boolean getActivateRestoratn() {
		return activateRestoratn;
	}

	public void setActivateRestoratn(Boolean activateRestoratn) {
		this.activateRestoratn = activateRestoratn;
	}

	public Long getOrgId() {
		// The only link to an org; null is stored as given, since the setter does no check.
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getSecSignIdDelTypeId() {
		return secSignIdDelTypeId;
	}

	public void setSecSignIdDelTypeId(Long secSignIdDelTypeId) {
		this.secSignIdDelTypeId = secSignIdDelTypeId;
	}

	public Boolean getDelBlckSecSCerts() {
		// Like the other delBlckSecS getters, returns the stored Boolean unchanged; it is not
		// derived from secSignIdDelTypeId or any other field.
		return delBlckSecSCerts;
	}

	public void setDelBlckSecSCerts(Boolean delBlckSecSCerts) {
		this.delBlckSecSCerts = delBlckSecSCerts;
	}

	public Boolean getDelBlckSecSDelPass() {
		return delBlckSecSDelPass;
	}

	public void setDelBlckSecSDelPass(Boolean delBlckSecSDelPass) {
		this.delBlckSecSDelPass = delBlckSecSDelPass;
	}

	public Boolean getDelBlckSecSDisRest() {
		return delBlckSecSDisRest;
	}

	public void setDelBlckSecSDisRest(Boolean delBlckSecSDisRest) {
		this.delBlckSecSDisRest = delBlckSecSDisRest;
	}

	public Boolean getDelBlckSecSFidoCrd() {
		return delBlckSecSFidoCrd;
	}

	public void setDelBlckSecSFidoCrd(Boolean delBlckSecSFidoCrd) {
		this.delBlckSecSFidoCrd = delBlckSecSFidoCrd;
	}

	public Boolean getDelBlckSecSSmartCd() {
		return delBlckSecSSmartCd;
	}

	public void setDelBlckSecSSmartCd(Boolean delBlckSecSSmartCd) {
		this.delBlckSecSSmartCd = delBlckSecSSmartCd;
	}

	public Boolean getDelBlckSecSHistory() {
		return delBlckSecSHistory;
	}

	public void setDelBlckSecSHistory(Boolean delBlckSecSHistory) {
		this.delBlckSecSHistory = delBlckSecSHistory;
	}

	public Boolean getDelBlckSecSMobDevs() {
		return delBlckSecSMobDevs;
	}

	public void setDelBlckSecSMobDevs(Boolean delBlckSecSMobDevs) {
		this.delBlckSecSMobDevs = delBlckSecSMobDevs;
	}

	public Boolean getDelBlckSecSPlugReg() {
		return delBlckSecSPlugReg;
	}

	public void setDelBlckSecSPlugReg(Boolean delBlckSecSPlugReg) {
		this.delBlckSecSPlugReg = delBlckSecSPlugReg;
	}

	public Boolean getDelBlckSecSProfile() {
		return delBlckSecSProfile;
	}

	public void setDelBlckSecSProfile(Boolean delBlckSecSProfile) {
		this.delBlckSecSProfile = delBlckSecSProfile;
	}

	public Boolean getDelBlckSecSRemSigA() {
		return delBlckSecSRemSigA;
	}

	public void setDelBlckSecSRemSigA(Boolean delBlckSecSRemSigA) {
		this.delBlckSecSRemSigA = delBlckSecSRemSigA;
	}

	public Boolean getDelBlckSecSRemUsGr() {
		return delBlckSecSRemUsGr;
	}

	public void setDelBlckSecSRemUsGr(Boolean delBlckSecSRemUsGr) {
		this.delBlckSecSRemUsGr = delBlckSecSRemUsGr;
	}

	public Boolean getDelBlckSecSResTOTP() {
		return delBlckSecSResTOTP;
	}

	public void setDelBlckSecSResTOTP(Boolean delBlckSecSResTOTP) {
		this.delBlckSecSResTOTP = delBlckSecSResTOTP;
	}

	public Boolean getDelBlckSecSSoftkey() {
		return delBlckSecSSoftkey;
	}

	public void setDelBlckSecSSoftkey(Boolean delBlckSecSSoftkey) {
		this.delBlckSecSSoftkey = delBlckSecSSoftkey;
	}

	public Boolean getDelBlckSecSWrkflow() {
		return delBlckSecSWrkflow;
	}

	public void setDelBlckSecSWrkflow(Boolean delBlckSecSWrkflow) {
		this.delBlckSecSWrkflow = delBlckSecSWrkflow;
	}

	public Long getDltTransHistOlder() {
		// Unboxing this to long throws NullPointerException when it was never set.
		return dltTransHistOlder;
	}

	public void setDltTransHistOlder(Long dltTransHistOlder) {
		this.dltTransHistOlder = dltTransHistOlder;
	}

	public String getBbsExportUrl() {
		// Returned as set, so null means no URL; a caller must check for null before using it.
		return bbsExportUrl;
	}

	public void setBbsExportUrl(String bbsExportUrl) {
		this.bbsExportUrl = bbsExportUrl;
	}

	public String getBbsPasswordUrl() {
		return bbsPasswordUrl;
	}

	public void setBbsPasswordUrl(String bbsPasswordUrl) {
		this.bbsPasswordUrl = bbsPasswordUrl;
	}
}
