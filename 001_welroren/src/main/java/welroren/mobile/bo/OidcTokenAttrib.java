package welroren.mobile.bo;

import welroren.secsignerext.Entity;

/**
 * Stored claim of the ID tokens an organisation's OIDC clients issue (table OidcTokenAttrib);
 * OidcAttrClient rows link it to the clients.
 */
public class OidcTokenAttrib extends Entity {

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
