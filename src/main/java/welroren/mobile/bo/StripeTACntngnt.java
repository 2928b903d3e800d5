/*
 * Holds one StripeTACntngnt row as a mutable bean and names its attributes for the Entity base
 * class through defAttributes. Besides orgId, stripeTaId, the titles, a German description and a
 * price, it carries fifteen Long counters, such as simpleSig, qualifiedSealApi or sms, each paired
 * by name with a Boolean field carrying the ul prefix. The class does not link the two halves of a
 * pair: setting a counter leaves its ul partner as it was, and every accessor stores or returns
 * its value unchanged.
 */
package welroren.mobile.bo;

import welroren.secsignerext.Entity;

/**
 * Stored stripe ta cntngnt (table StripeTACntngnt).
 */
public class StripeTACntngnt extends Entity {

	private static final long serialVersionUID = 20260101001L;

	/**
	 * Entries come in groups: a few descriptive names first, then the fifteen counter names, then
	 * their fifteen ul partners in the same order, then the titles, the price and stripeTaId.
	 * Putting a new item's counter and ul names in matching positions keeps that layout.
	 */
	private static final String[] attributeNames = { "descriptionGerman", "orgId", "name", "simpleSig", "advancedSig", "advancedSealUi", "advancedSealApi", "qualifiedSealIdUi", "qualifiedSealIdApi", "qualifiedSig", "qualifiedSealUi", "qualifiedSealApi", "simpleRmtSig", "advancedRmtSig", "qualifiedRmtSig", "qualifiedRmtSeal", "identification", "sms", "ulSimpleSig", "ulAdvancedSig", "ulAdvancedSealUi", "ulAdvancedSealApi", "ulQualSealIdUi", "ulQualSealIdApi", "ulQualifiedSig", "ulQualifiedSealUi", "ulQualifiedSealApi", "ulSimpleRmtSig", "ulAdvancedRmtSig", "ulQualifiedRmtSig", "ulQualifiedRmtSeal", "ulIdentification", "ulSms", "titleEnglish", "titleGerman", "priceAmount", "priceCurrency", "stripeTaId" };

	private String descriptionGerman;
	private Long orgId;
	/**
	 * Each counter is a Long that may be null. This class sets no range and does not treat zero or
	 * negative values specially.
	 */
	private Long simpleSig;
	private Long advancedSig;
	private Long advancedSealUi;
	private Long advancedSealApi;
	/**
	 * The ul partners of qualifiedSealIdUi and qualifiedSealIdApi are shortened to ulQualSealIdUi
	 * and ulQualSealIdApi, so a search for the full name misses them.
	 */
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
	 * Each ul field is a Boolean with three states, null, false and true, so callers that unbox it
	 * need a null check first.
	 */
	private Boolean ulSimpleSig;
	private Boolean ulAdvancedSig;
	private Boolean ulAdvancedSealUi;
	private Boolean ulAdvancedSealApi;
	private Boolean ulQualSealIdUi;
	private Boolean ulQualSealIdApi;
	private Boolean ulQualifiedSig;
	private Boolean ulQualifiedSealUi;
	private Boolean ulQualifiedSealApi;
	private Boolean ulSimpleRmtSig;
	private Boolean ulAdvancedRmtSig;
	private Boolean ulQualifiedRmtSig;
	private Boolean ulQualifiedRmtSeal;
	private Boolean ulIdentification;
	private Boolean ulSms;
	/**
	 * titleEnglish and titleGerman are separate Strings with no fallback between them, and
	 * descriptionGerman has no English counterpart field in this class.
	 */
	private String titleEnglish;
	private String titleGerman;
	/**
	 * priceAmount is a Long here, while StripeSub keeps its priceAmount as a String, so moving a
	 * value between them needs an explicit conversion.
	 */
	private Long priceAmount;
	private String priceCurrency;
	/**
	 * stripeTaId is a plain Long, and this class does not check that a StripeTA row with that id
	 * exists.
	 */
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

	/**
	 * Returns the counter as stored, possibly null, so arithmetic on it must test for null before
	 * unboxing; the other fourteen counter getters behave the same way.
	 */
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

	/**
	 * Returns the Boolean as stored. if (getUlSimpleSig()) throws NullPointerException when the
	 * field is null, whereas Boolean.TRUE.equals(getUlSimpleSig()) gives false.
	 */
	public Boolean getUlSimpleSig() {
		return ulSimpleSig;
	}

