/*
 * Holds one stored link row between an OIDC client ID and a user group ID. Both are nullable
 * Longs, and defAttributes names them for the Entity base class. Each row pairs one client with
 * one group.
 */
package welroren.mobile.bo;

import welroren.secsignerext.Entity;

/**
 * Stored oidc client usr group (table OidcClientUsrGroup).
 */
public class OidcClientUsrGroup extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "oidcClientId", "userGroupId" };

	private Long oidcClientId;
	private Long userGroupId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getOidcClientId() {
		return oidcClientId;
	}

	public void setOidcClientId(Long oidcClientId) {
		this.oidcClientId = oidcClientId;
	}

	public Long getUserGroupId() {
		return userGroupId;
	}

	public void setUserGroupId(Long userGroupId) {
		this.userGroupId = userGroupId;
	}
}
