/*
 * Holds one stored row of IDs that links a user type, a type, an auto type, an organisation and an
 * OIDC identity provider. Each ID is a nullable Long, and defAttributes gives their attribute
 * names to the Entity base class.
 */
package welroren.mobile.bo;

import welroren.secsignerext.Entity;

/**
 * Stored oidc auto type (table OidcAutoType).
 */
public class OidcAutoType extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "userTypeId", "typeId", "name", "orgId", "autoTypeId", "oidcIdentityProvId" };

	private Long userTypeId;
	/**
	 * typeId and userTypeId are separate fields; setting one leaves the other unchanged.
	 */
	private Long typeId;
	private Long orgId;
	/**
	 * autoTypeId is stored as given; this class never relates it to typeId or userTypeId.
	 */
	private Long autoTypeId;
	private Long oidcIdentityProvId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getUserTypeId() {
		return userTypeId;
	}

	public void setUserTypeId(Long userTypeId) {
		this.userTypeId = userTypeId;
	}

	public Long getTypeId() {
		return typeId;
	}

	public void setTypeId(Long typeId) {
		this.typeId = typeId;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getAutoTypeId() {
		return autoTypeId;
	}

	public void setAutoTypeId(Long autoTypeId) {
		this.autoTypeId = autoTypeId;
	}

	/** @return the OIDC identity provider the row belongs to */
	public Long getOidcIdentityProvId() {
		return oidcIdentityProvId;
	}

	public void setOidcIdentityProvId(Long oidcIdentityProvId) {
		this.oidcIdentityProvId = oidcIdentityProvId;
	}
}
