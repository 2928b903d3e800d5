/*
 * Carries one organization's mail settings as plain fields, each set and read through a matching
 * getter and setter with no checks or conversion. Every field is a boxed type or a String, so null
 * can mark a value that was not given. removeSecrets clears the two password fields in place,
 * while the other fields, including both user names, keep their values.
 */
package welroren.secsignerext;

/**
 * The mail settings of an organization as the dashboard edits them: addresses, the SMTP provider
 * and its credentials, and the error mail settings. authMethod is the code of an
 * {@link AuthMethod}.
 */
public class MailAdminConfigTO extends TransferObject {

    /**
     * Fixes the version id that Java serialization records for this class if instances are
     * serialized; changing it makes earlier serialized forms unreadable.
     */
    private static final long serialVersionUID = 1L;

    private Long orgId;
    private Integer authMethod;
    private String username;
    /**
     * Pairs with username; removeSecrets clears this field but leaves username as it is.
     */
    private String password;
    private Long oauthConfigId;
    private String toAddress;
    private String fromAddress;
    private String replyToAddress;
    private String provider;
    private Integer prvPort;
    private String prvAuthUser;
    /**
     * Pairs with prvAuthUser; it is the second of the two fields that removeSecrets clears.
     */
    private String prvAuthPwd;
    /**
     * prvTls, prvStartTls and prvPlaintext are separate flags, and the setters do not keep them
     * consistent, so more than one may be true. Any rule between them belongs to the code that
     * reads them.
     */
    private Boolean prvTls;
    private Boolean prvStartTls;
    private Boolean prvPlaintext;
    /**
     * startSendMail and sendErrorMail are Booleans, so each may be true, false or null, and
     * nothing here picks a default for null.
     */
    private Boolean startSendMail;
    private Boolean sendErrorMail;
    /**
     * minInterval, ocspErrIntv and sendToTimeout are Integers with no unit or range checked here;
     * null leaves them unset.
     */
    private Integer minInterval;
    private Integer ocspErrIntv;
    private Integer sendToTimeout;
    /**
     * Stored only as an id number, like orgId and oauthConfigId; nothing here checks that the id
     * exists.
     */
    private Long authOidcIdProvId;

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

    public String getToAddress() {
        return toAddress;
    }

    public void setToAddress(String toAddress) {
        this.toAddress = toAddress;
    }

    public String getFromAddress() {
        return fromAddress;
    }

    public void setFromAddress(String fromAddress) {
        this.fromAddress = fromAddress;
    }

    public String getReplyToAddress() {
        return replyToAddress;
    }

    public void setReplyToAddress(String replyToAddress) {
        this.replyToAddress = replyToAddress;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public Integer getPrvPort() {
        return prvPort;
    }

    public void setPrvPort(Integer prvPort) {
        this.prvPort = prvPort;
    }

    public String getPrvAuthUser() {
        return prvAuthUser;
    }

    public void setPrvAuthUser(String prvAuthUser) {
        this.prvAuthUser = prvAuthUser;
    }

    public String getPrvAuthPwd() {
        return prvAuthPwd;
    }

    public void setPrvAuthPwd(String prvAuthPwd) {
        this.prvAuthPwd = prvAuthPwd;
    }

    public Boolean getPrvTls() {
        return prvTls;
    }

    public void setPrvTls(Boolean prvTls) {
        this.prvTls = prvTls;
    }

    public Boolean getPrvStartTls() {
        return prvStartTls;
    }

    public void setPrvStartTls(Boolean prvStartTls) {
        this.prvStartTls = prvStartTls;
    }

    public Boolean getPrvPlaintext() {
        return prvPlaintext;
    }

    public void setPrvPlaintext(Boolean prvPlaintext) {
        this.prvPlaintext = prvPlaintext;
    }

    public Boolean getStartSendMail() {
        return startSendMail;
    }

    public void setStartSendMail(Boolean startSendMail) {
        this.startSendMail = startSendMail;
    }

    public Boolean getSendErrorMail() {
        return sendErrorMail;
    }

    public void setSendErrorMail(Boolean sendErrorMail) {
        this.sendErrorMail = sendErrorMail;
    }

    public Integer getMinInterval() {
        return minInterval;
    }

    public void setMinInterval(Integer minInterval) {
        this.minInterval = minInterval;
    }

    public Integer getOcspErrIntv() {
        return ocspErrIntv;
    }

    public void setOcspErrIntv(Integer ocspErrIntv) {
        this.ocspErrIntv = ocspErrIntv;
    }

    public Integer getSendToTimeout() {
        return sendToTimeout;
    }

    public void setSendToTimeout(Integer sendToTimeout) {
        this.sendToTimeout = sendToTimeout;
    }

    public Long getAuthOidcIdProvId() {
        return authOidcIdProvId;
    }

    public void setAuthOidcIdProvId(Long authOidcIdProvId) {
        this.authOidcIdProvId = authOidcIdProvId;
    }

    /** Drops the passwords, so the TO can leave the server. */
    public void removeSecrets() {
        // Changes this object in place, so a caller that still needs the passwords must read them
        // before calling. Afterwards getPassword and getPrvAuthPwd return null.
        password = null;
        prvAuthPwd = null;
    }
}
