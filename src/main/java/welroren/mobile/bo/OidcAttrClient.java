/*
 * Holds one stored link row between an OIDC client ID and a token attribute ID. Both are nullable
 * Longs, and defAttributes names them for the Entity base class. Each row joins one client to one
 * attribute.
 */
package welroren.mobile.bo;

import welroren.secsignerext.Entity;

/**
 * Stored oidc attr client (table OidcAttrClient).
 */
public class OidcAttrClient extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "oidcClientId", "oidcTokenAttribId" };

	private Long oidcClientId;
	private Long oidcTokenAttribId;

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

	public Long getOidcTokenAttribId() {
		return oidcTokenAttribId;
	}

	public void setOidcTokenAttribId(Long oidcTokenAttribId) {
		this.oidcTokenAttribId = oidcTokenAttribId;
	}
}
