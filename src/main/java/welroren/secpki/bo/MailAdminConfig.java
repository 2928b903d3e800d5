/*
 * Holds an organisation's mail settings as 35 nullable fields: username and password, Long ids of
 * other records (oauthConfigId, authOidcIdProvId), addresses, provider connection values, and
 * sending switches and intervals. Fifteen values come in pairs of a field and a same-typed field
 * with the suffix Prop, such as prvPort and prvPortProp. The class only stores values: every
 * accessor reads or writes its own field, with no defaults, validation or fallback between the two
 * fields of a pair.
 */
package welroren.secpki.bo;

import welroren.secsignerext.Entity;

/**
 * Stored mail admin config (table MailAdminConfig).
 */
public class MailAdminConfig extends Entity {

	private static final long serialVersionUID = 20260101001L;

	/**
	 * 35 entries, the 35 field names in declaration order; a new field needs its name added here
	 * as well.
	 */
	private static final String[] attributeNames = { "orgId", "password", "oauthConfigId", "username", "toAddress", "toAddressProp", "fromAddress", "fromAddressProp", "replyToAddress", "replyToAddressProp", "provider", "providerProp", "prvPort", "prvPortProp", "prvAuthUser", "prvAuthUserProp", "prvAuthPwd", "prvAuthPwdProp", "prvTls", "prvTlsProp", "prvStartTls", "prvStartTlsProp", "prvPlaintext", "prvPlaintextProp", "startSendMail", "startSendMailProp", "sendErrorMail", "sendErrorMailProp", "minInterval", "minIntervalProp", "ocspErrIntv", "ocspErrIntvProp", "sendToTimeout", "sendToTimeoutProp", "authOidcIdProvId" };

	private Long orgId;
	private String password;
	/**
	 * oauthConfigId and authOidcIdProvId are Long ids of other records; this class neither loads
	 * nor checks what they point to, and both may be null.
	 */
	private Long oauthConfigId;
	/**
	 * username and password are separate from prvAuthUser and prvAuthPwd; the class links neither
	 * pair to the other, and each setter writes only its own field.
	 */
	private String username;
	/**
	 * toAddress is a single String; whether it holds one address or several is not decided here,
	 * and no parsing or format check takes place.
	 */
	private String toAddress;
	private String toAddressProp;
	private String fromAddress;
	private String fromAddressProp;
	private String replyToAddress;
	private String replyToAddressProp;
	private String provider;
	private String providerProp;
	/**
	 * prvPort is an Integer wrapper where null means unset; unboxing it into an int throws
	 * NullPointerException, so callers need a null check or a default.
	 */
	private Integer prvPort;
	/**
	 * Each Prop field has the same type as its partner: prvPortProp is Integer like prvPort, and
	 * prvTlsProp is Boolean like prvTls. Setting one of a pair never changes the other, and no
	 * getter falls back from one to the other when it is null.
	 */
	private Integer prvPortProp;
	private String prvAuthUser;
	private String prvAuthUserProp;
	private String prvAuthPwd;
	private String prvAuthPwdProp;
	/**
	 * prvTls, prvStartTls and prvPlaintext are three independent Boolean fields; the class sets no
	 * relation between them.
	 */
	private Boolean prvTls;
	private Boolean prvTlsProp;
	private Boolean prvStartTls;
	private Boolean prvStartTlsProp;
	private Boolean prvPlaintext;
	private Boolean prvPlaintextProp;
	private Boolean startSendMail;
	private Boolean startSendMailProp;
	private Boolean sendErrorMail;
	private Boolean sendErrorMailProp;
	/**
	 * minInterval, ocspErrIntv and sendToTimeout are bare Integers with no unit fixed in this
	 * class; their meaning comes from the code that reads them.
	 */
	private Integer minInterval;
	private Integer minIntervalProp;
	private Integer ocspErrIntv;
	private Integer ocspErrIntvProp;
	private Integer sendToTimeout;
	private Integer sendToTimeoutProp;
	private Long authOidcIdProvId;

