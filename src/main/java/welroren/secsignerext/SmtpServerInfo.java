package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * How the SMTP signing gateway presents itself when it forwards mails, from the server settings:
 * its SMTP domain (else the host name) for EHLO, its listening port, and whether it forwards over
 * SMTPS (smtpSignSendtoUseSsl).
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class SmtpServerInfo {

    @Injected
    private RequestContext context;

    @NotNull
    public String getHost() {
        String domain = context.getServerSettings().getSmtpSignSmtpDomain();
        return StringUtils.isNotEmpty(domain) ? domain : UrlHelper.getHostName();
    }

    @Nullable
    public Integer getPort() {
        return context.getServerSettings().getSmtpSignPort();
    }

    @Nullable
    public Boolean getSecure() {
        return context.getServerSettings().getSmtpSignSendtoUseSsl();
    }
}
