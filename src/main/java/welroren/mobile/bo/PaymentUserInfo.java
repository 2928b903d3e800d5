package welroren.mobile.bo;

import welroren.secsignerext.Entity;

/**
 * Stored payment user info (table PaymentUserInfo): the Stripe customer and the bought user type
 * of a user in an org.
 */
public class PaymentUserInfo extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "userIdId", "orgId", "customerId", "cntngntUserTypeId" };

	private Long userIdId;
	private Long orgId;
	/** The Stripe customer ID, e.g. "cus_..." */
	private String customerId;
	private Long cntngntUserTypeId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getUserIdId() {
		return userIdId;
	}

	public void setUserIdId(Long userIdId) {
		this.userIdId = userIdId;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getCustomerId() {
		return customerId;
	}

	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}

	public Long getCntngntUserTypeId() {
		return cntngntUserTypeId;
	}

	public void setCntngntUserTypeId(Long cntngntUserTypeId) {
		this.cntngntUserTypeId = cntngntUserTypeId;
	}
}
