/*
 * Holds one template record as plain mutable fields. These cover the owning org, a user type id
 * and a pay type id, visibility, runtime, a deactivated flag, a price with currency and a setup
 * fee, German and English titles and descriptions, a name, a sort key, a parent template key, and
 * fifteen quota counts that each have a matching unlimited flag. The attribute-name array lists
 * all forty-six fields in declaration order, and defAttributes hands that array to the Entity
 * base. Every accessor reads or writes its field directly with no checks, so any value, null
 * included, is accepted. toString prints every field and then the inherited id.
 */
package welroren.mobile.bo;

import welroren.secsignerext.Entity;

public class CntngntTemplate extends Entity {
	
	/**
	 * Serialization version for this class; a different value makes instances serialized under the
	 * old value fail to load, so change it only when the field layout really becomes incompatible.
	 */
	private static final long serialVersionUID = 20250716001L;
	
	/**
	 * Every field uses a wrapper type, so null is a possible value for each one; unboxing a null
	 * Long or Boolean into a primitive throws NullPointerException.
	 */
	protected Long orgId;
	/**
	 * Related rows are referenced by raw Long keys rather than object references, and nothing in
	 * this class checks that a key points at an existing row.
	 */
	protected Long cntngntUserTypeId;
	protected Long cntngntPayTypeId;
	protected Long visibility;
	protected Long runtime;
	/**
	 * May be null as well as true or false; code that writes if (deactivated) on a null value
	 * throws, so callers must choose how to read null.
	 */
	protected Boolean deactivated;
	/**
	 * Currency and amount are separate fields: priceAmount is a whole number whose unit this class
	 * does not fix, and priceCurrency is free text with no format check.
	 */
	protected String priceCurrency;
	protected Long priceAmount;
	/**
	 * German and English variants sit side by side, and no accessor here falls back from one
	 * language to the other when a value is null.
	 */
	protected String titleGerman;
	protected String titleEnglish;
	protected String descriptionGerman;
	protected String descriptionEnglish;
	/**
	 * Backs the overridden getName and setName, so the inherited name accessors read and write
	 * this field, which is also listed in attributeNames.
	 */
	protected String name;
	/**
	 * The fifteen Long counts from here down to sms each have a ul flag of the same kind further
	 * down, and this class stores the two independently, so a count of 0 with its flag TRUE is
	 * kept exactly as given.
	 */
	protected Long simpleSig;		//simple signature quota, number of signatures
	protected Long advancedSig;		//advanced signature quota, number of signatures
	protected Long advancedSealUi;		//advanced UI seal quota, number of seals
	protected Long advancedSealApi;		//advanced API seal quota, number of seals
	protected Long qualifiedSealIdUi;		//qualified UI seal quota, number of seals
	protected Long qualifiedSealIdApi;		//qualified API seal quota, number of seals
	protected Long qualifiedSig;	//qualified signature quota, number of signatures
	protected Long qualifiedSealUi;		//qualified UI seal quota, number of seals
	protected Long qualifiedSealApi;		//qualified API seal quota, number of seals
	protected Long simpleRmtSig;	//simple remote signature quota, number of signatures
	protected Long advancedRmtSig;	//advanced remote signature quota, number of signatures
	protected Long qualifiedRmtSig;	//qualified remote signature quota, number of signatures
	protected Long qualifiedRmtSeal;	//qualified remote seal quota, number of seals
	/**
	 * identification and sms follow the same count pattern and pair with ulIdentification and
	 * ulSms.
	 */
	protected Long identification;
	protected Long sms;
	/**
	 * Unlimited flags, in the same order as the counts above; like the counts they accept null,
	 * and no setter changes the partner count.
	 */
	protected Boolean ulSimpleSig;	//unlimited simple signature
	protected Boolean ulAdvancedSig;	//unlimited advanced signature
	protected Boolean ulAdvancedSealUi;	//unlimited advanced UI seal
	protected Boolean ulAdvancedSealApi;	//unlimited advanced API seal
	protected Boolean ulQualSealIdUi;	//unlimited qualified UI seal with identity
	protected Boolean ulQualSealIdApi;	//unlimited qualified API seal with identity
	protected Boolean ulQualifiedSig;	//unlimited qualified signature
	protected Boolean ulQualifiedSealUi;	//unlimited qualified UI seal
	protected Boolean ulQualifiedSealApi;	//unlimited qualified API seal
	protected Boolean ulSimpleRmtSig;	//unlimited simple remote signature
	protected Boolean ulAdvancedRmtSig;	//unlimited advanced remote signature
	protected Boolean ulQualifiedRmtSig;	//unlimited qualified remote signature
	protected Boolean ulQualifiedRmtSeal;	//unlimited qualified remote seal
	protected Boolean ulIdentification;	//unlimited identification
	protected Boolean ulSms;	//unlimited SMS
	/**
	 * Sort key held as a Long; nothing here keeps it unique among templates or in any range.
	 */
	protected Long orderby;
	protected Long setupFeeAmount;
	/**
	 * Stored as a plain Long key rather than an object reference, so reaching the parent record
	 * needs a separate lookup; null is accepted.
	 */
	protected Long parentTemplate;
	
