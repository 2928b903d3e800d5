/*
 * Describes one contingent package: a validity window between notValidBefore and notValidAfter,
 * and, for each signature, seal, remote signature, identification and sms kind, a Long value
 * paired with a Boolean ul flag. It also holds payment, subscription, org, template, admin and
 * creation data. Every member is a plain field with its getter and setter. The class enforces no
 * rule between a value and its ul flag, or between the two dates. defAttributes gives the Entity
 * base the list of names.
 */
package welroren.user.bo;

import java.util.Date;

import welroren.secsignerext.Entity;

/**
 * Stored usr cntngnt pckg (table UsrCntngntPckg).
 */
public class UsrCntngntPckg extends Entity {

	private static final long serialVersionUID = 20260101001L;

	/**
	 * Each value name is followed by its ul flag, as in the fields. The flags for the two
	 * qualifiedSealId values are spelled ulQualSealIdUi and ulQualSealIdApi.
	 */
	private static final String[] attributeNames = { "notValidAfter", "cntngntUserTypeId", "simpleSig", "ulSimpleSig", "advancedSig", "ulAdvancedSig", "advancedSealUi", "ulAdvancedSealUi", "advancedSealApi", "ulAdvancedSealApi", "qualifiedSealIdUi", "ulQualSealIdUi", "qualifiedSealIdApi", "ulQualSealIdApi", "qualifiedSig", "ulQualifiedSig", "qualifiedSealUi", "ulQualifiedSealUi", "qualifiedSealApi", "ulQualifiedSealApi", "simpleRmtSig", "ulSimpleRmtSig", "advancedRmtSig", "ulAdvancedRmtSig", "qualifiedRmtSig", "ulQualifiedRmtSig", "qualifiedRmtSeal", "ulQualifiedRmtSeal", "identification", "ulIdentification", "sms", "ulSms", "name", "notValidBefore", "cntngntPayTypeId", "stripeSubItemId", "userTypeQuantity", "runtime", "userContingentId", "deactivated", "stripeSubId", "orgId", "demoReminderSent", "cntngntTemplateId", "admin", "createdBy", "dateCreated", "stripeTAId" };

	/**
	 * Upper end of the validity window. Null is allowed, and nothing here checks it against
	 * notValidBefore.
	 */
	private Date notValidAfter;
	private Long cntngntUserTypeId;
	/**
	 * The Long values may be null, which differs from 0; unboxing a null into a long throws
	 * NullPointerException.
	 */
	private Long simpleSig;
	/**
	 * Each ul flag sits right after its value. As a Boolean it has three states (true, false and
	 * null), and nothing here forces it to agree with its value.
	 */
	private Boolean ulSimpleSig;
	private Long advancedSig;
	private Boolean ulAdvancedSig;
	private Long advancedSealUi;
	private Boolean ulAdvancedSealUi;
	private Long advancedSealApi;
	private Boolean ulAdvancedSealApi;
	private Long qualifiedSealIdUi;
	/**
	 * Shortened flag name for qualifiedSealIdUi; the accessors use the same short form.
	 */
	private Boolean ulQualSealIdUi;
	private Long qualifiedSealIdApi;
	private Boolean ulQualSealIdApi;
	private Long qualifiedSig;
	private Boolean ulQualifiedSig;
	private Long qualifiedSealUi;
	private Boolean ulQualifiedSealUi;
	private Long qualifiedSealApi;
	private Boolean ulQualifiedSealApi;
	private Long simpleRmtSig;
	private Boolean ulSimpleRmtSig;
	private Long advancedRmtSig;
	private Boolean ulAdvancedRmtSig;
	private Long qualifiedRmtSig;
	private Boolean ulQualifiedRmtSig;
	private Long qualifiedRmtSeal;
	private Boolean ulQualifiedRmtSeal;
	private Long identification;
	private Boolean ulIdentification;
	private Long sms;
	private Boolean ulSms;
	/**
	 * Lower end of the validity window, declared after the sms pair and apart from notValidAfter.
	 */
	private Date notValidBefore;
	private Long cntngntPayTypeId;
	/**
	 * A String, unlike stripeSubId and stripeTAId, which are Long, so the ids are not
	 * interchangeable through the accessors.
	 */
	private String stripeSubItemId;
	/**
	 * The only Integer field; the other number fields here are Long.
	 */
	private Integer userTypeQuantity;
	private Long runtime;
	private Long userContingentId;
	/**
	 * Null is kept as null; callers that need a plain boolean must decide how to treat it.
	 */
	private Boolean deactivated;
	private Long stripeSubId;
	private Long orgId;
	private Boolean demoReminderSent;
	private Long cntngntTemplateId;
	/**
	 * Held as a Long value, unlike the Boolean flags above.
	 */
	private Long admin;
	/**
	 * The Date fields are stored and returned by reference, not copied, so changing a Date taken
	 * from a getter changes this package.
	 */
	private Date dateCreated;
	private Long stripeTAId;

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

