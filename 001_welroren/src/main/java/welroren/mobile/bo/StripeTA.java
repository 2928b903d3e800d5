package welroren.mobile.bo;

import java.util.Date;

import welroren.secsignerext.Entity;

/**
 * Stored stripe ta (table StripeTA).
 */
public class StripeTA extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "orgId", "checkoutSessionId", "userId", "userIdId", "completed", "stripeObjectId", "userName", "fulfilled", "type", "paymentIntentId", "paymentStatus", "paymentIntentStatus", "paymentType", "checkoutSessionStatus", "maxResults", "startIndex", "dateCreated", "pendingSync", "quantity", "liveEnv", "paymentMethodType", "email", "name", "phone", "country", "city", "line1", "line2", "postalCode", "state", "dateUpdated", "checkoutStatus" };

	private Long orgId;
	private String checkoutSessionId;
	private Long userId;
	private Long userIdId;
	private Boolean completed;
	private String stripeObjectId;
	private String userName;
	private Boolean fulfilled;
	private Integer type;
	private String paymentIntentId;
	private String paymentStatus;
	private String paymentIntentStatus;
	private Long paymentType;
	private String checkoutSessionStatus;
	private Long maxResults;
	private Long startIndex;
	private Date dateCreated;
	private Boolean pendingSync;
	private Long quantity;
	private Boolean liveEnv;
	private String paymentMethodType;
	private String email;
	private String phone;
	private String country;
	private String city;
	private String line1;
	private String line2;
	private String postalCode;
	private String state;
	private Date dateUpdated;
	private String checkoutStatus;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getCheckoutSessionId() {
		return checkoutSessionId;
	}

	public void setCheckoutSessionId(String checkoutSessionId) {
		this.checkoutSessionId = checkoutSessionId;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public Long getUserIdId() {
		return userIdId;
	}

	public void setUserIdId(Long userIdId) {
		this.userIdId = userIdId;
	}

	public Boolean getCompleted() {
		return completed;
	}

	public void setCompleted(Boolean completed) {
		this.completed = completed;
	}

	public String getStripeObjectId() {
		return stripeObjectId;
	}

	public void setStripeObjectId(String stripeObjectId) {
		this.stripeObjectId = stripeObjectId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	/** Whether the transaction's packages were given; a transaction not yet fulfilled holds null. */
	public boolean isFulfilled() {
		return Boolean.TRUE.equals(fulfilled);
	}

	public void setFulfilled(Boolean fulfilled) {
		this.fulfilled = fulfilled;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public String getPaymentIntentId() {
		return paymentIntentId;
	}

	public void setPaymentIntentId(String paymentIntentId) {
		this.paymentIntentId = paymentIntentId;
	}

	public String getPaymentStatus() {
		return paymentStatus;
	}

	public void setPaymentStatus(String paymentStatus) {
		this.paymentStatus = paymentStatus;
	}

	public String getPaymentIntentStatus() {
		return paymentIntentStatus;
	}

	public void setPaymentIntentStatus(String paymentIntentStatus) {
		this.paymentIntentStatus = paymentIntentStatus;
	}

	public Long getPaymentType() {
		return paymentType;
	}

	public void setPaymentType(Long paymentType) {
		this.paymentType = paymentType;
	}

	public String getCheckoutSessionStatus() {
		return checkoutSessionStatus;
	}

	public void setCheckoutSessionStatus(String checkoutSessionStatus) {
		this.checkoutSessionStatus = checkoutSessionStatus;
	}

	public Long getMaxResults() {
		return maxResults;
	}

	public void setMaxResults(Long maxResults) {
		this.maxResults = maxResults;
	}

	public Long getStartIndex() {
		return startIndex;
	}

	public void setStartIndex(Long startIndex) {
		this.startIndex = startIndex;
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	public Boolean getPendingSync() {
		return pendingSync;
	}

	public void setPendingSync(Boolean pendingSync) {
		this.pendingSync = pendingSync;
	}

	public Long getQuantity() {
		return quantity;
	}

	public void setQuantity(Long quantity) {
		this.quantity = quantity;
	}

	public Boolean getLiveEnv() {
		return liveEnv;
	}

	public void setLiveEnv(Boolean liveEnv) {
		this.liveEnv = liveEnv;
	}

	/** @return the status of the Stripe object (checkout session or invoice), its checkout status */
	public String getStripeObjectStatus() {
		return checkoutStatus;
	}

	/** @param stripeObjectStatus the status of the Stripe object, stored as its checkout status */
	public void setStripeObjectStatus(String stripeObjectStatus) {
		this.checkoutStatus = stripeObjectStatus;
	}

	public String getPaymentMethodType() {
		return paymentMethodType;
	}

	public void setPaymentMethodType(String paymentMethodType) {
		this.paymentMethodType = paymentMethodType;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getLine1() {
		return line1;
	}

	public void setLine1(String line1) {
		this.line1 = line1;
	}

	public String getLine2() {
		return line2;
	}

	public void setLine2(String line2) {
		this.line2 = line2;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public Date getDateUpdated() {
		return dateUpdated;
	}

	public void setDateUpdated(Date dateUpdated) {
		this.dateUpdated = dateUpdated;
	}
}