	/**
	 * One persisted name per field above, in the same order. A field whose name is absent here is
	 * not reported by defAttributes, so a new field needs its name added here along with its
	 * accessors and its toString entry.
	 */
	private static final String[] attributeNames = new String[] {"orgId", "cntngntUserTypeId", "cntngntPayTypeId", "visibility", "runtime",
			"deactivated", "priceCurrency", "priceAmount", "titleGerman", "titleEnglish", "descriptionGerman", "descriptionEnglish",
			"name", "simpleSig", "advancedSig", "advancedSealUi", "advancedSealApi", "qualifiedSealIdUi",
			"qualifiedSealIdApi", "qualifiedSig", "qualifiedSealUi", "qualifiedSealApi", "simpleRmtSig", "advancedRmtSig",
			"qualifiedRmtSig", "qualifiedRmtSeal", "identification", "sms", "ulSimpleSig", "ulAdvancedSig",
			"ulAdvancedSealUi", "ulAdvancedSealApi", "ulQualSealIdUi", "ulQualSealIdApi", "ulQualifiedSig",
			"ulQualifiedSealUi", "ulQualifiedSealApi", "ulSimpleRmtSig", "ulAdvancedRmtSig", "ulQualifiedRmtSig",
			"ulQualifiedRmtSeal", "ulIdentification", "ulSms", "orderby", "setupFeeAmount", "parentTemplate"};

	/**
	 * Returns the same static array on every call rather than a copy, so all instances report one
	 * shared list.
	 */
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
	/**
	 * Returns the inherited getId value under a template-specific name, so the template key and
	 * the entity id always agree.
	 */
	public Long getTemplateKey() {
		return getId();
	}
	
	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	/**
	 * Overrides the base accessor so the value comes from this class's own name field rather than
	 * from the base.
	 */
	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	public Long getSimpleSig() {
		return simpleSig;
	}

	/**
	 * Quota setters store the value as given: a negative count or null is not rejected, and the
	 * matching ul flag is left untouched.
	 */
	public void setSimpleSig(Long simpleSig) {
		this.simpleSig = simpleSig;
	}

	public Long getAdvancedSig() {
		return advancedSig;
	}

	public void setAdvancedSig(Long advancedSig) {
		this.advancedSig = advancedSig;
	}

	public Long getQualifiedSig() {
		return qualifiedSig;
	}

	public void setQualifiedSig(Long qualifiedSig) {
		this.qualifiedSig = qualifiedSig;
	}
	
	public Long getAdvancedSealUi() {
		return advancedSealUi;
	}

	public void setAdvancedSealUi(Long advSealUi) {
		this.advancedSealUi = advSealUi;
	}

	public Long getAdvancedSealApi() {
		return advancedSealApi;
	}

	public void setAdvancedSealApi(Long advSealApi) {
		this.advancedSealApi = advSealApi;
	}

	public Long getQualifiedSealIdUi() {
		return qualifiedSealIdUi;
	}

	/**
	 * Sets the count whose unlimited partner is ulQualSealIdUi; the two names are spelled
	 * differently, so pair counts and flags by their position in attributeNames, not by text.
	 */
	public void setQualifiedSealIdUi(Long qualSealIdUi) {
		this.qualifiedSealIdUi = qualSealIdUi;
	}

	public Long getQualifiedSealIdApi() {
		return qualifiedSealIdApi;
	}