	public Long getSimpleSig() {
		return simpleSig;
	}

	public void setSimpleSig(Long simpleSig) {
		this.simpleSig = simpleSig;
	}

	/**
	 * Returns the wrapper itself, so a test such as if (pckg.getUlSimpleSig()) throws
	 * NullPointerException when the flag is null.
	 */
	public Boolean getUlSimpleSig() {
		return ulSimpleSig;
	}

	public void setUlSimpleSig(Boolean ulSimpleSig) {
		this.ulSimpleSig = ulSimpleSig;
	}

	public Long getAdvancedSig() {
		return advancedSig;
	}

	public void setAdvancedSig(Long advancedSig) {
		this.advancedSig = advancedSig;
	}

	public Boolean getUlAdvancedSig() {
		return ulAdvancedSig;
	}

	public void setUlAdvancedSig(Boolean ulAdvancedSig) {
		this.ulAdvancedSig = ulAdvancedSig;
	}

	public Long getAdvancedSealUi() {
		return advancedSealUi;
	}

	public void setAdvancedSealUi(Long advancedSealUi) {
		this.advancedSealUi = advancedSealUi;
	}

	public Boolean getUlAdvancedSealUi() {
		return ulAdvancedSealUi;
	}

	public void setUlAdvancedSealUi(Boolean ulAdvancedSealUi) {
		this.ulAdvancedSealUi = ulAdvancedSealUi;
	}

	public Long getAdvancedSealApi() {
		return advancedSealApi;
	}

	public void setAdvancedSealApi(Long advancedSealApi) {
		this.advancedSealApi = advancedSealApi;
	}

	public Boolean getUlAdvancedSealApi() {
		return ulAdvancedSealApi;
	}

	public void setUlAdvancedSealApi(Boolean ulAdvancedSealApi) {
		this.ulAdvancedSealApi = ulAdvancedSealApi;
	}

	public Long getQualifiedSealIdUi() {
		return qualifiedSealIdUi;
	}

	public void setQualifiedSealIdUi(Long qualifiedSealIdUi) {
		this.qualifiedSealIdUi = qualifiedSealIdUi;
	}

	/**
	 * The accessor names follow the shortened flag name, not the value's name qualifiedSealIdUi.
	 */
	public Boolean getUlQualSealIdUi() {
		return ulQualSealIdUi;
	}

	public void setUlQualSealIdUi(Boolean ulQualSealIdUi) {
		this.ulQualSealIdUi = ulQualSealIdUi;
	}

	public Long getQualifiedSealIdApi() {
		return qualifiedSealIdApi;
	}

	public void setQualifiedSealIdApi(Long qualifiedSealIdApi) {
		this.qualifiedSealIdApi = qualifiedSealIdApi;
	}

	public Boolean getUlQualSealIdApi() {
		return ulQualSealIdApi;
	}

	public void setUlQualSealIdApi(Boolean ulQualSealIdApi) {
		this.ulQualSealIdApi = ulQualSealIdApi;
	}

	public Long getQualifiedSig() {
		return qualifiedSig;
	}

	public void setQualifiedSig(Long qualifiedSig) {
		this.qualifiedSig = qualifiedSig;
	}

	public Boolean getUlQualifiedSig() {
		return ulQualifiedSig;
	}

	public void setUlQualifiedSig(Boolean ulQualifiedSig) {
		this.ulQualifiedSig = ulQualifiedSig;
	}

	public Long getQualifiedSealUi() {
		return qualifiedSealUi;
	}

	public void setQualifiedSealUi(Long qualifiedSealUi) {
		this.qualifiedSealUi = qualifiedSealUi;
	}

	public Boolean getUlQualifiedSealUi() {
		return ulQualifiedSealUi;
	}

	public void setUlQualifiedSealUi(Boolean ulQualifiedSealUi) {
		this.ulQualifiedSealUi = ulQualifiedSealUi;
	}

	public Long getQualifiedSealApi() {
		return qualifiedSealApi;
	}

	public void setQualifiedSealApi(Long qualifiedSealApi) {
		this.qualifiedSealApi = qualifiedSealApi;
	}

	public Boolean getUlQualifiedSealApi() {
		return ulQualifiedSealApi;
	}

	public void setUlQualifiedSealApi(Boolean ulQualifiedSealApi) {
		this.ulQualifiedSealApi = ulQualifiedSealApi;
	}

	public Long getSimpleRmtSig() {
		return simpleRmtSig;
	}

	public void setSimpleRmtSig(Long simpleRmtSig) {
		this.simpleRmtSig = simpleRmtSig;
	}

	public Boolean getUlSimpleRmtSig() {
		return ulSimpleRmtSig;
	}

