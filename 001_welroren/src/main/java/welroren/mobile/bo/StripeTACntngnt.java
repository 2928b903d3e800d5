package welroren.mobile.bo;

import welroren.secsignerext.Entity;

/**
 * Stored stripe ta cntngnt (table StripeTACntngnt).
 */
public class StripeTACntngnt extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "descriptionGerman", "orgId", "name", "simpleSig", "advancedSig", "advancedSealUi", "advancedSealApi", "qualifiedSealIdUi", "qualifiedSealIdApi", "qualifiedSig", "qualifiedSealUi", "qualifiedSealApi", "simpleRmtSig", "advancedRmtSig", "qualifiedRmtSig", "qualifiedRmtSeal", "identification", "sms", "ulSimpleSig", "ulAdvancedSig", "ulAdvancedSealUi", "ulAdvancedSealApi", "ulQualSealIdUi", "ulQualSealIdApi", "ulQualifiedSig", "ulQualifiedSealUi", "ulQualifiedSealApi", "ulSimpleRmtSig", "ulAdvancedRmtSig", "ulQualifiedRmtSig", "ulQualifiedRmtSeal", "ulIdentification", "ulSms", "titleEnglish", "titleGerman", "priceAmount", "priceCurrency", "stripeTaId" };

	private String descriptionGerman;
	private Long orgId;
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
	private String ulSimpleSig;
	private String ulAdvancedSig;
	private String ulAdvancedSealUi;
	private String ulAdvancedSealApi;
	private String ulQualSealIdUi;
	private String ulQualSealIdApi;
	private String ulQualifiedSig;
	private String ulQualifiedSealUi;
	private String ulQualifiedSealApi;
	private String ulSimpleRmtSig;
	private String ulAdvancedRmtSig;
	private String ulQualifiedRmtSig;
	private String ulQualifiedRmtSeal;
	private String ulIdentification;
	private String ulSms;
	private String titleEnglish;
	private String titleGerman;
	private Integer priceAmount;
	private String priceCurrency;
	private Long stripeTaId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public String getDescriptionGerman() {
		return descriptionGerman;
	}

	public void setDescriptionGerman(String descriptionGerman) {
		this.descriptionGerman = descriptionGerman;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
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

	public String getUlSimpleSig() {
		return ulSimpleSig;
	}

	public void setUlSimpleSig(String ulSimpleSig) {
		this.ulSimpleSig = ulSimpleSig;
	}

	public String getUlAdvancedSig() {
		return ulAdvancedSig;
	}

	public void setUlAdvancedSig(String ulAdvancedSig) {
		this.ulAdvancedSig = ulAdvancedSig;
	}

	public String getUlAdvancedSealUi() {
		return ulAdvancedSealUi;
	}

	public void setUlAdvancedSealUi(String ulAdvancedSealUi) {
		this.ulAdvancedSealUi = ulAdvancedSealUi;
	}

	public String getUlAdvancedSealApi() {
		return ulAdvancedSealApi;
	}

	public void setUlAdvancedSealApi(String ulAdvancedSealApi) {
		this.ulAdvancedSealApi = ulAdvancedSealApi;
	}

	public String getUlQualSealIdUi() {
		return ulQualSealIdUi;
	}

	public void setUlQualSealIdUi(String ulQualSealIdUi) {
		this.ulQualSealIdUi = ulQualSealIdUi;
	}

	public String getUlQualSealIdApi() {
		return ulQualSealIdApi;
	}

	public void setUlQualSealIdApi(String ulQualSealIdApi) {
		this.ulQualSealIdApi = ulQualSealIdApi;
	}

	public String getUlQualifiedSig() {
		return ulQualifiedSig;
	}

	public void setUlQualifiedSig(String ulQualifiedSig) {
		this.ulQualifiedSig = ulQualifiedSig;
	}

	public String getUlQualifiedSealUi() {
		return ulQualifiedSealUi;
	}

	public void setUlQualifiedSealUi(String ulQualifiedSealUi) {
		this.ulQualifiedSealUi = ulQualifiedSealUi;
	}

	public String getUlQualifiedSealApi() {
		return ulQualifiedSealApi;
	}

	public void setUlQualifiedSealApi(String ulQualifiedSealApi) {
		this.ulQualifiedSealApi = ulQualifiedSealApi;
	}

	public String getUlSimpleRmtSig() {
		return ulSimpleRmtSig;
	}

	public void setUlSimpleRmtSig(String ulSimpleRmtSig) {
		this.ulSimpleRmtSig = ulSimpleRmtSig;
	}

	public String getUlAdvancedRmtSig() {
		return ulAdvancedRmtSig;
	}

	public void setUlAdvancedRmtSig(String ulAdvancedRmtSig) {
		this.ulAdvancedRmtSig = ulAdvancedRmtSig;
	}

	public String getUlQualifiedRmtSig() {
		return ulQualifiedRmtSig;
	}

	public void setUlQualifiedRmtSig(String ulQualifiedRmtSig) {
		this.ulQualifiedRmtSig = ulQualifiedRmtSig;
	}

	public String getUlQualifiedRmtSeal() {
		return ulQualifiedRmtSeal;
	}

	public void setUlQualifiedRmtSeal(String ulQualifiedRmtSeal) {
		this.ulQualifiedRmtSeal = ulQualifiedRmtSeal;
	}

	public String getUlIdentification() {
		return ulIdentification;
	}

	public void setUlIdentification(String ulIdentification) {
		this.ulIdentification = ulIdentification;
	}

	public String getUlSms() {
		return ulSms;
	}

	public void setUlSms(String ulSms) {
		this.ulSms = ulSms;
	}

	public String getTitleEnglish() {
		return titleEnglish;
	}

	public void setTitleEnglish(String titleEnglish) {
		this.titleEnglish = titleEnglish;
	}

	public String getTitleGerman() {
		return titleGerman;
	}

	public void setTitleGerman(String titleGerman) {
		this.titleGerman = titleGerman;
	}

	public Integer getPriceAmount() {
		return priceAmount;
	}

	public void setPriceAmount(Integer priceAmount) {
		this.priceAmount = priceAmount;
	}

	public String getPriceCurrency() {
		return priceCurrency;
	}

	public void setPriceCurrency(String priceCurrency) {
		this.priceCurrency = priceCurrency;
	}

	public Long getStripeTaId() {
		return stripeTaId;
	}

	public void setStripeTaId(Long stripeTaId) {
		this.stripeTaId = stripeTaId;
	}
}