	@Override
	public String[] defAttributes() {
		// Returns the shared static array, not a copy; writing into it would change the names seen
		// through every instance.
		return attributeNames;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public Long getOauthConfigId() {
		return oauthConfigId;
	}

	public void setOauthConfigId(Long oauthConfigId) {
		this.oauthConfigId = oauthConfigId;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getToAddress() {
		return toAddress;
	}

	public void setToAddress(String toAddress) {
		this.toAddress = toAddress;
	}

	public String getToAddressProp() {
		return toAddressProp;
	}

	public void setToAddressProp(String toAddressProp) {
		this.toAddressProp = toAddressProp;
	}

	public String getFromAddress() {
		return fromAddress;
	}

	public void setFromAddress(String fromAddress) {
		this.fromAddress = fromAddress;
	}

	public String getFromAddressProp() {
		return fromAddressProp;
	}

	public void setFromAddressProp(String fromAddressProp) {
		this.fromAddressProp = fromAddressProp;
	}

	public String getReplyToAddress() {
		return replyToAddress;
	}

	public void setReplyToAddress(String replyToAddress) {
		this.replyToAddress = replyToAddress;
	}

	public String getReplyToAddressProp() {
		return replyToAddressProp;
	}

	public void setReplyToAddressProp(String replyToAddressProp) {
		this.replyToAddressProp = replyToAddressProp;
	}

	public String getProvider() {
		return provider;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	public String getProviderProp() {
		return providerProp;
	}

	public void setProviderProp(String providerProp) {
		this.providerProp = providerProp;
	}

	public Integer getPrvPort() {
		return prvPort;
	}

	public void setPrvPort(Integer prvPort) {
		this.prvPort = prvPort;
	}

	public Integer getPrvPortProp() {
		return prvPortProp;
	}

	public void setPrvPortProp(Integer prvPortProp) {
		this.prvPortProp = prvPortProp;
	}

	public String getPrvAuthUser() {
		return prvAuthUser;
	}

	public void setPrvAuthUser(String prvAuthUser) {
		this.prvAuthUser = prvAuthUser;
	}

	public String getPrvAuthUserProp() {
		return prvAuthUserProp;
	}

	public void setPrvAuthUserProp(String prvAuthUserProp) {
		this.prvAuthUserProp = prvAuthUserProp;
	}

	public String getPrvAuthPwd() {
		return prvAuthPwd;
	}

	public void setPrvAuthPwd(String prvAuthPwd) {
		this.prvAuthPwd = prvAuthPwd;
	}

	public String getPrvAuthPwdProp() {
		return prvAuthPwdProp;
	}

	public void setPrvAuthPwdProp(String prvAuthPwdProp) {
		this.prvAuthPwdProp = prvAuthPwdProp;
	}

	/**
	 * Boolean getters here use the get prefix (getPrvTls, getStartSendMail) and return the
	 * wrapper, which is null when unset; testing it directly in an if unboxes it and throws
	 * NullPointerException.
	 */
	public Boolean getPrvTls() {
		return prvTls;
	}

	public void setPrvTls(Boolean prvTls) {
		this.prvTls = prvTls;
	}

	public Boolean getPrvTlsProp() {
		return prvTlsProp;
	}

	public void setPrvTlsProp(Boolean prvTlsProp) {
		this.prvTlsProp = prvTlsProp;
	}

	public Boolean getPrvStartTls() {
		return prvStartTls;
	}

	public void setPrvStartTls(Boolean prvStartTls) {
		this.prvStartTls = prvStartTls;
	}

	public Boolean getPrvStartTlsProp() {
		return prvStartTlsProp;
	}

	public void setPrvStartTlsProp(Boolean prvStartTlsProp) {
		this.prvStartTlsProp = prvStartTlsProp;
	}

	public Boolean getPrvPlaintext() {
		return prvPlaintext;
	}

	public void setPrvPlaintext(Boolean prvPlaintext) {
		this.prvPlaintext = prvPlaintext;
	}

	public Boolean getPrvPlaintextProp() {
		return prvPlaintextProp;
	}

	public void setPrvPlaintextProp(Boolean prvPlaintextProp) {
		this.prvPlaintextProp = prvPlaintextProp;
	}

	public Boolean getStartSendMail() {
		return startSendMail;
	}

	public void setStartSendMail(Boolean startSendMail) {
		this.startSendMail = startSendMail;
	}

	public Boolean getStartSendMailProp() {
		return startSendMailProp;
	}

	public void setStartSendMailProp(Boolean startSendMailProp) {
		this.startSendMailProp = startSendMailProp;
	}

	public Boolean getSendErrorMail() {
		return sendErrorMail;
	}

	public void setSendErrorMail(Boolean sendErrorMail) {
		this.sendErrorMail = sendErrorMail;
	}

	public Boolean getSendErrorMailProp() {
		return sendErrorMailProp;
	}

	public void setSendErrorMailProp(Boolean sendErrorMailProp) {
		this.sendErrorMailProp = sendErrorMailProp;
	}

	public Integer getMinInterval() {
		return minInterval;
	}

	public void setMinInterval(Integer minInterval) {
		this.minInterval = minInterval;
	}

	public Integer getMinIntervalProp() {
		return minIntervalProp;
	}

	public void setMinIntervalProp(Integer minIntervalProp) {
		this.minIntervalProp = minIntervalProp;
	}

	public Integer getOcspErrIntv() {
		return ocspErrIntv;
	}

	public void setOcspErrIntv(Integer ocspErrIntv) {
		this.ocspErrIntv = ocspErrIntv;
	}

	public Integer getOcspErrIntvProp() {
		return ocspErrIntvProp;
	}

	public void setOcspErrIntvProp(Integer ocspErrIntvProp) {
		this.ocspErrIntvProp = ocspErrIntvProp;
	}

	public Integer getSendToTimeout() {
		return sendToTimeout;
	}

	public void setSendToTimeout(Integer sendToTimeout) {
		this.sendToTimeout = sendToTimeout;
	}

	public Integer getSendToTimeoutProp() {
		return sendToTimeoutProp;
	}

	public void setSendToTimeoutProp(Integer sendToTimeoutProp) {
		this.sendToTimeoutProp = sendToTimeoutProp;
	}

	public Long getAuthOidcIdProvId() {
		return authOidcIdProvId;
	}

	/**
	 * Stores the id as given; null clears the reference, and no lookup happens.
	 */
	public void setAuthOidcIdProvId(Long authOidcIdProvId) {
		this.authOidcIdProvId = authOidcIdProvId;
	}
}
