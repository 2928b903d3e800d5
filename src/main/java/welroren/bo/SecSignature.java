/*
 * Holds only orgId, the single attribute defAttributes reports. The getter and setter pass it
 * through unchanged, and it stays null until set.
 */
package welroren.bo;

import welroren.secsignerext.Entity;

/**
 * A signature stored for an organisation (table SecSignature).
 */
public class SecSignature extends Entity {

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
