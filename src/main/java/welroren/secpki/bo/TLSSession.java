/*
 * Holds a single organisation id for a stored row, and defAttributes names it as the one
 * attribute. The setter accepts null and any value unchecked.
 */
package welroren.secpki.bo;

import welroren.secsignerext.Entity;

/**
 * A TLS session kept for an organisation (table TLSSession).
 */
public class TLSSession extends Entity {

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
