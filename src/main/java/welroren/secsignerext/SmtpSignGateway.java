package welroren.secsignerext;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.secpki.bo.SmtpSignClients;

/**
 * The SMTP signing gateway of the server's first organization: listens on {@code smtpSignPort}
 * ({@code smtpSignBindAddress}, {@code smtpSignSmtpDomain}, {@code smtpSignListenBacklog}), takes
 * mails from the organization's allowed clients (else {@code smtpSignClient.<n>}) and stores them
 * through {@link SignatureMailStore#storeMail} for the schedule {@code welroren.secpki.bl.EmailBL.signEmails}, which
 * signs and forwards them.
 */
public class SmtpSignGateway extends SmtpListener {

	private SmtpSignGateway(@NotNull RequestContext context) {
		super(context);
	}

	/**
	 * Opens the gateway if the settings name its port.
	 *
	 * @return the open gateway, or null without {@code smtpSignPort}
	 */
	@Nullable
	public static SmtpSignGateway start(@NotNull RequestContext context) throws Exception {
		ServerSettings settings = context.getServerSettings();
		if (settings.getSmtpSignPort() == null) {
			return null;
		}
		SmtpSignGateway gateway = new SmtpSignGateway(context);
		gateway.open(settings.getSmtpSignPort(), settings.getSmtpSignBindAddress(), settings.getSmtpSignSmtpDomain(), settings.getSmtpSignListenBacklog());
		return gateway;
	}

	/**
	 * The clients of the first organization's signing configuration, which is read (and made the
	 * organization's current one) for each mail; without any, the clients of the settings.
	 */
	@NotNull
	@Override
	protected List<String> getAllowedClients(@NotNull Connection connection) throws Exception {
		Long orgId = context.getFirstOrgId(connection);
		if (orgId == null) {
			return new ArrayList<>();
		}
		SmtpSignConfigTO config = ServiceLocator.getInstance().getSmtpConfigService().getSmtpSignConfig(orgId);
		context.getOrgContext(orgId).setSmtpSignConfig(config);
		List<String> clients = new ArrayList<>();
		if (config.getAllowedClients() != null) {
			config.getAllowedClients().stream().filter(Objects::nonNull).forEach(clients::add);
		}
		if (clients.isEmpty()) {
			for (SmtpSignClients client : new SmtpSignClientsBL(context, null).readFromProperties()) {
				clients.add(client.getClientAddress());
			}
		}
		return clients;
	}

	/** Stores the mail for the first organization, with the signing configuration read for its client check. */
	@Override
	protected void receive(@NotNull Connection connection, @Nullable String sender, @NotNull String[] recipients, @NotNull byte[] content)
			throws Exception {
		ServiceLocator.getInstance().getSignatureMailStore().storeMail(context.getFirstOrgId(connection), sender, recipients, content, null, false, false);
		Logger.info("SMTP signing gateway: stored the mail from " + sender + " for signing.");
	}
}
