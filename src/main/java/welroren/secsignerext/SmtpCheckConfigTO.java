/*
 * Carries an organisation's SMTP check settings as plain properties that are set and read one by
 * one with no checks, so each field stays null until it is set. Wrapper types such as Integer and
 * Boolean let a missing value stay null, apart from 0 or false. The getters return the stored
 * values as they are, the passwords included, until removeSecrets nulls the two password fields,
 * the only logic in the class.
 */
package welroren.secsignerext;

import java.util.List;

/**
 * The SMTP signature check configuration of an organization as the dashboard edits it: the stored
 * SmtpCheckConfig with its allowed clients. authMethod is the code of an {@link AuthMethod}.
 */
public class SmtpCheckConfigTO extends TransferObject {

    /**
     * Fixed at 1, so a stream written earlier still matches this class; changing it makes objects
     * serialized before the change fail to deserialize with an InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    private Long id;
    private Long orgId;
    /**
     * Held as a raw code rather than the AuthMethod itself, and nothing here checks that the code
     * belongs to an AuthMethod.
     */
    private Integer authMethod;
    private String username;
    /**
     * One of the two fields cleared by removeSecrets.
     */
    private String password;
    private Long oauthConfigId;
    /**
     * An Integer, so null means unset; unboxing it into an int throws NullPointerException.
     */
    private Integer port;
    private String serverName;
    private String smtpDomain;
    /**
     * Like port, null when unset rather than 0.
     */
    private Integer listenBacklog;
    private String bindAddress;
    /**
     * Like port, an Integer, so null stays apart from 0.
     */
    private Integer sendtoPort;
    private String sendtoHost;
    private String sendtoAuthUsername;
    /**
     * Cleared by removeSecrets together with password.
     */
    private String sendtoAuthPassword;
    /**
     * These Boolean flags are null until set; unboxing one into a boolean throws
     * NullPointerException on null, so a caller checks for null or uses Boolean.TRUE.equals.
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
    private Boolean storeCheckedMails;
    private Boolean notifyOnError;
    /**
     * The setter stores the list it is given and the getter returns that same object, so a change
     * through either reference shows in this object; null is kept as null.
     */
    private List<String> allowedClients;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Integer getAuthMethod() {
        return authMethod;
    }

    public void setAuthMethod(Integer authMethod) {
        this.authMethod = authMethod;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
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

    public List<String> getAllowedClients() {
        return allowedClients;
    }

    public void setAllowedClients(List<String> allowedClients) {
        this.allowedClients = allowedClients;
    }

    /** Drops the passwords, so the TO can leave the server. */
    public void removeSecrets() {
        // Only these two fields are nulled; username, sendtoAuthUsername and oauthConfigId stay,
        // and a secret field added later is not cleared unless it is nulled here too.
        password = null;
        sendtoAuthPassword = null;
    }
}
