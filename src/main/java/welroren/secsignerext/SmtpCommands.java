package welroren.secsignerext;

/**
 * The SMTP commands (RFC 5321) the mail gateway writes.
 */
public final class SmtpCommands {

    public static final String EHLO = "EHLO";
    public static final String MAIL_FROM = "MAIL FROM";
    public static final String RCPT_TO = "RCPT TO";
    public static final String DATA = "DATA";
    public static final String QUIT = "QUIT";

    private SmtpCommands() {
    }
}
