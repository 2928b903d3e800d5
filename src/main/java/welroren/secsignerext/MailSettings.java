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

	/** The reply-to address of the server's mails ({@code mailReplyToAddress}), or null. */
	@Nullable
	public String getMailReplyToAddress() {
		return settings.get("mailReplyToAddress", null);
	}

	/** Whether the server sends mails from its start on ({@code startSendMail}). */
	public boolean isStartSendMail() {
		return settings.getBoolean("startSendMail", false);
	}

	/** Whether errors are reported by mail ({@code sendErrorMail}). */
	public boolean isSendErrorMail() {
		return settings.getBoolean("sendErrorMail", false);
	}

	/** The least time between two error mails ({@code minMailInterval}), or null. */
	@Nullable
	public Integer getMinMailInterval() {
		return settings.getInteger("minMailInterval");
	}

	/** The least time between two mails on OCSP errors ({@code ocspErrorMailInterval}), or null. */
	@Nullable
	public Integer getOcspErrorMailInterval() {
		return settings.getInteger("ocspErrorMailInterval");
	}

	/** The timeout of the connection to the SMTP server ({@code sendToTimeout}), or null. */
	@Nullable
	public Integer getSendToTimeout() {
		return settings.getInteger("sendToTimeout");
	}

	@Nullable
	public String getEscConfig() {
		return settings.get("escConfig", null);
	}

	@Nullable
	public String getEscMode() {
		return settings.get("escMode", null);
	}
}
