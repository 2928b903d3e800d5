package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.SecSignID;

/**
 * The SecSign ID back-end operations of a request handler: finding a SecSign ID of the
 * organization and mailing a newly registered SecSign ID the link to the ID server.
 */
public class SecPkiService {

	@NotNull
	private final SecSignIdLookup lookup;

	public SecPkiService(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		lookup = new SecSignIdLookup(requestContext, dbSessionConfig);
	}

	/** The SecSign ID of the name in the organization, or null if there is none and it is not required. */
	@Nullable
	public SecSignID findSecSignId(@NotNull String name, @Nullable Long orgId, boolean required, @NotNull Connection con) throws SQLException, WorkflowException {
		return lookup.findSecSignId(name, orgId, required, false, con);
	}

	/**
	 * Mails the SecSign ID registered in a log-in its account-created mail with the URL of the ID
	 * server.
	 *
	 * @param channel the log-in the SecSign ID was registered in, e.g. "SAML", for the log
	 * @param sessionId the session of that log-in, for the log
	 */
	public void sendRegistrationMail(@NotNull String secSignIdName, @NotNull String serverUrl, @NotNull String channel, @Nullable Long sessionId, @NotNull Connection con) throws MailException {
		try {
			SecSignID secSignId = lookup.findByName(secSignIdName, null, con);
			if (secSignId == null) {
				throw new MailException("There is no SecSign ID '" + secSignIdName + "' to send the registration mail to.", 404);
			}
			Logger.info("Sending the registration mail of SecSign ID '" + secSignIdName + "' (" + channel + " log-in, session " + sessionId + ").");
			boolean sent = EmailDelivery.create(EMailPatternKind.INITIAL_LOGIN_ONBOARDING, secSignId.getOrgId())
					.withParam("SECSIGNID", secSignIdName)
					.withParam("USER_NAME", secSignIdName)
					.withParam("ID_SERVER_URL", serverUrl)
					.withRecipient(secSignId)
					.send(con);
			if (!sent) {
				throw new MailException("The registration mail to SecSign ID '" + secSignIdName + "' was not sent.", 500);
			}
		} catch (SQLException | ServiceException e) {
			throw new MailException("Cannot send the registration mail to SecSign ID '" + secSignIdName + "': " + e.getMessage(), 500, e);
		}
	}
}
