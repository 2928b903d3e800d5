/*
 * Holds one stored row that links a generic user group to an organisation and an OIDC identity
 * provider. The three IDs are nullable Longs, and defAttributes names them for the Entity base
 * class.
 */
package welroren.mobile.bo;

import welroren.secsignerext.Entity;

/**
 * Stored oidc auto group (table OidcAutoGroup).
 */
public class OidcAutoGroup extends Entity {

	private static final long serialVersionUID = 20260101001L;

	/**
	 * Listed in the same order as the fields below; defAttributes returns this one shared array on
	 * every call.
	 */
	private static final String[] attributeNames = { "genericUserGroupId", "orgId", "oidcIdentityProvId" };

	private Long genericUserGroupId;
	private Long orgId;
	private Long oidcIdentityProvId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getGenericUserGroupId() {
		return genericUserGroupId;
	}

	public void setGenericUserGroupId(Long genericUserGroupId) {
		this.genericUserGroupId = genericUserGroupId;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	/** @return the OIDC identity provider the row belongs to */
	public Long getOidcIdentityProvId() {
		return oidcIdentityProvId;
	}

	public void setOidcIdentityProvId(Long oidcIdentityProvId) {
		this.oidcIdentityProvId = oidcIdentityProvId;
	}
}
