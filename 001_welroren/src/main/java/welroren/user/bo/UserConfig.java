package welroren.user.bo;

import welroren.secsignerext.Entity;

/**
 * Stored user config (table UserConfig).
 */
public class UserConfig extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "enableUserContngnt", "fakePwLoginActive", "showClearerErrors", "alwOnbrdWithtAuth", "trustDvcNeedForLgn", "tosVersion", "tosUrl", "alwAbsenceDate", "alwAbsenceDelegate", "sendCreatedMail", "activateRestoratn", "orgId", "secSignIdDelTypeId", "delBlckSecSCerts", "delBlckSecSDelPass", "delBlckSecSDisRest", "delBlckSecSFidoCrd", "delBlckSecSSmartCd", "delBlckSecSHistory", "delBlckSecSMobDevs", "delBlckSecSPlugReg", "delBlckSecSProfile", "delBlckSecSRemSigA", "delBlckSecSRemUsGr", "delBlckSecSResTOTP", "delBlckSecSSoftkey", "delBlckSecSWrkflow", "dltTransHistOlder" };

	private Boolean enableUserContngnt;
	private String fakePwLoginActive;
	private Boolean showClearerErrors;
	private String alwOnbrdWithtAuth;
	private String trustDvcNeedForLgn;
	private Integer tosVersion;
	private String tosUrl;
	private Boolean alwAbsenceDate;
	private Boolean alwAbsenceDelegate;
	private Boolean sendCreatedMail;
	private Boolean activateRestoratn;
	private Long orgId;
	private Long secSignIdDelTypeId;
	private String delBlckSecSCerts;
	private String delBlckSecSDelPass;
	private String delBlckSecSDisRest;
	private String delBlckSecSFidoCrd;
	private String delBlckSecSSmartCd;
	private String delBlckSecSHistory;
	private String delBlckSecSMobDevs;
	private String delBlckSecSPlugReg;
	private String delBlckSecSProfile;
	private String delBlckSecSRemSigA;
	private String delBlckSecSRemUsGr;
	private String delBlckSecSResTOTP;
	private String delBlckSecSSoftkey;
	private String delBlckSecSWrkflow;
	private Long dltTransHistOlder;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Boolean getEnableUserContngnt() {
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

	public String getDelBlckSecSCerts() {
		return delBlckSecSCerts;
	}

	public void setDelBlckSecSCerts(String delBlckSecSCerts) {
		this.delBlckSecSCerts = delBlckSecSCerts;
	}

	public String getDelBlckSecSDelPass() {
		return delBlckSecSDelPass;
	}

	public void setDelBlckSecSDelPass(String delBlckSecSDelPass) {
		this.delBlckSecSDelPass = delBlckSecSDelPass;
	}

	public String getDelBlckSecSDisRest() {
		return delBlckSecSDisRest;
	}

	public void setDelBlckSecSDisRest(String delBlckSecSDisRest) {
		this.delBlckSecSDisRest = delBlckSecSDisRest;
	}

	public String getDelBlckSecSFidoCrd() {
		return delBlckSecSFidoCrd;
	}

	public void setDelBlckSecSFidoCrd(String delBlckSecSFidoCrd) {
		this.delBlckSecSFidoCrd = delBlckSecSFidoCrd;
	}

	public String getDelBlckSecSSmartCd() {
		return delBlckSecSSmartCd;
	}

	public void setDelBlckSecSSmartCd(String delBlckSecSSmartCd) {
		this.delBlckSecSSmartCd = delBlckSecSSmartCd;
	}

	public String getDelBlckSecSHistory() {
		return delBlckSecSHistory;
	}

	public void setDelBlckSecSHistory(String delBlckSecSHistory) {
		this.delBlckSecSHistory = delBlckSecSHistory;
	}

	public String getDelBlckSecSMobDevs() {
		return delBlckSecSMobDevs;
	}

	public void setDelBlckSecSMobDevs(String delBlckSecSMobDevs) {
		this.delBlckSecSMobDevs = delBlckSecSMobDevs;
	}

	public String getDelBlckSecSPlugReg() {
		return delBlckSecSPlugReg;
	}

	public void setDelBlckSecSPlugReg(String delBlckSecSPlugReg) {
		this.delBlckSecSPlugReg = delBlckSecSPlugReg;
	}

	public String getDelBlckSecSProfile() {
		return delBlckSecSProfile;
	}

	public void setDelBlckSecSProfile(String delBlckSecSProfile) {
		this.delBlckSecSProfile = delBlckSecSProfile;
	}

	public String getDelBlckSecSRemSigA() {
		return delBlckSecSRemSigA;
	}

	public void setDelBlckSecSRemSigA(String delBlckSecSRemSigA) {
		this.delBlckSecSRemSigA = delBlckSecSRemSigA;
	}

	public String getDelBlckSecSRemUsGr() {
		return delBlckSecSRemUsGr;
	}

	public void setDelBlckSecSRemUsGr(String delBlckSecSRemUsGr) {
		this.delBlckSecSRemUsGr = delBlckSecSRemUsGr;
	}

	public String getDelBlckSecSResTOTP() {
		return delBlckSecSResTOTP;
	}

	public void setDelBlckSecSResTOTP(String delBlckSecSResTOTP) {
		this.delBlckSecSResTOTP = delBlckSecSResTOTP;
	}

	public String getDelBlckSecSSoftkey() {
		return delBlckSecSSoftkey;
	}

	public void setDelBlckSecSSoftkey(String delBlckSecSSoftkey) {
		this.delBlckSecSSoftkey = delBlckSecSSoftkey;
	}

	public String getDelBlckSecSWrkflow() {
		return delBlckSecSWrkflow;
	}

	public void setDelBlckSecSWrkflow(String delBlckSecSWrkflow) {
		this.delBlckSecSWrkflow = delBlckSecSWrkflow;
	}

	public Long getDltTransHistOlder() {
		return dltTransHistOlder;
	}

	public void setDltTransHistOlder(Long dltTransHistOlder) {
		this.dltTransHistOlder = dltTransHistOlder;
	}
}
