package welroren.secsignerext;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The mail inbox: listens on {@code smtpInboxPort} ({@code smtpInboxBindAddress},
 * {@code smtpInboxDomain}, {@code smtpInboxListenBacklog}), takes mails from the inbox clients of
 * the organizations and hands each to {@link ArchivedMailService#archiveMail} of the organization
 * whose inbox domain the first recipient is of (else of the server's first organization). The
 * first organization gets the inbox configuration of the settings ({@code smtpInboxClient.<n>} its
 * clients) if it has none stored.
 */
public class SmtpInboxListener extends SmtpListener {

	private SmtpInboxListener(@NotNull RequestContext context) {
		super(context);
	}

	/**
	 * Opens the inbox if the settings name its port.
	 *
	 * @return the open inbox, or null without {@code smtpInboxPort}
	 */
	@Nullable
	public static SmtpInboxListener start(@NotNull RequestContext context) throws Exception {
		ServerSettings settings = context.getServerSettings();
		if (settings.getSmtpInboxPort() == null) {
			return null;
		}
		SmtpInboxListener inbox = new SmtpInboxListener(context);
		inbox.open(settings.getSmtpInboxPort(), settings.getSmtpInboxBindAddress(), settings.getSmtpInboxDomain(), settings.getSmtpInboxListenBacklog());
		return inbox;
	}

	/**
	 * The inbox clients of all organizations; the first organization gets the inbox configuration
	 * of the settings if it has none stored.
	 */
	@NotNull
	@Override
	protected List<String> getAllowedClients(@NotNull Connection connection) throws Exception {
		SmtpInboxConfigService configService = ServiceLocator.getInstance().getSmtpInboxConfigService();
		Long firstOrgId = context.getFirstOrgId(connection);
		if (firstOrgId != null && configService.getSmtpInboxConfig(firstOrgId) == null) {
			configService.resetToDefaults(firstOrgId);
		}
		List<String> clients = new ArrayList<>();
		for (SmtpInboxConfigTO config : configService.getAllSmtpInboxConfigTOs()) {
			if (config.getClients() != null) {
				clients.addAll(config.getClients());
			}
		}
		return clients;
	}

	/** Archives the mail for the organization of its first recipient's domain. */
	@Override
	protected void receive(@NotNull Connection connection, @Nullable String sender, @NotNull String[] recipients, @NotNull byte[] content)
			throws Exception {
		Long orgId = findOrgId(recipients, connection);
		Long archivedMailId = ServiceLocator.getInstance().getArchivedMailService().archiveMail(orgId, content, sender);
		Logger.info("SMTP inbox: the mail from " + sender + " to org " + orgId + (archivedMailId == null ? " is not archived." : " is archived as " + archivedMailId + "."));
	}

	/**
	 * @return the organization whose inbox domain the domain of the first recipient is, else the
	 *         first organization
	 */
	@NotNull
	private Long findOrgId(@NotNull String[] recipients, @NotNull Connection connection) throws Exception {
		String domain = recipients.length == 0 || recipients[0].indexOf('@') < 0 ? null : recipients[0].substring(recipients[0].lastIndexOf('@') + 1);
		if (domain != null) {
			for (SmtpInboxConfigTO config : ServiceLocator.getInstance().getSmtpInboxConfigService().getAllSmtpInboxConfigTOs()) {
				if (domain.equalsIgnoreCase(config.getInboxDomain())) {
					return config.getOrgId();
				}
			}
		}
		return context.getFirstOrgId(connection);
	}
}