	public void setUlSimpleRmtSig(Boolean ulSimpleRmtSig) {
		this.ulSimpleRmtSig = ulSimpleRmtSig;
	}

	public Long getAdvancedRmtSig() {
		return advancedRmtSig;
	}

	public void setAdvancedRmtSig(Long advancedRmtSig) {
		this.advancedRmtSig = advancedRmtSig;
	}

	public Boolean getUlAdvancedRmtSig() {
		return ulAdvancedRmtSig;
	}

	public void setUlAdvancedRmtSig(Boolean ulAdvancedRmtSig) {
		this.ulAdvancedRmtSig = ulAdvancedRmtSig;
	}

	public Long getQualifiedRmtSig() {
		return qualifiedRmtSig;
	}

	public void setQualifiedRmtSig(Long qualifiedRmtSig) {
		this.qualifiedRmtSig = qualifiedRmtSig;
	}

	public Boolean getUlQualifiedRmtSig() {
		return ulQualifiedRmtSig;
	}

	public void setUlQualifiedRmtSig(Boolean ulQualifiedRmtSig) {
		this.ulQualifiedRmtSig = ulQualifiedRmtSig;
	}

	public Long getQualifiedRmtSeal() {
		return qualifiedRmtSeal;
	}

	public void setQualifiedRmtSeal(Long qualifiedRmtSeal) {
		this.qualifiedRmtSeal = qualifiedRmtSeal;
	}

	public Boolean getUlQualifiedRmtSeal() {
		return ulQualifiedRmtSeal;
	}

	public void setUlQualifiedRmtSeal(Boolean ulQualifiedRmtSeal) {
		this.ulQualifiedRmtSeal = ulQualifiedRmtSeal;
	}

	public Long getIdentification() {
		return identification;
	}

	public void setIdentification(Long identification) {
		this.identification = identification;
	}

	public Boolean getUlIdentification() {
		return ulIdentification;
	}

	public void setUlIdentification(Boolean ulIdentification) {
		this.ulIdentification = ulIdentification;
	}

	public Long getSms() {
		return sms;
	}

	public void setSms(Long sms) {
		this.sms = sms;
	}

	public Boolean getUlSms() {
		return ulSms;
	}

	public void setUlSms(Boolean ulSms) {
		this.ulSms = ulSms;
	}

	public Date getNotValidBefore() {
		return notValidBefore;
	}

	public void setNotValidBefore(Date notValidBefore) {
		this.notValidBefore = notValidBefore;
	}

	/**
	 * cntngntPayTypeId, like cntngntUserTypeId and cntngntTemplateId, is a Long id with no range
	 * check here.
	 */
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

	/**
	 * Returns the Integer as stored, possibly null.
	 */
	public Integer getUserTypeQuantity() {
		return userTypeQuantity;
	}

	public void setUserTypeQuantity(Integer userTypeQuantity) {
		this.userTypeQuantity = userTypeQuantity;
	}

	public Long getRuntime() {
		return runtime;
	}

	public void setRuntime(Long runtime) {
		this.runtime = runtime;
	}

	public Long getUserContingentId() {
		return userContingentId;
	}

	public void setUserContingentId(Long userContingentId) {
		this.userContingentId = userContingentId;
	}

	/**
	 * Returns null when the field holds null; applying Boolean.TRUE.equals to the result reads
	 * null as false.
	 */
	public Boolean getDeactivated() {
		return deactivated;
	}

	public void setDeactivated(Boolean deactivated) {
		this.deactivated = deactivated;
	}

	public Long getStripeSubId() {
		return stripeSubId;
	}

	/**
	 * stripeSubId is a Long while stripeSubItemId is a String, so moving a value between them
	 * needs explicit parsing.
	 */
	public void setStripeSubId(Long stripeSubId) {
		this.stripeSubId = stripeSubId;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	/**
	 * The same three-state wrapper as deactivated; null here is not the same as false.
	 */
	public Boolean getDemoReminderSent() {
		return demoReminderSent;
	}

	public void setDemoReminderSent(Boolean demoReminderSent) {
		this.demoReminderSent = demoReminderSent;
	}

	public Long getCntngntTemplateId() {
		return cntngntTemplateId;
	}

	public void setCntngntTemplateId(Long cntngntTemplateId) {
		this.cntngntTemplateId = cntngntTemplateId;
	}

	public Long getAdmin() {
		return admin;
	}

	public void setAdmin(Long admin) {
		this.admin = admin;
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	/**
	 * Keeps the passed Date object itself, so later changes by the caller also change this
	 * package.
	 */
	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	public Long getStripeTAId() {
		return stripeTAId;
	}

	/**
	 * Like every setter in this class, it stores the argument without any check.
	 */
	public void setStripeTAId(Long stripeTAId) {
		this.stripeTAId = stripeTAId;
	}
}
