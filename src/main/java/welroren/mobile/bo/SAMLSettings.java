package welroren.mobile.bo;

import welroren.secsignerext.Entity;

/**
 * Stored saml settings (table SAMLSettings).
 */
public class SAMLSettings extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "orgId", "attributeNotFoundAction", "accountNameAttribute" };

	private Long orgId;
	private String attributeNotFoundAction;
	private String accountNameAttribute;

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

	/** @return what a SAML response does with an attribute the LDAP lacks: "die", "empty" or "none" */
	public String getAttributeNotFoundAction() {
		return attributeNotFoundAction;
	}

	public void setAttributeNotFoundAction(String attributeNotFoundAction) {
		this.attributeNotFoundAction = attributeNotFoundAction;
	}

	/** @return the LDAP attribute holding a user's account name, e.g. sAMAccountName */
	public String getAccountNameAttribute() {
		return accountNameAttribute;
	}

	public void setAccountNameAttribute(String accountNameAttribute) {
		this.accountNameAttribute = accountNameAttribute;
	}
}