	public void setUlSimpleSig(Boolean ulSimpleSig) {
		this.ulSimpleSig = ulSimpleSig;
	}

	public Boolean getUlAdvancedSig() {
		return ulAdvancedSig;
	}

	public void setUlAdvancedSig(Boolean ulAdvancedSig) {
		this.ulAdvancedSig = ulAdvancedSig;
	}

	public Boolean getUlAdvancedSealUi() {
		return ulAdvancedSealUi;
	}

	public void setUlAdvancedSealUi(Boolean ulAdvancedSealUi) {
		this.ulAdvancedSealUi = ulAdvancedSealUi;
	}

	public Boolean getUlAdvancedSealApi() {
		return ulAdvancedSealApi;
	}

	public void setUlAdvancedSealApi(Boolean ulAdvancedSealApi) {
		this.ulAdvancedSealApi = ulAdvancedSealApi;
	}

	/**
	 * Reads ulQualSealIdUi, the partner of qualifiedSealIdUi despite the shorter name.
	 */
	public Boolean getUlQualSealIdUi() {
		return ulQualSealIdUi;
	}

	public void setUlQualSealIdUi(Boolean ulQualSealIdUi) {
		this.ulQualSealIdUi = ulQualSealIdUi;
	}

	public Boolean getUlQualSealIdApi() {
		return ulQualSealIdApi;
	}

	public void setUlQualSealIdApi(Boolean ulQualSealIdApi) {
		this.ulQualSealIdApi = ulQualSealIdApi;
	}

	public Boolean getUlQualifiedSig() {
		return ulQualifiedSig;
	}

	public void setUlQualifiedSig(Boolean ulQualifiedSig) {
		this.ulQualifiedSig = ulQualifiedSig;
	}

	public Boolean getUlQualifiedSealUi() {
		return ulQualifiedSealUi;
	}

	public void setUlQualifiedSealUi(Boolean ulQualifiedSealUi) {
		this.ulQualifiedSealUi = ulQualifiedSealUi;
	}

	public Boolean getUlQualifiedSealApi() {
		return ulQualifiedSealApi;
	}

	public void setUlQualifiedSealApi(Boolean ulQualifiedSealApi) {
		this.ulQualifiedSealApi = ulQualifiedSealApi;
	}

	public Boolean getUlSimpleRmtSig() {
		return ulSimpleRmtSig;
	}

	public void setUlSimpleRmtSig(Boolean ulSimpleRmtSig) {
		this.ulSimpleRmtSig = ulSimpleRmtSig;
	}

	public Boolean getUlAdvancedRmtSig() {
		return ulAdvancedRmtSig;
	}

	public void setUlAdvancedRmtSig(Boolean ulAdvancedRmtSig) {
		this.ulAdvancedRmtSig = ulAdvancedRmtSig;
	}

	public Boolean getUlQualifiedRmtSig() {
		return ulQualifiedRmtSig;
	}

	public void setUlQualifiedRmtSig(Boolean ulQualifiedRmtSig) {
		this.ulQualifiedRmtSig = ulQualifiedRmtSig;
	}

	public Boolean getUlQualifiedRmtSeal() {
		return ulQualifiedRmtSeal;
	}

	public void setUlQualifiedRmtSeal(Boolean ulQualifiedRmtSeal) {
		this.ulQualifiedRmtSeal = ulQualifiedRmtSeal;
	}

	public Boolean getUlIdentification() {
		return ulIdentification;
	}

	public void setUlIdentification(Boolean ulIdentification) {
		this.ulIdentification = ulIdentification;
	}

	public Boolean getUlSms() {
		return ulSms;
	}

	public void setUlSms(Boolean ulSms) {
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

	/**
	 * Returns the price as a whole Long. This class does not record its unit or apply
	 * priceCurrency to it.
	 */
	public Long getPriceAmount() {
		return priceAmount;
	}

	public void setPriceAmount(Long priceAmount) {
		this.priceAmount = priceAmount;
	}

	public String getPriceCurrency() {
		return priceCurrency;
	}

	/**
	 * priceCurrency is stored as given, with no check on case or format.
	 */
	public void setPriceCurrency(String priceCurrency) {
		this.priceCurrency = priceCurrency;
	}

	/**
	 * Returns stripeTaId unchanged, possibly null.
	 */
	public Long getStripeTaId() {
		return stripeTaId;
	}

	public void setStripeTaId(Long stripeTaId) {
		this.stripeTaId = stripeTaId;
	}
}
