/*
 * Holds one StripeSub row as a mutable bean of twenty-five nullable fields, each with a getter and
 * setter that store and return the value unchanged, and hands their names to the Entity base class
 * through defAttributes. Nothing here derives one field from another: status and
 * subscriptionStatus, userId and userIdId, and priceAmount and amountTotal are all set and read
 * independently.
 */
package welroren.mobile.bo;

import java.util.Date;

import welroren.secsignerext.Entity;

/**
 * Stored stripe sub (table StripeSub).
 */
public class StripeSub extends Entity {

	private static final long serialVersionUID = 20260101001L;

	/**
	 * Lists all twenty-five field names. defAttributes reports them in this order, and a field
	 * left out of this list is not reported.
	 */
	private static final String[] attributeNames = { "userId", "userName", "status", "subscriptionId", "orgId", "userIdId", "priceAmount", "priceCurrency", "cancelAtPeriodEnd", "paymentType", "cardBrand", "cardFingerprint", "maxResults", "firstResult", "dateCreated", "stripeTaId", "subscriptionStatus", "currentPeriodStart", "currentPeriodEnd", "currency", "amountTotal", "extra1", "extra2", "extra3", "objectId" };

	/**
	 * userId and userIdId are separate Long fields, so setting one leaves the other as it was.
	 */
	private Long userId;
	private String userName;
	private String status;
	private String subscriptionId;
	private Long orgId;
	private Long userIdId;
	/**
	 * priceAmount is kept as a String while amountTotal is a Long, and nothing converts between
	 * them, so a caller comparing the two must parse priceAmount itself.
	 */
	private String priceAmount;
	private String priceCurrency;
	private Boolean cancelAtPeriodEnd;
	private String paymentType;
	private String cardBrand;
	private String cardFingerprint;
	/**
	 * maxResults and firstResult are stored and named like the other attributes, and this class
	 * does not read them itself.
	 */
	private Long maxResults;
	private Long firstResult;
	private Date dateCreated;
	private Long stripeTaId;
	private String subscriptionStatus;
	/**
	 * currentPeriodStart and currentPeriodEnd are mutable Date objects returned as the same
	 * instance, and nothing checks that the start lies before the end.
	 */
	private Date currentPeriodStart;
	private Date currentPeriodEnd;
	private String currency;
	private Long amountTotal;
	/**
	 * extra1 to extra3 are free String fields, with no format imposed here.
	 */
	private String extra1;
	private String extra2;
	private String extra3;
	private Long objectId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getSubscriptionId() {
		return subscriptionId;
	}

	public void setSubscriptionId(String subscriptionId) {
		this.subscriptionId = subscriptionId;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getUserIdId() {
		return userIdId;
	}

	public void setUserIdId(Long userIdId) {
		this.userIdId = userIdId;
	}

	public String getPriceAmount() {
		return priceAmount;
	}

	public void setPriceAmount(String priceAmount) {
		this.priceAmount = priceAmount;
	}

	public String getPriceCurrency() {
		return priceCurrency;
	}

	public void setPriceCurrency(String priceCurrency) {
		this.priceCurrency = priceCurrency;
	}

	/**
	 * Returns the Boolean as stored, which may be null; unboxing it to boolean without a check
	 * throws NullPointerException.
	 */
	public Boolean getCancelAtPeriodEnd() {
		return cancelAtPeriodEnd;
	}

	public void setCancelAtPeriodEnd(Boolean cancelAtPeriodEnd) {
		this.cancelAtPeriodEnd = cancelAtPeriodEnd;
	}

	public String getPaymentType() {
		return paymentType;
	}

	public void setPaymentType(String paymentType) {
		this.paymentType = paymentType;
	}

	public String getCardBrand() {
		return cardBrand;
	}

	public void setCardBrand(String cardBrand) {
		this.cardBrand = cardBrand;
	}

	public String getCardFingerprint() {
		return cardFingerprint;
	}

	public void setCardFingerprint(String cardFingerprint) {
		this.cardFingerprint = cardFingerprint;
	}

	public Long getMaxResults() {
		return maxResults;
	}

	public void setMaxResults(Long maxResults) {
		this.maxResults = maxResults;
	}

	public Long getFirstResult() {
		return firstResult;
	}

	public void setFirstResult(Long firstResult) {
		this.firstResult = firstResult;
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	public Long getStripeTaId() {
		return stripeTaId;
	}

	public void setStripeTaId(Long stripeTaId) {
		this.stripeTaId = stripeTaId;
	}

	public String getSubscriptionStatus() {
		return subscriptionStatus;
	}

	public void setSubscriptionStatus(String subscriptionStatus) {
		this.subscriptionStatus = subscriptionStatus;
	}

	public Date getCurrentPeriodStart() {
		return currentPeriodStart;
	}

	public void setCurrentPeriodStart(Date currentPeriodStart) {
		this.currentPeriodStart = currentPeriodStart;
	}

	public Date getCurrentPeriodEnd() {
		return currentPeriodEnd;
	}

	public void setCurrentPeriodEnd(Date currentPeriodEnd) {
		this.currentPeriodEnd = currentPeriodEnd;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public Long getAmountTotal() {
		return amountTotal;
	}

	public void setAmountTotal(Long amountTotal) {
		this.amountTotal = amountTotal;
	}

	public String getExtra1() {
		return extra1;
	}

	public void setExtra1(String extra1) {
		this.extra1 = extra1;
	}

	public String getExtra2() {
		return extra2;
	}

	public void setExtra2(String extra2) {
		this.extra2 = extra2;
	}

	public String getExtra3() {
		return extra3;
	}

	public void setExtra3(String extra3) {
		this.extra3 = extra3;
	}

	public Long getObjectId() {
		return objectId;
	}

	/**
	 * objectId takes any Long, including null, with no check.
	 */
	public void setObjectId(Long objectId) {
		this.objectId = objectId;
	}
}
