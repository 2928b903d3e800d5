/*
 * Holds the settings of one SMTP check for an organisation as a flat row. It covers a login, a
 * port, server name, domain, listen backlog and bind address, and a second sendto endpoint with
 * its own host, port, authentication, TLS flags and from address. It also holds the reply and
 * error mail texts, and flags for replying to the sender, attaching the original, storing checked
 * mails and notifying on error. All twenty-six fields are listed in attributeNames in declaration
 * order, and each is boxed or a reference, so any unset one is null.
 */
package welroren.secpki.bo;

import welroren.secsignerext.Entity;

/**
 * Stored smtp check config (table SmtpCheckConfig).
 */
public class SmtpCheckConfig extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "orgId", "password", "oauthConfigId", "username", "port", "serverName", "smtpDomain", "listenBacklog", "bindAddress", "sendtoPort", "sendtoHost", "sendtoAuthUsername", "sendtoAuthPassword", "sendtoStartTls", "sendtoUseSsl", "sendtoCheckServerIdentity", "sendtoFromAddress", "replyFromAddress", "replyToSender", "replySubject", "replyText", "attachOriginal", "errorSubject", "errorText", "storeCheckedMails", "notifyOnError" };

	private Long orgId;
	/**
	 * password and oauthConfigId are independent fields; nothing in this class makes them
	 * exclusive or requires either.
	 */
	private String password;
	private Long oauthConfigId;
	private String username;
	/**
	 * Integer, so null stands for an unset port; no range check is made here.
	 */
	private Integer port;
	private String serverName;
	private String smtpDomain;
	private Integer listenBacklog;
	private String bindAddress;
	/**
	 * This port and sendtoHost are stored apart from port and serverName above; setting one pair
	 * never changes the other.
	 */
	private Integer sendtoPort;
	private String sendtoHost;
	private String sendtoAuthUsername;
	private String sendtoAuthPassword;
	/**
	 * sendtoStartTls and sendtoUseSsl are separate flags; both may be true, or both null, since
	 * nothing here ties them together.
	 */
	private Boolean sendtoStartTls;
	private Boolean sendtoUseSsl;
	private Boolean sendtoCheckServerIdentity;
	private String sendtoFromAddress;
	private String replyFromAddress;
	private Boolean replyToSender;
	private String replySubject;
	private String replyText;
	private Boolean attachOriginal;
	private String errorSubject;
	private String errorText;
	/**
	 * Where unset these are null; the DEFAULT_ constants at the end hold false and true for them.
	 */
	private Boolean storeCheckedMails;
	private Boolean notifyOnError;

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

	public Integer getPort() {
		return port;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public String getSmtpDomain() {
		return smtpDomain;
	}

	public void setSmtpDomain(String smtpDomain) {
		this.smtpDomain = smtpDomain;
	}

	public Integer getListenBacklog() {
		return listenBacklog;
	}

	public void setListenBacklog(Integer listenBacklog) {
		this.listenBacklog = listenBacklog;
	}

	public String getBindAddress() {
		return bindAddress;
	}

	public void setBindAddress(String bindAddress) {
		this.bindAddress = bindAddress;
	}

	public Integer getSendtoPort() {
		return sendtoPort;
	}

	public void setSendtoPort(Integer sendtoPort) {
		this.sendtoPort = sendtoPort;
	}

	public String getSendtoHost() {
		return sendtoHost;
	}

	public void setSendtoHost(String sendtoHost) {
		this.sendtoHost = sendtoHost;
	}

	public String getSendtoAuthUsername() {
		return sendtoAuthUsername;
	}

	public void setSendtoAuthUsername(String sendtoAuthUsername) {
		this.sendtoAuthUsername = sendtoAuthUsername;
	}

	public String getSendtoAuthPassword() {
		return sendtoAuthPassword;
	}

	public void setSendtoAuthPassword(String sendtoAuthPassword) {
		this.sendtoAuthPassword = sendtoAuthPassword;
	}

	/**
	 * Returns null when unset, so using the result directly in a condition throws
	 * NullPointerException on unboxing.
	 */
	public Boolean getSendtoStartTls() {
		return sendtoStartTls;
	}

	public void setSendtoStartTls(Boolean sendtoStartTls) {
		this.sendtoStartTls = sendtoStartTls;
	}

	public Boolean getSendtoUseSsl() {
		return sendtoUseSsl;
	}

	public void setSendtoUseSsl(Boolean sendtoUseSsl) {
		this.sendtoUseSsl = sendtoUseSsl;
	}

	public Boolean getSendtoCheckServerIdentity() {
		return sendtoCheckServerIdentity;
	}

	public void setSendtoCheckServerIdentity(Boolean sendtoCheckServerIdentity) {
		this.sendtoCheckServerIdentity = sendtoCheckServerIdentity;
	}

	public String getSendtoFromAddress() {
		return sendtoFromAddress;
	}

	public void setSendtoFromAddress(String sendtoFromAddress) {
		this.sendtoFromAddress = sendtoFromAddress;
	}

	public String getReplyFromAddress() {
		return replyFromAddress;
	}

	public void setReplyFromAddress(String replyFromAddress) {
		this.replyFromAddress = replyFromAddress;
	}

	public Boolean getReplyToSender() {
		return replyToSender;
	}

	public void setReplyToSender(Boolean replyToSender) {
		this.replyToSender = replyToSender;
	}

	public String getReplySubject() {
		return replySubject;
	}

	public void setReplySubject(String replySubject) {
		this.replySubject = replySubject;
	}

	public String getReplyText() {
		return replyText;
	}

	public void setReplyText(String replyText) {
		this.replyText = replyText;
	}

	public Boolean getAttachOriginal() {
		return attachOriginal;
	}

	public void setAttachOriginal(Boolean attachOriginal) {
		this.attachOriginal = attachOriginal;
	}

	public String getErrorSubject() {
		return errorSubject;
	}

	public void setErrorSubject(String errorSubject) {
		this.errorSubject = errorSubject;
	}

	public String getErrorText() {
		return errorText;
	}

	public void setErrorText(String errorText) {
		this.errorText = errorText;
	}

	/**
	 * Null and FALSE are different values here; a caller that wants the default has to apply
	 * DEFAULT_STORE_CHECKED_MAILS itself.
	 */
	public Boolean getStoreCheckedMails() {
		return storeCheckedMails;
	}

	public void setStoreCheckedMails(Boolean storeCheckedMails) {
		this.storeCheckedMails = storeCheckedMails;
	}

	public Boolean getNotifyOnError() {
		return notifyOnError;
	}

	public void setNotifyOnError(Boolean notifyOnError) {
		this.notifyOnError = notifyOnError;
	}

	/** Defaults of a new configuration. */
	public static final Boolean DEFAULT_STORE_CHECKED_MAILS = Boolean.FALSE;
	/**
	 * TRUE, while the store default above is FALSE, so a configuration using both defaults
	 * notifies on errors but does not keep the checked mails.
	 */
	public static final Boolean DEFAULT_NOTIFY_ON_ERROR = Boolean.TRUE;
}
