package welroren.secpki.bo;

import welroren.secsignerext.Entity;

/**
 * Stored smtp sign config (table SmtpSignConfig).
 */
public class SmtpSignConfig extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "orgId", "password", "oauthConfigId", "username", "port", "smtpDomain", "listenBacklog", "bindAddress", "sendtoPort", "sendtoHost", "sendtoAuthUsername", "sendtoAuthPassword", "sendtoStartTls", "sendtoUseSsl", "sendtoCheckServerIdentity", "sendtoRequireTls", "replaceFrom", "replyToOriginalSender", "fromAddress", "divertEnabled", "subjectReplaceEnabled", "rateLimitEnabled", "rateLimitPerMinute", "rateLimitPerHour", "rateLimitPerDay", "rateLimitPerWeek", "attachAllOriginal", "ccEnabled", "storeSignedMails", "notifyOnError" };

	private Long orgId;
	private String password;
	private Long oauthConfigId;
	private String username;
	private Integer port;
	private String smtpDomain;
	private String listenBacklog;
	private String bindAddress;
	private Integer sendtoPort;
	private String sendtoHost;
	private String sendtoAuthUsername;
	private String sendtoAuthPassword;
	private String sendtoStartTls;
	private String sendtoUseSsl;
	private String sendtoCheckServerIdentity;
	private String sendtoRequireTls;
	private String replaceFrom;
	private String replyToOriginalSender;
	private String fromAddress;
	private String divertEnabled;
	private String subjectReplaceEnabled;
	private String rateLimitEnabled;
	private String rateLimitPerMinute;
	private String rateLimitPerHour;
	private String rateLimitPerDay;
	private String rateLimitPerWeek;
	private String attachAllOriginal;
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

	public String getListenBacklog() {
		return listenBacklog;
	}

	public void setListenBacklog(String listenBacklog) {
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

	public String getSendtoStartTls() {
		return sendtoStartTls;
	}

	public void setSendtoStartTls(String sendtoStartTls) {
		this.sendtoStartTls = sendtoStartTls;
	}

	public String getSendtoUseSsl() {
		return sendtoUseSsl;
	}

	public void setSendtoUseSsl(String sendtoUseSsl) {
		this.sendtoUseSsl = sendtoUseSsl;
	}

	public String getSendtoCheckServerIdentity() {
		return sendtoCheckServerIdentity;
	}

	public void setSendtoCheckServerIdentity(String sendtoCheckServerIdentity) {
		this.sendtoCheckServerIdentity = sendtoCheckServerIdentity;
	}

	public String getSendtoRequireTls() {
		return sendtoRequireTls;
	}

	public void setSendtoRequireTls(String sendtoRequireTls) {
		this.sendtoRequireTls = sendtoRequireTls;
	}

	public String getReplaceFrom() {
		return replaceFrom;
	}

	public void setReplaceFrom(String replaceFrom) {
		this.replaceFrom = replaceFrom;
	}

	public String getReplyToOriginalSender() {
		return replyToOriginalSender;
	}

	public void setReplyToOriginalSender(String replyToOriginalSender) {
		this.replyToOriginalSender = replyToOriginalSender;
	}

	public String getFromAddress() {
		return fromAddress;
	}

	public void setFromAddress(String fromAddress) {
		this.fromAddress = fromAddress;
	}

	public String getDivertEnabled() {
		return divertEnabled;
	}

	public void setDivertEnabled(String divertEnabled) {
		this.divertEnabled = divertEnabled;
	}

	public String getSubjectReplaceEnabled() {
		return subjectReplaceEnabled;
	}

	public void setSubjectReplaceEnabled(String subjectReplaceEnabled) {
		this.subjectReplaceEnabled = subjectReplaceEnabled;
	}

	public String getRateLimitEnabled() {
		return rateLimitEnabled;
	}

	public void setRateLimitEnabled(String rateLimitEnabled) {
		this.rateLimitEnabled = rateLimitEnabled;
	}

	public String getRateLimitPerMinute() {
		return rateLimitPerMinute;
	}

	public void setRateLimitPerMinute(String rateLimitPerMinute) {
		this.rateLimitPerMinute = rateLimitPerMinute;
	}

	public String getRateLimitPerHour() {
		return rateLimitPerHour;
	}

	public void setRateLimitPerHour(String rateLimitPerHour) {
		this.rateLimitPerHour = rateLimitPerHour;
	}

	public String getRateLimitPerDay() {
		return rateLimitPerDay;
	}

	public void setRateLimitPerDay(String rateLimitPerDay) {
		this.rateLimitPerDay = rateLimitPerDay;
	}

	public String getRateLimitPerWeek() {
		return rateLimitPerWeek;
	}

	public void setRateLimitPerWeek(String rateLimitPerWeek) {
		this.rateLimitPerWeek = rateLimitPerWeek;
	}

	public String getAttachAllOriginal() {
		return attachAllOriginal;
	}

	public void setAttachAllOriginal(String attachAllOriginal) {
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
	public static final Boolean DEFAULT_STORE_SIGNED_MAILS = Boolean.FALSE;
	public static final Boolean DEFAULT_NOTIFY_ON_ERROR = Boolean.TRUE;
}
