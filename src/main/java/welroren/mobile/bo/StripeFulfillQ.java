/*
 * Holds one StripeFulfillQ row as a mutable bean of four nullable fields with plain getters and
 * setters, and names them for the Entity base class through defAttributes.
 */
package welroren.mobile.bo;

import java.util.Date;

import welroren.secsignerext.Entity;

/**
 * Stored stripe fulfill q (table StripeFulfillQ).
 */
public class StripeFulfillQ extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "dateCreated", "stripeId", "fulfilled", "recheckPackages" };

	private Date dateCreated;
	private String stripeId;
	private Boolean fulfilled;
	private Boolean recheckPackages;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	public String getStripeId() {
		return stripeId;
	}

	public void setStripeId(String stripeId) {
		this.stripeId = stripeId;
	}

	/**
	 * fulfilled and recheckPackages are Boolean, so each may be null as well as true or false;
	 * unboxing either without a null check throws.
	 */
	public Boolean getFulfilled() {
		return fulfilled;
	}

	public void setFulfilled(Boolean fulfilled) {
		this.fulfilled = fulfilled;
	}

	public Boolean getRecheckPackages() {
		return recheckPackages;
	}

	public void setRecheckPackages(Boolean recheckPackages) {
		this.recheckPackages = recheckPackages;
	}
}
