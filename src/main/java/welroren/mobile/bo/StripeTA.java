/*
 * Holds one StripeTA row as a mutable bean and names its attributes for the Entity base class
 * through defAttributes. Most fields have a plain getter and setter, but three are reached under
 * other names. pendingSync is written by setPendingSync and read only through the primitive
 * isFulfilled. paymentType is written by setPaymentType and read by getType. checkoutStatus is
 * read and written through the stripe object status pair. A maintainer searching by field name
 * should look for those accessors.
 */
package welroren.mobile.bo;

import java.util.Date;

import welroren.secsignerext.Entity;

/**
 * Stored stripe ta (table StripeTA).
 */
public class StripeTA extends Entity {

	private static final long serialVersionUID = 20260101001L;

	/**
	 * Names here follow the fields, not the accessors, so pendingSync, paymentType and
	 * checkoutStatus appear under their field names even though no getter of those names exists.
	 */
	private static final String[] attributeNames = { "orgId", "userIdId", "stripeObjectId", "userName", "paymentIntentId", "paymentStatus", "paymentIntentStatus", "paymentType", "dateCreated", "pendingSync", "liveEnv", "paymentMethodType", "email", "name", "phone", "country", "city", "line1", "line2", "postalCode", "state", "dateUpdated", "checkoutStatus" };

	private Long orgId;
	private Long userIdId;
	private String stripeObjectId;
	private String userName;
	private String paymentIntentId;
	private String paymentStatus;
	private String paymentIntentStatus;
	/**
	 * paymentType is a Long, so values other than those listed at getType, and null, are stored
	 * without complaint.
	 */
	private Long paymentType;
	private Date dateCreated;
	/**
	 * pendingSync holds three states, null, false and true, but isFulfilled folds null and false
	 * together.
	 */
	private Boolean pendingSync;
	/**
	 * liveEnv is stored per transaction as given, and nothing in this class reads it to pick
	 * anything.
	 */
	private Boolean liveEnv;
	private String paymentMethodType;
	private String email;
	private String phone;
	private String country;
	private String city;
	/**
	 * line1, line2, postalCode, city, state and country are separate address Strings; state here
	 * is a String, not a number.
	 */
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

	public Long getUserIdId() {
		return userIdId;
	}

	public void setUserIdId(Long userIdId) {
		this.userIdId = userIdId;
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

	/** Whether the transaction's packages were given (its pendingSync); a new transaction holds false. */
	public boolean isFulfilled() {
		// Boolean.TRUE.equals avoids unboxing a null field. Null gives false, Boolean.FALSE gives
		// false, and only Boolean.TRUE gives true.
		return Boolean.TRUE.equals(pendingSync);
	}

	/** @param pendingSync whether the transaction's packages were given; an update leaves null unwritten */
	public void setPendingSync(Boolean pendingSync) {
		this.pendingSync = pendingSync;
	}

	/** @return the type of the transaction, its paymentType: 1 one-time packages, 2 a subscription */
	public Long getType() {
		// Returns the stored paymentType unchanged, so null, or a value other than 1 or 2, is
		// passed through as is.
		return paymentType;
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

	/**
	 * There is no getPaymentType; the value set here is read back through getType.
	 */
	public void setPaymentType(Long paymentType) {
		this.paymentType = paymentType;
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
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
		// Only this setter writes checkoutStatus.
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
