package welroren.mobile.bo;

import welroren.secsignerext.Entity;

/**
 * Stored payment user info (table PaymentUserInfo).
 */
public class PaymentUserInfo extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "customerId" };

	private Long customerId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getCustomerId() {
		return customerId;
	}

	public void setCustomerId(Long customerId) {
		this.customerId = customerId;
	}
}
