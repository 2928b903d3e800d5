package welroren.user.bo;

import java.util.Date;

import welroren.secsignerext.Entity;

/**
 * Stored usr cntngnt pckg (table UsrCntngntPckg).
 */
public class UsrCntngntPckg extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "notValidAfter", "cntngntUserTypeId", "simpleSig", "ulSimpleSig", "advancedSig", "ulAdvancedSig", "advancedSealUi", "ulAdvancedSealUi", "advancedSealApi", "ulAdvancedSealApi", "qualifiedSealIdUi", "ulQualSealIdUi", "qualifiedSealIdApi", "ulQualSealIdApi", "qualifiedSig", "ulQualifiedSig", "qualifiedSealUi", "ulQualifiedSealUi", "qualifiedSealApi", "ulQualifiedSealApi", "simpleRmtSig", "ulSimpleRmtSig", "advancedRmtSig", "ulAdvancedRmtSig", "qualifiedRmtSig", "ulQualifiedRmtSig", "qualifiedRmtSeal", "ulQualifiedRmtSeal", "identification", "ulIdentification", "sms", "ulSms", "name", "notValidBefore", "cntngntPayTypeId", "stripeSubItemId", "userTypeQuantity", "runtime", "userContingentId", "admin", "deactivated", "createdBy", "orgId", "dateCreated", "stripeSubId", "stripeTAId", "cntngntTemplateId", "demoReminderSent", "updateNullAttributes", "sortOrder" };

	private Date notValidAfter;
	private Long cntngntUserTypeId;
	private String simpleSig;
	private String ulSimpleSig;
	private String advancedSig;
	private String ulAdvancedSig;
	private String advancedSealUi;
	private String ulAdvancedSealUi;
	private String advancedSealApi;
	private String ulAdvancedSealApi;
	private String qualifiedSealIdUi;
	private String ulQualSealIdUi;
	private String qualifiedSealIdApi;
	private String ulQualSealIdApi;
	private String qualifiedSig;
	private String ulQualifiedSig;
	private String qualifiedSealUi;
	private String ulQualifiedSealUi;
	private String qualifiedSealApi;
	private String ulQualifiedSealApi;
	private String simpleRmtSig;
	private String ulSimpleRmtSig;
	private String advancedRmtSig;
	private String ulAdvancedRmtSig;
	private String qualifiedRmtSig;
	private String ulQualifiedRmtSig;
	private String qualifiedRmtSeal;
	private String ulQualifiedRmtSeal;
	private Long identification;
	private String ulIdentification;
	private String sms;
	private String ulSms;
	private Date notValidBefore;
	private Long cntngntPayTypeId;
	private String stripeSubItemId;
	private Integer userTypeQuantity;
	private String runtime;
	private Long userContingentId;
	private Long admin;
	private Boolean deactivated;
	private Long orgId;
	private Long stripeSubId;
	private Long stripeTAId;
	private Long cntngntTemplateId;
	private Boolean demoReminderSent;
	private Date updateNullAttributes;
	private String sortOrder;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Date getNotValidAfter() {
		return notValidAfter;
	}

	public void setNotValidAfter(Date notValidAfter) {
		this.notValidAfter = notValidAfter;
	}

	public Long getCntngntUserTypeId() {
		return cntngntUserTypeId;
	}

	public void setCntngntUserTypeId(Long cntngntUserTypeId) {
		this.cntngntUserTypeId = cntngntUserTypeId;
	}

	public String getSimpleSig() {
		return simpleSig;
	}

	public void setSimpleSig(String simpleSig) {
		this.simpleSig = simpleSig;
	}

	public String getUlSimpleSig() {
		return ulSimpleSig;
	}

	public void setUlSimpleSig(String ulSimpleSig) {
		this.ulSimpleSig = ulSimpleSig;
	}

	public String getAdvancedSig() {
		return advancedSig;
	}

	public void setAdvancedSig(String advancedSig) {
		this.advancedSig = advancedSig;
	}

	public String getUlAdvancedSig() {
		return ulAdvancedSig;
	}

	public void setUlAdvancedSig(String ulAdvancedSig) {
		this.ulAdvancedSig = ulAdvancedSig;
	}

	public String getAdvancedSealUi() {
		return advancedSealUi;
	}

	public void setAdvancedSealUi(String advancedSealUi) {
		this.advancedSealUi = advancedSealUi;
	}

	public String getUlAdvancedSealUi() {
		return ulAdvancedSealUi;
	}

	public void setUlAdvancedSealUi(String ulAdvancedSealUi) {
		this.ulAdvancedSealUi = ulAdvancedSealUi;
	}

	public String getAdvancedSealApi() {
		return advancedSealApi;
	}

	public void setAdvancedSealApi(String advancedSealApi) {
		this.advancedSealApi = advancedSealApi;
	}

	public String getUlAdvancedSealApi() {
		return ulAdvancedSealApi;
	}

	public void setUlAdvancedSealApi(String ulAdvancedSealApi) {
		this.ulAdvancedSealApi = ulAdvancedSealApi;
	}

	public String getQualifiedSealIdUi() {
		return qualifiedSealIdUi;
	}

	public void setQualifiedSealIdUi(String qualifiedSealIdUi) {
		this.qualifiedSealIdUi = qualifiedSealIdUi;
	}

	public String getUlQualSealIdUi() {
		return ulQualSealIdUi;
	}

	public void setUlQualSealIdUi(String ulQualSealIdUi) {
		this.ulQualSealIdUi = ulQualSealIdUi;
	}

	public String getQualifiedSealIdApi() {
		return qualifiedSealIdApi;
	}

	public void setQualifiedSealIdApi(String qualifiedSealIdApi) {
		this.qualifiedSealIdApi = qualifiedSealIdApi;
	}

	public String getUlQualSealIdApi() {
		return ulQualSealIdApi;
	}

	public void setUlQualSealIdApi(String ulQualSealIdApi) {
		this.ulQualSealIdApi = ulQualSealIdApi;
	}

	public String getQualifiedSig() {
		return qualifiedSig;
	}

	public void setQualifiedSig(String qualifiedSig) {
		this.qualifiedSig = qualifiedSig;
	}

	public String getUlQualifiedSig() {
		return ulQualifiedSig;
	}

	public void setUlQualifiedSig(String ulQualifiedSig) {
		this.ulQualifiedSig = ulQualifiedSig;
	}

	public String getQualifiedSealUi() {
		return qualifiedSealUi;
	}

	public void setQualifiedSealUi(String qualifiedSealUi) {
		this.qualifiedSealUi = qualifiedSealUi;
	}

	public String getUlQualifiedSealUi() {
		return ulQualifiedSealUi;
	}

	public void setUlQualifiedSealUi(String ulQualifiedSealUi) {
		this.ulQualifiedSealUi = ulQualifiedSealUi;
	}

	public String getQualifiedSealApi() {
		return qualifiedSealApi;
	}

	public void setQualifiedSealApi(String qualifiedSealApi) {
		this.qualifiedSealApi = qualifiedSealApi;
	}

	public String getUlQualifiedSealApi() {
		return ulQualifiedSealApi;
	}

	public void setUlQualifiedSealApi(String ulQualifiedSealApi) {
		this.ulQualifiedSealApi = ulQualifiedSealApi;
	}

	public String getSimpleRmtSig() {
		return simpleRmtSig;
	}

	public void setSimpleRmtSig(String simpleRmtSig) {
		this.simpleRmtSig = simpleRmtSig;
	}

	public String getUlSimpleRmtSig() {
		return ulSimpleRmtSig;
	}

	public void setUlSimpleRmtSig(String ulSimpleRmtSig) {
		this.ulSimpleRmtSig = ulSimpleRmtSig;
	}

	public String getAdvancedRmtSig() {
		return advancedRmtSig;
	}

	public void setAdvancedRmtSig(String advancedRmtSig) {
		this.advancedRmtSig = advancedRmtSig;
	}

	public String getUlAdvancedRmtSig() {
		return ulAdvancedRmtSig;
	}

	public void setUlAdvancedRmtSig(String ulAdvancedRmtSig) {
		this.ulAdvancedRmtSig = ulAdvancedRmtSig;
	}

	public String getQualifiedRmtSig() {
		return qualifiedRmtSig;
	}

	public void setQualifiedRmtSig(String qualifiedRmtSig) {
		this.qualifiedRmtSig = qualifiedRmtSig;
	}

	public String getUlQualifiedRmtSig() {
		return ulQualifiedRmtSig;
	}

	public void setUlQualifiedRmtSig(String ulQualifiedRmtSig) {
		this.ulQualifiedRmtSig = ulQualifiedRmtSig;
	}

	public String getQualifiedRmtSeal() {
		return qualifiedRmtSeal;
	}

	public void setQualifiedRmtSeal(String qualifiedRmtSeal) {
		this.qualifiedRmtSeal = qualifiedRmtSeal;
	}

	public String getUlQualifiedRmtSeal() {
		return ulQualifiedRmtSeal;
	}

	public void setUlQualifiedRmtSeal(String ulQualifiedRmtSeal) {
		this.ulQualifiedRmtSeal = ulQualifiedRmtSeal;
	}

	public Long getIdentification() {
		return identification;
	}

	public void setIdentification(Long identification) {
		this.identification = identification;
	}

	public String getUlIdentification() {
		return ulIdentification;
	}

	public void setUlIdentification(String ulIdentification) {
		this.ulIdentification = ulIdentification;
	}

	public String getSms() {
		return sms;
	}

	public void setSms(String sms) {
		this.sms = sms;
	}

	public String getUlSms() {
		return ulSms;
	}

	public void setUlSms(String ulSms) {
		this.ulSms = ulSms;
	}

	public Date getNotValidBefore() {
		return notValidBefore;
	}

	public void setNotValidBefore(Date notValidBefore) {
		this.notValidBefore = notValidBefore;
	}

	public Long getCntngntPayTypeId() {
		return cntngntPayTypeId;
	}

	public void setCntngntPayTypeId(Long cntngntPayTypeId) {
		this.cntngntPayTypeId = cntngntPayTypeId;
	}

	public String getStripeSubItemId() {
		return stripeSubItemId;
	}

	public void setStripeSubItemId(String stripeSubItemId) {
		this.stripeSubItemId = stripeSubItemId;
	}

	public Integer getUserTypeQuantity() {
		return userTypeQuantity;
	}

	public void setUserTypeQuantity(Integer userTypeQuantity) {
		this.userTypeQuantity = userTypeQuantity;
	}

	public String getRuntime() {
		return runtime;
	}

	public void setRuntime(String runtime) {
		this.runtime = runtime;
	}

	public Long getUserContingentId() {
		return userContingentId;
	}

	public void setUserContingentId(Long userContingentId) {
		this.userContingentId = userContingentId;
	}

	public Long getAdmin() {
		return admin;
	}

	public void setAdmin(Long admin) {
		this.admin = admin;
	}

	public Boolean getDeactivated() {
		return deactivated;
	}

	public void setDeactivated(Boolean deactivated) {
		this.deactivated = deactivated;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getStripeSubId() {
		return stripeSubId;
	}

	public void setStripeSubId(Long stripeSubId) {
		this.stripeSubId = stripeSubId;
	}

	public Long getStripeTAId() {
		return stripeTAId;
	}

	public void setStripeTAId(Long stripeTAId) {
		this.stripeTAId = stripeTAId;
	}

	public Long getCntngntTemplateId() {
		return cntngntTemplateId;
	}

	public void setCntngntTemplateId(Long cntngntTemplateId) {
		this.cntngntTemplateId = cntngntTemplateId;
	}

	public Boolean getDemoReminderSent() {
		return demoReminderSent;
	}

	public void setDemoReminderSent(Boolean demoReminderSent) {
		this.demoReminderSent = demoReminderSent;
	}

	public Date getUpdateNullAttributes() {
		return updateNullAttributes;
	}

	public void setUpdateNullAttributes(Date updateNullAttributes) {
		this.updateNullAttributes = updateNullAttributes;
	}

	public String getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(String sortOrder) {
		this.sortOrder = sortOrder;
	}
}
