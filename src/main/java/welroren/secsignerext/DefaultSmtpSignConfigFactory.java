package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.SmtpSignConfig;

/**
 * Builds the SMTP signing configuration an organization starts with: the class defaults, no
 * listener and no forwarding host.
 */
public class DefaultSmtpSignConfigFactory {

    @NotNull
    public SmtpSignConfig create() {
        SmtpSignConfig config = new SmtpSignConfig();
        config.setCcEnabled(SmtpSignConfig.DEFAULT_CC_ENABLED);
        config.setStoreSignedMails(SmtpSignConfig.DEFAULT_STORE_SIGNED_MAILS);
        config.setNotifyOnError(SmtpSignConfig.DEFAULT_NOTIFY_ON_ERROR);
        return config;
    }
}
