package welroren.mobile.bo;

import welroren.secsignerext.Entity;

/**
 * Stored saml identity prov (table SamlIdentityProv).
 */
public class SamlIdentityProv extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "orgId", "name", "serviceUrl", "metadataUrl", "usernameAttribute", "logoutUrl" };

	private Long orgId;
	private String serviceUrl;
	private String metadataUrl;
	private String usernameAttribute;
	private String logoutUrl;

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

	/** @return the URL of the IdP's single sign-on service (HTTP-Redirect binding) */
	public String getServiceUrl() {
		return serviceUrl;
	}

	public void setServiceUrl(String serviceUrl) {
		this.serviceUrl = serviceUrl;
	}

	/** @return the URL of the IdP's SAML metadata, which names its signing certificates */
	public String getMetadataUrl() {
		return metadataUrl;
	}

	public void setMetadataUrl(String metadataUrl) {
		this.metadataUrl = metadataUrl;
	}

	/** @return the SAML attribute holding the user name, or null for the NameID */
	public String getUsernameAttribute() {
		return usernameAttribute;
	}

	public void setUsernameAttribute(String usernameAttribute) {
		this.usernameAttribute = usernameAttribute;
	}

	/** @return the URL the browser is sent to at logout, or null for the default */
	public String getLogoutUrl() {
		return logoutUrl;
	}

	public void setLogoutUrl(String logoutUrl) {
		this.logoutUrl = logoutUrl;
	}
}
