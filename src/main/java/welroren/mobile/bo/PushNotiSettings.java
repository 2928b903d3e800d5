/*
 * Holds an org's push-notification connection settings as one row of table PushNotiSettings. The
 * settings come in two parallel groups of five values: credential, host, port, credential secret
 * and topic, first for mac and then for ios, followed by the owning orgId. defAttributes reports
 * the attribute names. Each field has a plain getter and setter with no checks, so any value, null
 * included, is stored and returned exactly as given.
 */
package welroren.mobile.bo;

import welroren.secsignerext.Entity;

/**
 * Stored push noti settings (table PushNotiSettings).
 */
public class PushNotiSettings extends Entity {

	private static final long serialVersionUID = 20260101001L;

	/**
	 * The array is static and defAttributes returns it as is, so every instance shares it and a
	 * change to it would show in all of them; the names follow the field order, with each ios
	 * entry five places after its mac counterpart.
	 */
	private static final String[] attributeNames = { "macCredential", "macHost", "macPort", "macCredentialSecret", "macTopic", "iosCredential", "iosHost", "iosPort", "iosCredentialSecret", "iosTopic", "orgId" };

	private String macCredential;
	private String macHost;
	/**
	 * Both ports are boxed Integers, so an unset port is null rather than 0, and unboxing it
	 * without a check throws NullPointerException.
	 */
	private Integer macPort;
	private String macCredentialSecret;
	private String macTopic;
	private String iosCredential;
	private String iosHost;
	private Integer iosPort;
	private String iosCredentialSecret;
	private String iosTopic;
	/**
	 * orgId is the last name in the list and the only field outside the two platform groups.
	 */
	private Long orgId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public String getMacCredential() {
		return macCredential;
	}

	public void setMacCredential(String macCredential) {
		this.macCredential = macCredential;
	}

	public String getMacHost() {
		return macHost;
	}

	public void setMacHost(String macHost) {
		this.macHost = macHost;
	}

	public Integer getMacPort() {
		return macPort;
	}

	public void setMacPort(Integer macPort) {
		this.macPort = macPort;
	}

	public String getMacCredentialSecret() {
		return macCredentialSecret;
	}

	public void setMacCredentialSecret(String macCredentialSecret) {
		this.macCredentialSecret = macCredentialSecret;
	}

	public String getMacTopic() {
		return macTopic;
	}

	public void setMacTopic(String macTopic) {
		this.macTopic = macTopic;
	}

	public String getIosCredential() {
		return iosCredential;
	}

	public void setIosCredential(String iosCredential) {
		this.iosCredential = iosCredential;
	}

	public String getIosHost() {
		return iosHost;
	}

	public void setIosHost(String iosHost) {
		this.iosHost = iosHost;
	}

	public Integer getIosPort() {
		return iosPort;
	}

	public void setIosPort(Integer iosPort) {
		this.iosPort = iosPort;
	}

	public String getIosCredentialSecret() {
		return iosCredentialSecret;
	}

	public void setIosCredentialSecret(String iosCredentialSecret) {
		this.iosCredentialSecret = iosCredentialSecret;
	}

	public String getIosTopic() {
		return iosTopic;
	}

	public void setIosTopic(String iosTopic) {
		this.iosTopic = iosTopic;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}
}
