package welroren.secsignerext;

/**
 * The mail configuration the server holds for one organization, as last read from the database
 * (see {@link RequestContext#getOrgContext}); the secrets are removed.
 */
public class OrgContext {

    private SmtpSignConfigTO smtpSignConfig;
    private SmtpCheckConfigTO smtpCheckConfig;
    private MailAdminConfigTO mailAdminConfig;
    private SmtpInboxConfigTO smtpInboxConfig;

    public SmtpSignConfigTO getSmtpSignConfig() {
        return smtpSignConfig;
    }

    public void setSmtpSignConfig(SmtpSignConfigTO smtpSignConfig) {
        this.smtpSignConfig = smtpSignConfig;
    }

    public void setSmtpCheckConfig(SmtpCheckConfigTO smtpCheckConfig) {
        this.smtpCheckConfig = smtpCheckConfig;
    }

    public void setMailAdminConfig(MailAdminConfigTO mailAdminConfig) {
        this.mailAdminConfig = mailAdminConfig;
    }

    public void setSmtpInboxConfig(SmtpInboxConfigTO smtpInboxConfig) {
        this.smtpInboxConfig = smtpInboxConfig;
    }
}
