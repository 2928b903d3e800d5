/*
 * Holds one stored row of settings named for an SMTP signing service: its listening side, its
 * login data, the host it sends on to, and switches and limits for optional steps. Every value is
 * a nullable wrapper or string kept exactly as set, with no checks or derived values. The three
 * constants at the end name the defaults for a new configuration, and defAttributes gives the
 * stored column names.
 */
package welroren.secpki.bo;

import welroren.secsignerext.Entity;

/**
 * Stored smtp sign config (table SmtpSignConfig).
 */
public class SmtpSignConfig extends Entity {

	private static final long serialVersionUID = 20260101001L;

	/**
	 * Thirty names, one per field below and in the same order; a field added without a matching
	 * name here is left out of this list.
	 */
	private static final String[] attributeNames = { "orgId", "password", "oauthConfigId", "username", "port", "smtpDomain", "listenBacklog", "bindAddress", "sendtoPort", "sendtoHost", "sendtoAuthUsername", "sendtoAuthPassword", "sendtoStartTls", "sendtoUseSsl", "sendtoCheckServerIdentity", "sendtoRequireTls", "replaceFrom", "replyToOriginalSender", "fromAddress", "divertEnabled", "subjectReplaceEnabled", "rateLimitEnabled", "rateLimitPerMinute", "rateLimitPerHour", "rateLimitPerDay", "rateLimitPerWeek", "attachAllOriginal", "ccEnabled", "storeSignedMails", "notifyOnError" };

	private Long orgId;
	/**
	 * The login pair for the listening side is kept as plain strings exactly as set, and
	 * oauthConfigId sits between them as a separate id that may be null.
	 */
	private String password;
	private Long oauthConfigId;
	private String username;
	/**
	 * port, listenBacklog and bindAddress mirror the same three settings of SmtpInboxConfig, and
	 * all three are nullable and unchecked.
	 */
	private Integer port;
	private String smtpDomain;
	private Integer listenBacklog;
	private String bindAddress;
	/**
	 * The sendto fields describe the onward connection: a port and host as given, an optional
	 * login pair, and four TLS-related switches, each a Boolean that may be null.
	 */
	private Integer sendtoPort;
	private String sendtoHost;
	private String sendtoAuthUsername;
	private String sendtoAuthPassword;
	/**
	 * sendtoStartTls and sendtoUseSsl are separate flags, and nothing here stops both from being
	 * true at once.
	 */
	private Boolean sendtoStartTls;
	private Boolean sendtoUseSsl;
	private Boolean sendtoCheckServerIdentity;
	private Boolean sendtoRequireTls;
	/**
	 * replaceFrom and fromAddress are stored independently, so fromAddress may be null while
	 * replaceFrom is true.
	 */
	private Boolean replaceFrom;
	private Boolean replyToOriginalSender;
	private String fromAddress;
	/**
	 * divertEnabled and subjectReplaceEnabled, like ccEnabled below, are plain switches named
	 * after the row types SmtpSignDivertTo, SmtpSignSubjRepl and SmtpSignCc in this package;
	 * nothing here reads those rows.
	 */
	private Boolean divertEnabled;
	private Boolean subjectReplaceEnabled;
	/**
	 * The four per-period limits are independent nullable Integers. Nothing here requires them to
	 * rise with the period, so perMinute 100 with perHour 50 is accepted.
	 */
	private Boolean rateLimitEnabled;
	private Integer rateLimitPerMinute;
	private Integer rateLimitPerHour;
	private Integer rateLimitPerDay;
	private Integer rateLimitPerWeek;
	private Boolean attachAllOriginal;
	private Boolean ccEnabled;
	private Boolean storeSignedMails;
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
	 * Returns the wrapper, so callers must treat null apart from false: if (getSendtoStartTls())
	 * throws NullPointerException when the value is unset.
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

	public Boolean getSendtoRequireTls() {
		return sendtoRequireTls;
	}

	public void setSendtoRequireTls(Boolean sendtoRequireTls) {
		this.sendtoRequireTls = sendtoRequireTls;
	}

	public Boolean getReplaceFrom() {
		return replaceFrom;
	}

	public void setReplaceFrom(Boolean replaceFrom) {
		this.replaceFrom = replaceFrom;
	}

	public Boolean getReplyToOriginalSender() {
		return replyToOriginalSender;
	}

	public void setReplyToOriginalSender(Boolean replyToOriginalSender) {
		this.replyToOriginalSender = replyToOriginalSender;
	}

	public String getFromAddress() {
		return fromAddress;
	}

	public void setFromAddress(String fromAddress) {
		this.fromAddress = fromAddress;
	}

	public Boolean getDivertEnabled() {
		return divertEnabled;
	}

	public void setDivertEnabled(Boolean divertEnabled) {
		this.divertEnabled = divertEnabled;
	}

	public Boolean getSubjectReplaceEnabled() {
		return subjectReplaceEnabled;
	}

	public void setSubjectReplaceEnabled(Boolean subjectReplaceEnabled) {
		this.subjectReplaceEnabled = subjectReplaceEnabled;
	}

	public Boolean getRateLimitEnabled() {
		return rateLimitEnabled;
	}

	public void setRateLimitEnabled(Boolean rateLimitEnabled) {
		this.rateLimitEnabled = rateLimitEnabled;
	}

	public Integer getRateLimitPerMinute() {
		return rateLimitPerMinute;
	}

	public void setRateLimitPerMinute(Integer rateLimitPerMinute) {
		this.rateLimitPerMinute = rateLimitPerMinute;
	}

	public Integer getRateLimitPerHour() {
		return rateLimitPerHour;
	}

	public void setRateLimitPerHour(Integer rateLimitPerHour) {
		this.rateLimitPerHour = rateLimitPerHour;
	}

	public Integer getRateLimitPerDay() {
		return rateLimitPerDay;
	}

	public void setRateLimitPerDay(Integer rateLimitPerDay) {
		this.rateLimitPerDay = rateLimitPerDay;
	}

	public Integer getRateLimitPerWeek() {
		return rateLimitPerWeek;
	}

	public void setRateLimitPerWeek(Integer rateLimitPerWeek) {
		this.rateLimitPerWeek = rateLimitPerWeek;
	}

	public Boolean getAttachAllOriginal() {
		return attachAllOriginal;
	}

	public void setAttachAllOriginal(Boolean attachAllOriginal) {
		this.attachAllOriginal = attachAllOriginal;
	}

	public Boolean getCcEnabled() {
		return ccEnabled;
	}

	public void setCcEnabled(Boolean ccEnabled) {
		this.ccEnabled = ccEnabled;
	}

	public Boolean getStoreSignedMails() {
		return storeSignedMails;
	}

	public void setStoreSignedMails(Boolean storeSignedMails) {
		this.storeSignedMails = storeSignedMails;
	}

	public Boolean getNotifyOnError() {
		return notifyOnError;
	}

	public void setNotifyOnError(Boolean notifyOnError) {
		this.notifyOnError = notifyOnError;
	}

	/** Defaults of a new configuration. */
	public static final Boolean DEFAULT_CC_ENABLED = Boolean.FALSE;
	/**
	 * Nothing in this class assigns these constants, so a newly constructed instance returns null
	 * from getCcEnabled, getStoreSignedMails and getNotifyOnError until a setter copies a default
	 * in.
	 */
	public static final Boolean DEFAULT_STORE_SIGNED_MAILS = Boolean.FALSE;
	public static final Boolean DEFAULT_NOTIFY_ON_ERROR = Boolean.TRUE;
}
