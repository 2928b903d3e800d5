/*
 * Holds one stored row that grants an organisation access to a trusted CA by pairing the two ids.
 * Nothing here checks either id or prevents duplicate pairs.
 */
package welroren.secpki.bo;

import welroren.secsignerext.Entity;

/**
 * Stored trusted ca access (table TrustedCAAccess).
 */
public class TrustedCAAccess extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "orgId", "trustedCaId" };

	private Long orgId;
	/** The trusted CA the org may use. */
	private Long trustedCaId;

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

	public Long getTrustedCaId() {
		return trustedCaId;
	}

	public void setTrustedCaId(Long trustedCaId) {
		this.trustedCaId = trustedCaId;
	}
}