	public void setQualifiedSealIdApi(Long qualSealIdApi) {
		this.qualifiedSealIdApi = qualSealIdApi;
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
	 * Returns the Boolean object itself, which may be null; a caller that unboxes it then gets
	 * NullPointerException.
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

	public Boolean getUlQualifiedSig() {
		return ulQualifiedSig;
	}

	public void setUlQualifiedSig(Boolean ulQualifiedSig) {
		this.ulQualifiedSig = ulQualifiedSig;
	}
	
	public Boolean getUlAdvancedSealUi() {
		return ulAdvancedSealUi;
	}

	public void setUlAdvancedSealUi(Boolean ulSealUi) {
		this.ulAdvancedSealUi = ulSealUi;
	}

	public Boolean getUlAdvancedSealApi() {
		return ulAdvancedSealApi;
	}

	public void setUlAdvancedSealApi(Boolean ulSealApi) {
		this.ulAdvancedSealApi = ulSealApi;
	}

	/**
	 * Partner flag of qualifiedSealIdUi, despite the shorter Qual spelling in its name.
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

	public String getPriceCurrency() {
		return priceCurrency;
	}

	public void setPriceCurrency(String priceCurrency) {
		this.priceCurrency = priceCurrency;
	}

	public Long getPriceAmount() {
		return priceAmount;
	}

	/**
	 * Takes a whole-number Long, so a fractional price cannot be stored in this field.
	 */
	public void setPriceAmount(Long priceAmount) {
		this.priceAmount = priceAmount;
	}

	public String getTitleGerman() {
		return titleGerman;
	}

	public void setTitleGerman(String titleGerman) {
		this.titleGerman = titleGerman;
	}

	public String getTitleEnglish() {
		return titleEnglish;
	}

	public void setTitleEnglish(String titleEnglish) {
		this.titleEnglish = titleEnglish;
	}

	public Long getCntngntUserTypeId() {
		return cntngntUserTypeId;
	}

	public void setCntngntUserTypeId(Long cntngntUserTypeId) {
		this.cntngntUserTypeId = cntngntUserTypeId;
	}

	public Long getCntngntPayTypeId() {
		return cntngntPayTypeId;
	}

	public void setCntngntPayTypeId(Long cntngntPayTypeId) {
		this.cntngntPayTypeId = cntngntPayTypeId;
	}

	public Long getVisibility() {
		return visibility;
	}

	public void setVisibility(Long visibility) {
		this.visibility = visibility;
	}

	public Long getRuntime() {
		return runtime;
	}

	/**
	 * Stores runtime with no unit or range check; zero and negative values are kept as given.
	 */
	public void setRuntime(Long runtime) {
		this.runtime = runtime;
	}

	public Boolean getDeactivated() {
		return deactivated;
	}

	public void setDeactivated(Boolean deactivated) {
		this.deactivated = deactivated;
	}

	public String getDescriptionGerman() {
		return descriptionGerman;
	}

	public void setDescriptionGerman(String descriptionGerman) {
		this.descriptionGerman = descriptionGerman;
	}

	public String getDescriptionEnglish() {
		return descriptionEnglish;
	}

	public void setDescriptionEnglish(String descriptionEnglish) {
		this.descriptionEnglish = descriptionEnglish;
	}

	public Long getOrderby() {
		return orderby;
	}

	public void setOrderby(Long orderby) {
		this.orderby = orderby;
	}

	public Long getSetupFeeAmount() {
		return setupFeeAmount;
	}

	public void setSetupFeeAmount(Long setupFeeAmount) {
		this.setupFeeAmount = setupFeeAmount;
	}

	public Long getParentTemplate() {
		return parentTemplate;
	}

	public void setParentTemplate(Long parentTemplate) {
		this.parentTemplate = parentTemplate;
	}
	
	@Override
	public String toString() {
		// Builds the text by concatenation in field order and ends with the inherited id. String
		// fields are wrapped in single quotes, so a null title prints as 'null', the same as the
		// literal text null.
		return "CntngntTemplate{" +
				"orgId=" + orgId +
				", cntngntUserTypeId=" + cntngntUserTypeId +
				", cntngntPayTypeId=" + cntngntPayTypeId +
				", visibility=" + visibility +
				", runtime=" + runtime +
				", deactivated=" + deactivated +
				", priceCurrency='" + priceCurrency + '\'' +
				", priceAmount=" + priceAmount +
				", titleGerman='" + titleGerman + '\'' +
				", titleEnglish='" + titleEnglish + '\'' +
				", descriptionGerman='" + descriptionGerman + '\'' +
				", descriptionEnglish='" + descriptionEnglish + '\'' +
				", name='" + name + '\'' +
				", simpleSig=" + simpleSig +
				", advancedSig=" + advancedSig +
				", advancedSealUi=" + advancedSealUi +
				", advancedSealApi=" + advancedSealApi +
				", qualifiedSealIdUi=" + qualifiedSealIdUi +
				", qualifiedSealIdApi=" + qualifiedSealIdApi +
				", qualifiedSig=" + qualifiedSig +
				", qualifiedSealUi=" + qualifiedSealUi +
				", qualifiedSealApi=" + qualifiedSealApi +
				", simpleRmtSig=" + simpleRmtSig +
				", advancedRmtSig=" + advancedRmtSig +
				", qualifiedRmtSig=" + qualifiedRmtSig +
				", qualifiedRmtSeal=" + qualifiedRmtSeal +
				", identification=" + identification +
				", sms=" + sms +
				", ulSimpleSig=" + ulSimpleSig +
				", ulAdvancedSig=" + ulAdvancedSig +
				", ulAdvancedSealUi=" + ulAdvancedSealUi +
				", ulAdvancedSealApi=" + ulAdvancedSealApi +
				", ulQualSealIdUi=" + ulQualSealIdUi +
				", ulQualSealIdApi=" + ulQualSealIdApi +
				", ulQualifiedSig=" + ulQualifiedSig +
				", ulQualifiedSealUi=" + ulQualifiedSealUi +
				", ulQualifiedSealApi=" + ulQualifiedSealApi +
				", ulSimpleRmtSig=" + ulSimpleRmtSig +
				", ulAdvancedRmtSig=" + ulAdvancedRmtSig +
				", ulQualifiedRmtSig=" + ulQualifiedRmtSig +
				", ulQualifiedRmtSeal=" + ulQualifiedRmtSeal +
				", ulIdentification=" + ulIdentification +
				", ulSms=" + ulSms +
				", orderby=" + orderby +
				", setupFeeAmount=" + setupFeeAmount +
				", parentTemplate=" + parentTemplate +
				", id=" + id + '}';
	}
	
}
