/*
 * Holds one eID configuration per org, keyed by orgId alone with no id column and no generated
 * key. configTypeSelect holds the configuration type code. The remaining fields hold two private
 * keys as raw bytes, several URLs, and OIDC client settings, and nothing in this class checks
 * which of them are filled for which type. toString turns the type code into a name through
 * EidConfigTypes.
 */
package welroren.mobile.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.EidConfigTypes;

public class EidConfig extends Entity
{

	private static final long serialVersionUID = 20240422001L;
	
	private Long orgId;
	private Long configTypeSelect;
	/**
	 * Keys are kept as raw byte arrays, and the getter and setter hand over the same array object,
	 * so changing that array after set changes the stored key.
	 */
	private byte[] reqSigningPrivKey;
	private byte[] respDecrypPrivKey;
	private String  samlReqReceiverUrl;
	private String issuerUrl;
	private String oidcEndpoint;
	private String oidcClientId;
	/**
	 * Kept as plain text in a String field; toString leaves it out, along with both private keys.
	 */
	private String oidcClientSecret;
	private String oidcIssuerUrl;

	private static final  String[] attributeNames =  new String[] {
		"orgId",
		"configTypeSelect",
		"reqSigningPrivKey",
		"respDecrypPrivKey",
		"samlReqReceiverUrl",
		"issuerUrl",
		"oidcEndpoint",
		"oidcClientId",
		"oidcClientSecret",
		"oidcIssuerUrl",
	};


	public String[] defAttributes() 
	{
		return attributeNames;
	}
	
	@Override
	public String getIdName() {
		return "orgId";
	} 
	
	@Override
	public boolean isIdGenerated() {
		return false;
	}
	
	@Override
	public boolean hasIdColumn() {
		return false;
	}

	@Override
	public String toString()
	{
		// configTypeSelect must be non-null here, because intValue() on null throws
		// NullPointerException; the int code is then mapped to a name by EidConfigTypes.getName.
		return "eID Config [orgId=" + orgId + " configTypeSelect=" + EidConfigTypes.getName(configTypeSelect.intValue()) + "]";
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getConfigTypeSelect() {
		return configTypeSelect;
	}

	public void setConfigTypeSelect(Long configTypeSelect) {
		this.configTypeSelect = configTypeSelect;
	}



	public byte[] getReqSigningPrivKey() {
		return reqSigningPrivKey;
	}

	public void setReqSigningPrivKey(byte[] reqSigningPrivKey) {
		this.reqSigningPrivKey = reqSigningPrivKey;
	}



	public byte[] getRespDecrypPrivKey() {
		return respDecrypPrivKey;
	}

	public void setRespDecrypPrivKey(byte[] respDecrypPrivKey) {
		this.respDecrypPrivKey = respDecrypPrivKey;
	}



	public String getSamlReqReceiverUrl() {
		return samlReqReceiverUrl;
	}

	public void setSamlReqReceiverUrl(String samlReqReceiverUrl) {
		this.samlReqReceiverUrl = samlReqReceiverUrl;
	}

	public String getIssuerUrl() {
		return issuerUrl;
	}

	public void setIssuerUrl(String issuerUrl) {
		this.issuerUrl = issuerUrl;
	}

	public String getOidcEndpoint() {
		return oidcEndpoint;
	}

	public void setOidcEndpoint(String oidcEndpoint) {
		this.oidcEndpoint = oidcEndpoint;
	}

	public String getOidcClientId() {
		return oidcClientId;
	}

	public void setOidcClientId(String oidcClientId) {
		this.oidcClientId = oidcClientId;
	}

	public String getOidcClientSecret() {
		return oidcClientSecret;
	}

	public void setOidcClientSecret(String oidcClientSecret) {
		this.oidcClientSecret = oidcClientSecret;
	}

	public String getOidcIssuerUrl() {
		return oidcIssuerUrl;
	}

	public void setOidcIssuerUrl(String oidcIssuerUrl) {
		this.oidcIssuerUrl = oidcIssuerUrl;
	}
}
