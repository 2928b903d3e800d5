/*
 * Holds one stored row that links an organisation ID to an identity provider ID. Both are nullable
 * Long values, and defAttributes names them for the Entity base class. Each setter stores its
 * argument as given, with no check.
 */
package welroren.mobile.bo;

import welroren.secsignerext.Entity;

/**
 * Stored glob login setting (table GlobLoginSetting).
 */
public class GlobLoginSetting extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "orgId", "identityProviderId" };

	private Long orgId;
	private Long identityProviderId;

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

	public Long getIdentityProviderId() {
		return identityProviderId;
	}

	public void setIdentityProviderId(Long identityProviderId) {
		this.identityProviderId = identityProviderId;
	}
}
