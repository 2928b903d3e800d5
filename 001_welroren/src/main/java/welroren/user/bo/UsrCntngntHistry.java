package welroren.user.bo;

import welroren.secsignerext.Entity;

/**
 * Stored usr cntngnt histry (table UsrCntngntHistry).
 */
public class UsrCntngntHistry extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "userContingentId", "dateCreated", "username", "userIdID", "extSignerEmail", "simpleSig", "advancedSig", "advancedSealUi", "advancedSealApi", "qualifiedSealIdUi", "qualifiedSealIdApi", "qualifiedSig", "qualifiedSealUi", "qualifiedSealApi", "simpleRmtSig", "advancedRmtSig", "qualifiedRmtSig", "qualifiedRmtSeal", "identification", "sms", "stripePayment" };

	private Long userContingentId;
	private String username;
	private Long userIdID;
	private String extSignerEmail;
	private String simpleSig;
	private String advancedSig;
	private String advancedSealUi;
	private String advancedSealApi;
	private String qualifiedSealIdUi;
	private String qualifiedSealIdApi;
	private String qualifiedSig;
	private String qualifiedSealUi;
	private String qualifiedSealApi;
	private String simpleRmtSig;
	private String advancedRmtSig;
	private String qualifiedRmtSig;
	private String qualifiedRmtSeal;
	private String identification;
	private String sms;
	private String stripePayment;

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

	public String getSimpleSig() {
		return simpleSig;
	}

	public void setSimpleSig(String simpleSig) {
		this.simpleSig = simpleSig;
	}

	public String getAdvancedSig() {
		return advancedSig;
	}

	public void setAdvancedSig(String advancedSig) {
		this.advancedSig = advancedSig;
	}

	public String getAdvancedSealUi() {
		return advancedSealUi;
	}

	public void setAdvancedSealUi(String advancedSealUi) {
		this.advancedSealUi = advancedSealUi;
	}

	public String getAdvancedSealApi() {
		return advancedSealApi;
	}

	public void setAdvancedSealApi(String advancedSealApi) {
		this.advancedSealApi = advancedSealApi;
	}

	public String getQualifiedSealIdUi() {
		return qualifiedSealIdUi;
	}

	public void setQualifiedSealIdUi(String qualifiedSealIdUi) {
		this.qualifiedSealIdUi = qualifiedSealIdUi;
	}

	public String getQualifiedSealIdApi() {
		return qualifiedSealIdApi;
	}

	public void setQualifiedSealIdApi(String qualifiedSealIdApi) {
		this.qualifiedSealIdApi = qualifiedSealIdApi;
	}

	public String getQualifiedSig() {
		return qualifiedSig;
	}

	public void setQualifiedSig(String qualifiedSig) {
		this.qualifiedSig = qualifiedSig;
	}

	public String getQualifiedSealUi() {
		return qualifiedSealUi;
	}

	public void setQualifiedSealUi(String qualifiedSealUi) {
		this.qualifiedSealUi = qualifiedSealUi;
	}

	public String getQualifiedSealApi() {
		return qualifiedSealApi;
	}

	public void setQualifiedSealApi(String qualifiedSealApi) {
		this.qualifiedSealApi = qualifiedSealApi;
	}

	public String getSimpleRmtSig() {
		return simpleRmtSig;
	}

	public void setSimpleRmtSig(String simpleRmtSig) {
		this.simpleRmtSig = simpleRmtSig;
	}

	public String getAdvancedRmtSig() {
		return advancedRmtSig;
	}

	public void setAdvancedRmtSig(String advancedRmtSig) {
		this.advancedRmtSig = advancedRmtSig;
	}

	public String getQualifiedRmtSig() {
		return qualifiedRmtSig;
	}

	public void setQualifiedRmtSig(String qualifiedRmtSig) {
		this.qualifiedRmtSig = qualifiedRmtSig;
	}

	public String getQualifiedRmtSeal() {
		return qualifiedRmtSeal;
	}

	public void setQualifiedRmtSeal(String qualifiedRmtSeal) {
		this.qualifiedRmtSeal = qualifiedRmtSeal;
	}

	public String getIdentification() {
		return identification;
	}

	public void setIdentification(String identification) {
		this.identification = identification;
	}

	public String getSms() {
		return sms;
	}

	public void setSms(String sms) {
		this.sms = sms;
	}

	public String getStripePayment() {
		return stripePayment;
	}

	public void setStripePayment(String stripePayment) {
		this.stripePayment = stripePayment;
	}
}
