/*
 * Holds one StripeSubUsrType row as a mutable bean of five nullable fields, the Long stripeSubId
 * and userTypeId and three Integer values, with plain getters and setters, and names them for the
 * Entity base class through defAttributes.
 */
package welroren.mobile.bo;

import welroren.secsignerext.Entity;

/**
 * Stored stripe sub usr type (table StripeSubUsrType).
 */
public class StripeSubUsrType extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "stripeSubId", "userTypeId", "count", "userType", "quantity" };

	private Long stripeSubId;
	private Long userTypeId;
	/**
	 * count, userType and quantity are independent Integers. None is computed from another and
	 * each may be null, so unboxing needs a check.
	 */
	private Integer count;
	private Integer userType;
	private Integer quantity;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getStripeSubId() {
		return stripeSubId;
	}

	public void setStripeSubId(Long stripeSubId) {
		this.stripeSubId = stripeSubId;
	}

	public Long getUserTypeId() {
		return userTypeId;
	}

	public void setUserTypeId(Long userTypeId) {
		this.userTypeId = userTypeId;
	}

	public Integer getCount() {
		return count;
	}

	public void setCount(Integer count) {
		this.count = count;
	}

	public Integer getUserType() {
		return userType;
	}

	public void setUserType(Integer userType) {
		this.userType = userType;
	}

	public Integer getQuantity() {
		return quantity;
	}

	public void setQuantity(Integer quantity) {
		this.quantity = quantity;
	}
}
