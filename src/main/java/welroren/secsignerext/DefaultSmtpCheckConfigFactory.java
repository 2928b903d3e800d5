package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.SmtpCheckConfig;

/**
 * Builds the SMTP signature check configuration an organization starts with: the class defaults,
 * no listener and no forwarding host.
 */
public class DefaultSmtpCheckConfigFactory {

    @NotNull
    public SmtpCheckConfig create() {
        SmtpCheckConfig config = new SmtpCheckConfig();
        config.setStoreCheckedMails(SmtpCheckConfig.DEFAULT_STORE_CHECKED_MAILS);
        config.setNotifyOnError(SmtpCheckConfig.DEFAULT_NOTIFY_ON_ERROR);
        return config;
    }
}
