/*
 * Record of twenty-two nullable values around a cart: who it belongs to (userId, loginName,
 * userName, email, orgId), the cart text, four agreement texts, several Stripe identifiers and
 * four Boolean markers, plus createdAt and dateCreated. Each value is set and read through a plain
 * accessor without checks or conversions. defAttributes returns the names of all twenty-two fields
 * in declaration order.
 */
package welroren.mobile.bo;

import java.util.Date;

import welroren.secsignerext.Entity;

/**
 * Stored uc pay log (table UcPayLog).
 */
public class UcPayLog extends Entity {

	private static final long serialVersionUID = 20260101001L;

	/**
	 * The names match the fields one for one and in order; the same array instance goes to every
	 * caller of defAttributes, so it must stay unchanged.
	 */
	private static final String[] attributeNames = { "createdAt", "userId", "loginName", "orgId", "cart", "agbAgreed", "avvAgreed", "withdrawalStartAgreed", "withdrawalLossAgreed", "stripeCustomerId", "email", "migrate", "stripeInvoiceId", "stripeSubscriptionId", "newSubscription", "invoiceSent", "userName", "stripeCustId", "stripeSubId", "stripeId", "fulfilled", "dateCreated" };

	private Date createdAt;
	private Long userId;
	private String loginName;
	private Long orgId;
	private String cart;
	/**
	 * agbAgreed, avvAgreed, withdrawalStartAgreed and withdrawalLossAgreed are Strings, not
	 * Booleans; this class accepts any text or null for each of them.
	 */
	private String agbAgreed;
	private String avvAgreed;
	private String withdrawalStartAgreed;
	private String withdrawalLossAgreed;
	/**
	 * stripeCustomerId, stripeInvoiceId, stripeSubscriptionId, stripeSubId and stripeId are
	 * Strings, while stripeCustId is a Long; each is a separate field, and setting one leaves the
	 * others untouched.
	 */
	private String stripeCustomerId;
	private String email;
	/**
	 * migrate, newSubscription, invoiceSent and fulfilled are Boolean objects that start as null,
	 * so unboxing one before it is set, as in if (log.getFulfilled()), throws a
	 * NullPointerException.
	 */
	private Boolean migrate;
	private String stripeInvoiceId;
	private String stripeSubscriptionId;
	private Boolean newSubscription;
	private Boolean invoiceSent;
	private String userName;
	private Long stripeCustId;
	private String stripeSubId;
	private String stripeId;
	private Boolean fulfilled;
	/**
	 * createdAt and dateCreated are two separate Date fields; neither is filled from the other
	 * here.
	 */
	private Date dateCreated;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	/**
	 * The Date is kept by reference, not copied, so later changes to the caller's object show up
	 * in this record.
	 */
	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getCart() {
		return cart;
	}

	public void setCart(String cart) {
		this.cart = cart;
	}

	public String getAgbAgreed() {
		return agbAgreed;
	}

	public void setAgbAgreed(String agbAgreed) {
		this.agbAgreed = agbAgreed;
	}

	public String getAvvAgreed() {
		return avvAgreed;
	}

	public void setAvvAgreed(String avvAgreed) {
		this.avvAgreed = avvAgreed;
	}

	public String getWithdrawalStartAgreed() {
		return withdrawalStartAgreed;
	}

	public void setWithdrawalStartAgreed(String withdrawalStartAgreed) {
		this.withdrawalStartAgreed = withdrawalStartAgreed;
	}

	public String getWithdrawalLossAgreed() {
		return withdrawalLossAgreed;
	}

	public void setWithdrawalLossAgreed(String withdrawalLossAgreed) {
		this.withdrawalLossAgreed = withdrawalLossAgreed;
	}

	public String getStripeCustomerId() {
		return stripeCustomerId;
	}

	public void setStripeCustomerId(String stripeCustomerId) {
		this.stripeCustomerId = stripeCustomerId;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public Boolean getMigrate() {
		return migrate;
	}

	public void setMigrate(Boolean migrate) {
		this.migrate = migrate;
	}

	public String getStripeInvoiceId() {
		return stripeInvoiceId;
	}

	public void setStripeInvoiceId(String stripeInvoiceId) {
		this.stripeInvoiceId = stripeInvoiceId;
	}

	public String getStripeSubscriptionId() {
		return stripeSubscriptionId;
	}

	public void setStripeSubscriptionId(String stripeSubscriptionId) {
		this.stripeSubscriptionId = stripeSubscriptionId;
	}

	public Boolean getNewSubscription() {
		return newSubscription;
	}

	public void setNewSubscription(Boolean newSubscription) {
		this.newSubscription = newSubscription;
	}

	public Boolean getInvoiceSent() {
		return invoiceSent;
	}

	public void setInvoiceSent(Boolean invoiceSent) {
		this.invoiceSent = invoiceSent;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public Long getStripeCustId() {
		return stripeCustId;
	}

	public void setStripeCustId(Long stripeCustId) {
		this.stripeCustId = stripeCustId;
	}

	public String getStripeSubId() {
		return stripeSubId;
	}

	public void setStripeSubId(String stripeSubId) {
		this.stripeSubId = stripeSubId;
	}

	public String getStripeId() {
		return stripeId;
	}

	public void setStripeId(String stripeId) {
		this.stripeId = stripeId;
	}

	public Boolean getFulfilled() {
		return fulfilled;
	}

	public void setFulfilled(Boolean fulfilled) {
		this.fulfilled = fulfilled;
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}
}
