package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

import welroren.bo.Schedule;
import welroren.mail.SmtpHostPort;
import welroren.secpki.bo.Email;

/**
 * Data access for the e-mails the mail signature service keeps (Email).
 */
public class SignatureService extends AbstractDao<Email> {

	public SignatureService(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected Email newEntity() {
		return new Email();
	}

	/** @return the database of the request context this service was made for */
	@NotNull
	public AbstractDatabase getDatabase() {
		return requestContext.getDatabase();
	}

	/**
	 * Sends the sender of the e-mail a plain text bounce (null reverse path) with the error, over
	 * the send-to server of the organisation's SMTP signing configuration; a failure is logged.
	 */
	public void replyWithError(@NotNull Email email, @NotNull String errMessage, Connection con, Schedule schedule) {
		try {
			SmtpSignConfigTO config = requestContext.getOrgContext(email.getOrgId()).getSmtpSignConfig();
			ServerSettings settings = requestContext.getServerSettings();
			SmtpHostPort server = new SmtpHostPort(config.getSendtoHost(), config.getSendtoPort(), config.getSendtoAuthUsername(),
					config.getSendtoAuthPassword(), config.getAuthMethod(), config.getSendtoStartTls(), settings.getSmtpSignSendtoTimeout(),
					settings.getSmtpSignSendtoRetries());
			String text = "From: <MAILER-DAEMON@" + UrlHelper.getHostName() + ">\r\nTo: <" + email.getSender() + ">\r\nSubject: Error: "
					+ email.getSubject() + "\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n" + errMessage.replace("\n.", "\n..") + "\r\n";
			SmtpSender.send("<>", new String[] { '<' + email.getSender() + '>' }, server, text.getBytes(StandardCharsets.UTF_8), null, null, null);
		} catch (Exception e) {
			Logger.error(e, "Cannot send the error reply for e-mail " + email.getId() + " to " + email.getSender() + ".");
		}
	}

	/** Deletes the e-mails of the organisation. @return the number of deleted rows */
	public long deleteByOrgId(@NotNull Long orgId, @NotNull Connection con) throws SQLException, ServiceException {
		Email filter = new Email();
		filter.setOrgId(orgId);
		return delete(filter, con);
	}
}
