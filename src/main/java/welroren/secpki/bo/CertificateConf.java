/*
 * Holds one stored certificate configuration row with only an owning organisation id, which
 * defAttributes reports as its single stored name.
 */
package welroren.secpki.bo;

import welroren.secsignerext.Entity;

/**
 * Stored certificate conf (table CertificateConf).
 */
public class CertificateConf extends Entity {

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
