package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mail.SmtpHostPort;

/**
 * The server's mail settings: SMTP server ("host[:port]"), sender and recipient of alert mails,
 * read from the settings keys {@code mailServer}, {@code mailSender}, {@code alertRecipient}.
 */
public class MailSettings {

	private final ServerSettings settings;

	public MailSettings(@NotNull ServerSettings settings) {
		this.settings = settings;
	}

	@Nullable
	public String getMailServer() {
		return settings.get("mailServer", null);
	}

	@Nullable
	public String getSender() {
		return settings.get("mailSender", null);
	}

	@Nullable
	public String getAlertRecipient() {
		return settings.get("alertRecipient", null);
	}

	/** The SMTP server of {@code mailServer}, or null if none is set. */
	@Nullable
	public SmtpHostPort getSmtpHostPort() {
		return SmtpHostPort.parse(getMailServer());
	}
}
