package welroren.bo;

import welroren.secsignerext.Entity;

/**
 * A configuration import or export of an org (table ConfigImpExport).
 */
public class ConfigImpExport extends Entity {

	private static final long serialVersionUID = 20261217002L;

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
