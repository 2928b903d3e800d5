/*
 * Holds two nullable Long ids, orgId and checkTypeId; defAttributes returns their names, spelled
 * exactly as the fields, as one static array shared by every instance.
 */
package welroren.secpki.bo;

import welroren.secsignerext.Entity;

/**
 * Stored org ca check conf (table OrgCACheckConf).
 */
public class OrgCACheckConf extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "orgId", "checkTypeId" };

	private Long orgId;
	private Long checkTypeId;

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

	public Long getCheckTypeId() {
		return checkTypeId;
	}

	public void setCheckTypeId(Long checkTypeId) {
		this.checkTypeId = checkTypeId;
	}
}
