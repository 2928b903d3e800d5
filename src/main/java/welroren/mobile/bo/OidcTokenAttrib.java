package welroren.mobile.bo;

import welroren.secsignerext.Entity;

/**
 * Stored claim of the ID tokens and UserInfo answers of an organisation's OIDC clients (table
 * OidcTokenAttrib): its name and either a fixed value or the name of the user attribute it takes
 * its value from. OidcAttrClient rows link it to the clients.
 */
public class OidcTokenAttrib extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "orgId", "name", "srcAttrName", "fixedAttrValue" };

	private Long orgId;
	private String name;
	private String srcAttrName;
	private String fixedAttrValue;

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

	/** The name of the claim in the token. */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** The user attribute the claim takes its value from, without a fixed value. */
	public String getSrcAttrName() {
		return srcAttrName;
	}

	public void setSrcAttrName(String srcAttrName) {
		this.srcAttrName = srcAttrName;
	}

	public String getFixedAttrValue() {
		return fixedAttrValue;
	}

	public void setFixedAttrValue(String fixedAttrValue) {
		this.fixedAttrValue = fixedAttrValue;
	}
}
