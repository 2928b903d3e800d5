/*
 * Stores, as one SamlAutoGroup row, which generic user group goes with an identity provider in an
 * org, using three ids. defAttributes reports the names, and each id is a boxed Long that is
 * stored and returned unchecked, so null stays null.
 */
package welroren.mobile.bo;

import welroren.secsignerext.Entity;

/**
 * Stored saml auto group (table SamlAutoGroup).
 */
public class SamlAutoGroup extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "genericUserGroupId", "orgId", "samlIdentityProvId" };

	/**
	 * Holds the group's id only; the row does not check that group, org and identity provider
	 * belong together.
	 */
	private Long genericUserGroupId;
	private Long orgId;
	private Long samlIdentityProvId;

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

	/** @return the SAML identity provider whose new users join the group */
	public Long getSamlIdentityProvId() {
		return samlIdentityProvId;
	}

	public void setSamlIdentityProvId(Long samlIdentityProvId) {
		this.samlIdentityProvId = samlIdentityProvId;
	}
}
