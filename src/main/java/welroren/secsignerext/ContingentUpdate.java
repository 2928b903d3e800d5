/*
 * Holds one requested change to a user's contingent counters: one nullable Long per kind of
 * signature, seal, identification or SMS, plus the user id the change is for. The counter setters
 * reject any positive value, so a change built through them can only take from the contingent or
 * leave a counter alone. Null and zero both mean "no change" to the code that reads it.
 * UserContingentUpdater fills one of these, checks or consumes it counter by counter against the
 * contingent packages, and logs it through toString.
 */
package welroren.secsignerext;

/**
 * A fresh instance has every field null, which verifyContingent treats as no change for any
 * counter. Only userIdId has to be set before the object is checked or consumed, because
 * verifyContingent rejects a null user id.
 */
public class ContingentUpdate {
	/**
	 * This is the only field without the non-positive rule. The setter accepts anything, including
	 * null, and the null case is rejected later by verifyContingent.
	 */
	private Long userIdId;
	/**
	 * Each counter field holds a delta, not a balance. For example, -1 asks for one unit to be
	 * taken from the matching column of the user's contingent packages.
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

	@Override
	public String toString() {
		// Lists only counters that are non-null and non-zero, each with a leading space, and never
		// shows userIdId. Example: simpleSig -1 and sms -2 give "( SimpleSig: -1 SMS: -2)", and an
		// update with nothing set gives "()".
		return "("
				+ (getSimpleSig() != null && getSimpleSig() != 0 ? " SimpleSig: " + getSimpleSig() : "")
				+ (getAdvancedSig() != null && getAdvancedSig() != 0 ? " AdvancedSig:" + getAdvancedSig() : "")
				+ (getAdvancedSealUi() != null && getAdvancedSealUi() != 0 ? " AdvancedSealUi: " + getAdvancedSealUi() : "")
				+ (getAdvancedSealApi() != null && getAdvancedSealApi() != 0 ? " AdvancedSealApi: " + getAdvancedSealApi() : "")
				+ (getQualifiedSealIdUi() != null && getQualifiedSealIdUi() != 0 ? " QualifiedSealIdUi: " + getQualifiedSealIdUi() : "")
				+ (getQualifiedSealIdApi() != null && getQualifiedSealIdApi() != 0 ? " QualifiedSealIdApi: " + getQualifiedSealIdApi() : "")
				+ (getQualifiedSig() != null && getQualifiedSig() != 0 ? " QualifiedSig: " + getQualifiedSig() : "")
				+ (getQualifiedSealUi() != null && getQualifiedSealUi() != 0 ? " QualifiedSealUi: " + getQualifiedSealUi() : "")
				+ (getQualifiedSealApi() != null && getQualifiedSealApi() != 0 ? " QualifiedSealApi: " + getQualifiedSealApi() : "")
				+ (getSimpleRmtSig() != null && getSimpleRmtSig() != 0 ? " SimpleRmtSig: " + getSimpleRmtSig() : "")
				+ (getAdvancedRmtSig() != null && getAdvancedRmtSig() != 0 ? " AdvancedRmtSig: " + getAdvancedRmtSig() : "")
				+ (getQualifiedRmtSig() != null && getQualifiedRmtSig() != 0 ? " QualifiedRmtSig: " + getQualifiedRmtSig() : "")
				+ (getQualifiedRmtSeal() != null && getQualifiedRmtSeal() != 0 ? " QualifiedRmtSeal: " + getQualifiedRmtSeal() : "")
				+ (getIdentification() != null && getIdentification() != 0 ? " Identification: " + getIdentification() : "")
				+ (getSms() != null && getSms() != 0 ? " SMS: " + getSms() : "")
				+ ")";
	}

	public Long getUserIdId() {
		return userIdId;
	}

	/**
	 * There is no validation here. A null id only fails once the update reaches verifyContingent.
	 */
	public void setUserIdId(Long userIdId) {
		this.userIdId = userIdId;
	}

	public Long getSimpleSig() {
		return simpleSig;
	}

