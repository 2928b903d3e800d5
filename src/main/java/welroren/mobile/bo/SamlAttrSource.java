/*
 * Links an external LDAP directory to a SAML identity provider within an org, as one row of table
 * SamlAttrSource holding three ids. defAttributes reports these names, and the accessors store and
 * return each boxed Long unchecked, so any of them may be null.
 */
package welroren.mobile.bo;

import welroren.secsignerext.Entity;

/**
 * Stored saml attr source (table SamlAttrSource).
 */
public class SamlAttrSource extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "extLdapDirId", "samlIdentityProvId", "orgId" };

	/**
	 * Holds only the directory's id, not the directory, and nothing here checks that it exists in
	 * the same org.
	 */
	private Long extLdapDirId;
	private Long samlIdentityProvId;
	private Long orgId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getExtLdapDirId() {
		return extLdapDirId;
	}

	public void setExtLdapDirId(Long extLdapDirId) {
		this.extLdapDirId = extLdapDirId;
	}

	/** @return the SAML identity provider whose logins use the directory */
	public Long getSamlIdentityProvId() {
		return samlIdentityProvId;
	}

	public void setSamlIdentityProvId(Long samlIdentityProvId) {
		this.samlIdentityProvId = samlIdentityProvId;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}
}
