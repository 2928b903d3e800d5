/*
 * Snapshots a user contingent as a stored row: which contingent, when, and for which username,
 * user id or external signer email. It also holds one Long value for each signature, seal, remote
 * signature, identification and sms kind, plus a payment flag. Those Long fields carry the same
 * names as the value fields of UsrCntngntPckg, without that class's ul flags. Every member is a
 * plain field with a getter and a setter, and no value is checked or derived here.
 */
package welroren.user.bo;

import java.util.Date;

import welroren.secsignerext.Entity;

/**
 * Stored usr cntngnt histry (table UsrCntngntHistry).
 */
public class UsrCntngntHistry extends Entity {

	private static final long serialVersionUID = 20260101001L;

	/**
	 * Twenty-one names, one per field, in declaration order. userIdID keeps the capital D, and the
	 * seal id pair keeps its full qualifiedSealId spelling.
	 */
	private static final String[] attributeNames = { "userContingentId", "dateCreated", "username", "userIdID", "extSignerEmail", "simpleSig", "advancedSig", "advancedSealUi", "advancedSealApi", "qualifiedSealIdUi", "qualifiedSealIdApi", "qualifiedSig", "qualifiedSealUi", "qualifiedSealApi", "simpleRmtSig", "advancedRmtSig", "qualifiedRmtSig", "qualifiedRmtSeal", "identification", "sms", "stripePayment" };

	private Long userContingentId;
	/**
	 * Date is mutable, and getDateCreated returns this same object, so changing the returned Date
	 * changes this entity's value too.
	 */
	private Date dateCreated;
	/**
	 * username, userIdID and extSignerEmail are separate fields; nothing here requires one of them
	 * or rules out several.
	 */
	private String username;
	private Long userIdID;
	private String extSignerEmail;
	/**
	 * The Long wrappers allow null, which is not the same as 0. Code that sums or compares them
	 * must handle null before unboxing.
	 */
	private Long simpleSig;
	private Long advancedSig;
	private Long advancedSealUi;
	private Long advancedSealApi;
	private Long qualifiedSealIdUi;
	private Long qualifiedSealIdApi;
	private Long qualifiedSig;
	private Long qualifiedSealUi;
	private Long qualifiedSealApi;
	private Long simpleRmtSig;
	private Long advancedRmtSig;
	private Long qualifiedRmtSig;
	private Long qualifiedRmtSeal;
	private Long identification;
	private Long sms;
	/**
	 * getStripePayment may return null, and unboxing that into a boolean throws
	 * NullPointerException.
	 */
	private Boolean stripePayment;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getUserContingentId() {
		return userContingentId;
	}

	public void setUserContingentId(Long userContingentId) {
		this.userContingentId = userContingentId;
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	/**
	 * Stores the caller's Date object itself, not a copy, so later changes by the caller show up
	 * here.
	 */
	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public Long getUserIdID() {
		return userIdID;
	}

	public void setUserIdID(Long userIdID) {
		this.userIdID = userIdID;
	}

	public String getExtSignerEmail() {
		return extSignerEmail;
	}

	public void setExtSignerEmail(String extSignerEmail) {
		this.extSignerEmail = extSignerEmail;
	}

	public Long getSimpleSig() {
		return simpleSig;
	}

	public void setSimpleSig(Long simpleSig) {
		this.simpleSig = simpleSig;
	}

	public Long getAdvancedSig() {
		return advancedSig;
	}

	public void setAdvancedSig(Long advancedSig) {
		this.advancedSig = advancedSig;
	}

	public Long getAdvancedSealUi() {
		return advancedSealUi;
	}

	public void setAdvancedSealUi(Long advancedSealUi) {
		this.advancedSealUi = advancedSealUi;
	}

	public Long getAdvancedSealApi() {
		return advancedSealApi;
	}

	public void setAdvancedSealApi(Long advancedSealApi) {
		this.advancedSealApi = advancedSealApi;
	}

	public Long getQualifiedSealIdUi() {
		return qualifiedSealIdUi;
	}

	public void setQualifiedSealIdUi(Long qualifiedSealIdUi) {
		this.qualifiedSealIdUi = qualifiedSealIdUi;
	}

	public Long getQualifiedSealIdApi() {
		return qualifiedSealIdApi;
	}

	public void setQualifiedSealIdApi(Long qualifiedSealIdApi) {
		this.qualifiedSealIdApi = qualifiedSealIdApi;
	}

	public Long getQualifiedSig() {
		return qualifiedSig;
	}

	public void setQualifiedSig(Long qualifiedSig) {
		this.qualifiedSig = qualifiedSig;
	}

	public Long getQualifiedSealUi() {
		return qualifiedSealUi;
	}

	public void setQualifiedSealUi(Long qualifiedSealUi) {
		this.qualifiedSealUi = qualifiedSealUi;
	}

	public Long getQualifiedSealApi() {
		return qualifiedSealApi;
	}

	public void setQualifiedSealApi(Long qualifiedSealApi) {
		this.qualifiedSealApi = qualifiedSealApi;
	}

	public Long getSimpleRmtSig() {
		return simpleRmtSig;
	}

	public void setSimpleRmtSig(Long simpleRmtSig) {
		this.simpleRmtSig = simpleRmtSig;
	}

	public Long getAdvancedRmtSig() {
		return advancedRmtSig;
	}

	public void setAdvancedRmtSig(Long advancedRmtSig) {
		this.advancedRmtSig = advancedRmtSig;
	}

	public Long getQualifiedRmtSig() {
		return qualifiedRmtSig;
	}

	public void setQualifiedRmtSig(Long qualifiedRmtSig) {
		this.qualifiedRmtSig = qualifiedRmtSig;
	}

	public Long getQualifiedRmtSeal() {
		return qualifiedRmtSeal;
	}

	public void setQualifiedRmtSeal(Long qualifiedRmtSeal) {
		this.qualifiedRmtSeal = qualifiedRmtSeal;
	}

	public Long getIdentification() {
		return identification;
	}

	public void setIdentification(Long identification) {
		this.identification = identification;
	}

	public Long getSms() {
		return sms;
	}

	public void setSms(Long sms) {
		this.sms = sms;
	}

	public Boolean getStripePayment() {
		return stripePayment;
	}

	/**
	 * Any argument, null included, is stored as is.
	 */
	public void setStripePayment(Boolean stripePayment) {
		this.stripePayment = stripePayment;
	}
}
