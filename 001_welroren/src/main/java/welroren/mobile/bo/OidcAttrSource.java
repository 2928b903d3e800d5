package welroren.mobile.bo;

import welroren.secsignerext.Entity;

/**
 * Stored oidc attr source (table OidcAttrSource).
 */
public class OidcAttrSource extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "ldapDirId" };

	private Long ldapDirId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getLdapDirId() {
		return ldapDirId;
	}

	public void setLdapDirId(Long ldapDirId) {
		this.ldapDirId = ldapDirId;
	}
}
