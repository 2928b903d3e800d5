/*
 * Holds one SAML service provider's settings as a SamlServiceProv row. It stores ids for a sign
 * unit, the org, the organization and the NameID format. It also stores string settings for the
 * provider URL, authentication context, audience URI, NameID name and assertion consumer URL.
 * defAttributes reports the names in declaration order, and every accessor stores or returns its
 * field unchanged.
 */
package welroren.mobile.bo;

import welroren.secsignerext.Entity;

/**
 * Stored saml service prov (table SamlServiceProv).
 */
public class SamlServiceProv extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "signUnitId", "orgId", "nameIdFormatId", "srvProvUrl", "authnContext", "audienceUri", "organizationId", "nameIdName", "assertionConsumerUrl" };

	private Long signUnitId;
	private Long orgId;
	/**
	 * Points at the SamlAttrFrmtType row whose description is the URI of the provider's NameID
	 * format.
	 */
	private Long nameIdFormatId;
	private String srvProvUrl;
	/**
	 * authnContext and audienceUri are plain Strings, stored as given without any check of their
	 * form.
	 */
	private String authnContext;
	private String audienceUri;
	/**
	 * organizationId is a field separate from orgId; both are listed and stored, and setting one
	 * leaves the other as it was.
	 */
	private Long organizationId;
	private String nameIdName;
	private String assertionConsumerUrl;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getSignUnitId() {
		return signUnitId;
	}

	public void setSignUnitId(Long signUnitId) {
		this.signUnitId = signUnitId;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getNameIdFormatId() {
		return nameIdFormatId;
	}

	public void setNameIdFormatId(Long nameIdFormatId) {
		this.nameIdFormatId = nameIdFormatId;
	}

	public String getSrvProvUrl() {
		return srvProvUrl;
	}

	public void setSrvProvUrl(String srvProvUrl) {
		this.srvProvUrl = srvProvUrl;
	}

	public String getAuthnContext() {
		return authnContext;
	}

	public void setAuthnContext(String authnContext) {
		this.authnContext = authnContext;
	}

	public String getAudienceUri() {
		return audienceUri;
	}

	public void setAudienceUri(String audienceUri) {
		this.audienceUri = audienceUri;
	}

	public Long getOrganizationId() {
		return organizationId;
	}

	public void setOrganizationId(Long organizationId) {
		this.organizationId = organizationId;
	}

	public String getNameIdName() {
		return nameIdName;
	}

	public void setNameIdName(String nameIdName) {
		this.nameIdName = nameIdName;
	}

	public String getAssertionConsumerUrl() {
		return assertionConsumerUrl;
	}

	public void setAssertionConsumerUrl(String assertionConsumerUrl) {
		this.assertionConsumerUrl = assertionConsumerUrl;
	}
}
