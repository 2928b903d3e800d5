/*
 * Holds one stored OIDC client row: its client ID, name, secret, token, redirect URI, PKCE flag, a
 * configuring ID and a byte array, all named by defAttributes for the Entity base class. Every
 * accessor reads or writes one field directly, with no validation or conversion.
 */
package welroren.mobile.bo;

import welroren.secsignerext.Entity;

/**
 * Stored oidc client (table OidcClient).
 */
public class OidcClient extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "clientId", "token", "binaryData", "clientName", "configById", "redirectUri", "clientSecret", "pkceRequired" };

	private String clientId;
	private String token;
	private byte[] binaryData;
	private String clientName;
	private Long configById;
	private String redirectUri;
	private String clientSecret;
	private Boolean pkceRequired;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	/**
	 * Returns the stored array itself, so changes the caller makes to it show in this object; the
	 * setter keeps the caller's array the same way.
	 */
	public byte[] getBinaryData() {
		return binaryData;
	}

	public void setBinaryData(byte[] binaryData) {
		this.binaryData = binaryData;
	}

	public String getClientName() {
		return clientName;
	}

	public void setClientName(String clientName) {
		this.clientName = clientName;
	}

	public Long getConfigById() {
		return configById;
	}

	public void setConfigById(Long configById) {
		this.configById = configById;
	}

	public String getRedirectUri() {
		return redirectUri;
	}

	public void setRedirectUri(String redirectUri) {
		this.redirectUri = redirectUri;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	/**
	 * Boolean, not boolean: null means the flag is unset, and unboxing it in a condition throws
	 * NullPointerException.
	 */
	public Boolean isPkceRequired() {
		return pkceRequired;
	}

	public void setPkceRequired(Boolean pkceRequired) {
		this.pkceRequired = pkceRequired;
	}
}
