package welroren.mobile.bo;

import welroren.secsignerext.Entity;

/**
 * Stored stripe fulfill q (table StripeFulfillQ).
 */
public class StripeFulfillQ extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "fulfilled", "dateCreated", "stripeId" };

	private Boolean fulfilled;
	private String stripeId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Boolean getFulfilled() {
		return fulfilled;
	}

	public void setFulfilled(Boolean fulfilled) {
		this.fulfilled = fulfilled;
	}

	public String getStripeId() {
		return stripeId;
	}

	public void setStripeId(String stripeId) {
		this.stripeId = stripeId;
	}
}
