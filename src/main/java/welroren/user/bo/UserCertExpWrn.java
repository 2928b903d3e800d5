/*
 * Holds one record tied to an org by orgId, its only attribute; a null orgId is kept as is, since
 * the setter does no check.
 */
package welroren.user.bo;

import welroren.secsignerext.Entity;

/**
 * Stored user cert exp wrn (table UserCertExpWrn).
 */
public class UserCertExpWrn extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "orgId" };

	private Long orgId;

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
}
