/*
 * Assigns a user id to a user contingent, with a confirmed flag, as one stored row.
 */
package welroren.user.bo;

import welroren.secsignerext.Entity;

/**
 * Stored usr cntngnt assign (table UsrCntngntAssign).
 */
public class UsrCntngntAssign extends Entity {

	private static final long serialVersionUID = 20260101001L;

	/**
	 * userIdID keeps the capital D of its field.
	 */
	private static final String[] attributeNames = { "userContingentId", "confirmed", "userIdID" };

	private Long userContingentId;
	/**
	 * A Boolean wrapper, so null stays distinct from false. Unboxing a null from getConfirmed into
	 * a boolean throws NullPointerException.
	 */
	private Boolean confirmed;
	private Long userIdID;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getUserContingentId() {
		return userContingentId;
	}

	public void setUserContingentId(Long userContingentId) {
		this.userContingentId = userContingentId;
	}

	public Boolean getConfirmed() {
		return confirmed;
	}

	public void setConfirmed(Boolean confirmed) {
		this.confirmed = confirmed;
	}

	public Long getUserIdID() {
		return userIdID;
	}

	public void setUserIdID(Long userIdID) {
		this.userIdID = userIdID;
	}
}