	public void setSimpleSig(Long simpleSig) {
		// The check runs before the assignment, so when it throws the field keeps its previous
		// value. Every counter setter below follows the same order.
		checkNotPositive(simpleSig);
		this.simpleSig = simpleSig;
	}

	public Long getAdvancedSig() {
		return advancedSig;
	}

	public void setAdvancedSig(Long advancedSig) {
		checkNotPositive(advancedSig);
		this.advancedSig = advancedSig;
	}

	public Long getQualifiedSig() {
		return qualifiedSig;
	}

	public void setQualifiedSig(Long qualifiedSig) {
		checkNotPositive(qualifiedSig);
		this.qualifiedSig = qualifiedSig;
	}

	public Long getAdvancedSealUi() {
		return advancedSealUi;
	}

	public void setAdvancedSealUi(Long advancedSealUi) {
		checkNotPositive(advancedSealUi);
		this.advancedSealUi = advancedSealUi;
	}

	public Long getAdvancedSealApi() {
		return advancedSealApi;
	}

	public void setAdvancedSealApi(Long advancedSealApi) {
		checkNotPositive(advancedSealApi);
		this.advancedSealApi = advancedSealApi;
	}

	public Long getQualifiedSealIdUi() {
		return qualifiedSealIdUi;
	}

	public void setQualifiedSealIdUi(Long qualifiedSealIdUi) {
		checkNotPositive(qualifiedSealIdUi);
		this.qualifiedSealIdUi = qualifiedSealIdUi;
	}

	public Long getQualifiedSealIdApi() {
		return qualifiedSealIdApi;
	}

	public void setQualifiedSealIdApi(Long qualifiedSealIdApi) {
		checkNotPositive(qualifiedSealIdApi);
		this.qualifiedSealIdApi = qualifiedSealIdApi;
	}

	public Long getQualifiedSealUi() {
		return qualifiedSealUi;
	}

	public void setQualifiedSealUi(Long qualifiedSealUi) {
		checkNotPositive(qualifiedSealUi);
		this.qualifiedSealUi = qualifiedSealUi;
	}

	public Long getQualifiedSealApi() {
		return qualifiedSealApi;
	}

	public void setQualifiedSealApi(Long qualifiedSealApi) {
		checkNotPositive(qualifiedSealApi);
		this.qualifiedSealApi = qualifiedSealApi;
	}

	public Long getSimpleRmtSig() {
		return simpleRmtSig;
	}

	public void setSimpleRmtSig(Long simpleRmtSig) {
		checkNotPositive(simpleRmtSig);
		this.simpleRmtSig = simpleRmtSig;
	}

	public Long getAdvancedRmtSig() {
		return advancedRmtSig;
	}

	public void setAdvancedRmtSig(Long advancedRmtSig) {
		checkNotPositive(advancedRmtSig);
		this.advancedRmtSig = advancedRmtSig;
	}

	public Long getQualifiedRmtSig() {
		return qualifiedRmtSig;
	}

	public void setQualifiedRmtSig(Long qualifiedRmtSig) {
		checkNotPositive(qualifiedRmtSig);
		this.qualifiedRmtSig = qualifiedRmtSig;
	}

	public Long getQualifiedRmtSeal() {
		return qualifiedRmtSeal;
	}

	public void setQualifiedRmtSeal(Long qualifiedRmtSeal) {
		checkNotPositive(qualifiedRmtSeal);
		this.qualifiedRmtSeal = qualifiedRmtSeal;
	}

	public Long getIdentification() {
		return identification;
	}

	public void setIdentification(Long identification) {
		checkNotPositive(identification);
		this.identification = identification;
	}

	public Long getSms() {
		return sms;
	}

	public void setSms(Long sms) {
		checkNotPositive(sms);
		this.sms = sms;
	}

	/**
	 * Null and zero pass. Any value above zero throws an unchecked RuntimeException rather than a
	 * ContingencyException, so callers that only catch ContingencyException let it propagate. For
	 * example, refundByOperation with a negative amount hands a positive value to a setter and
	 * ends up here.
	 */
	private final void checkNotPositive(Long val){
		if(val != null && val > 0){
			throw new RuntimeException("Positive values are not allowed");
		}
	}
}
