/*
 * Holds only orgId, the single attribute defAttributes reports. The getter and setter pass it
 * through unchanged, and it stays null until set.
 */
package welroren.bo;

import welroren.secsignerext.Entity;

/**
 * An org's access to the long-term archive (table OrgLTAAccess).
 */
public class OrgLTAAccess extends Entity {

	private static final long serialVersionUID = 20261217001L;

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
