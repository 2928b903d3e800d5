/*
 * Entity pairing an organization id with one allowed AAGUID string; defAttributes names both
 * fields.
 */
package welroren.mobile.bo;

import welroren.secsignerext.Entity;

/**
 * Stored fido allow aaguid (table FidoAllowAaguid).
 */
public class FidoAllowAaguid extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "orgId", "aaguid" };

	private Long orgId;
	/**
	 * Held as plain text, so an AAGUID written in upper case or without dashes is a different
	 * string from the documented form.
	 */
	private String aaguid;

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

	/** @return the allowed AAGUID, lower-case hex 8-4-4-4-12 */
	public String getAaguid() {
		return aaguid;
	}

	public void setAaguid(String aaguid) {
		this.aaguid = aaguid;
	}
}
