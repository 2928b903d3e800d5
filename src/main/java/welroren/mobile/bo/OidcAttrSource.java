/*
 * Holds one stored row that ties an LDAP directory ID, an OIDC identity provider ID and an
 * organisation ID together. All three are nullable Longs, and defAttributes names them for the
 * Entity base class.
 */
package welroren.mobile.bo;

import welroren.secsignerext.Entity;

/**
 * Stored oidc attr source (table OidcAttrSource).
 */
public class OidcAttrSource extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "ldapDirId", "oidcIdentityProvId", "orgId" };

	private Long ldapDirId;
	private Long oidcIdentityProvId;
	private Long orgId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * Nothing here requires the directory and provider IDs to be set together; either may be null.
	 */
	public Long getLdapDirId() {
		return ldapDirId;
	}

	public void setLdapDirId(Long ldapDirId) {
		this.ldapDirId = ldapDirId;
	}

	/** @return the OIDC identity provider the row belongs to */
	public Long getOidcIdentityProvId() {
		return oidcIdentityProvId;
	}

	public void setOidcIdentityProvId(Long oidcIdentityProvId) {
		this.oidcIdentityProvId = oidcIdentityProvId;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}
}
