/*
 * Pairs an affected sec sign id with a shadow org id as a stored row. defAttributes exposes the
 * two names to the Entity base.
 */
package welroren.user.bo;

import welroren.secsignerext.Entity;

/**
 * Stored user status shadow (table UserStatusShadow).
 */
public class UserStatusShadow extends Entity {

	private static final long serialVersionUID = 20260101001L;

	/**
	 * The names spell the two fields exactly, in the order they are declared.
	 */
	private static final String[] attributeNames = { "affectedSecSignId", "shadowOrgId" };

	private Long affectedSecSignId;
	private Long shadowOrgId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getAffectedSecSignId() {
		return affectedSecSignId;
	}

	public void setAffectedSecSignId(Long affectedSecSignId) {
		this.affectedSecSignId = affectedSecSignId;
	}

	public Long getShadowOrgId() {
		return shadowOrgId;
	}

	public void setShadowOrgId(Long shadowOrgId) {
		this.shadowOrgId = shadowOrgId;
	}
}
