package welroren.secsignerext;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.subethamail.smtp.MessageContext;
import org.subethamail.smtp.MessageHandler;
import org.subethamail.smtp.MessageHandlerFactory;
import org.subethamail.smtp.RejectException;
import org.subethamail.smtp.server.SMTPServer;

/**
 * Base of the server's SMTP listeners (signing gateway, inbox): an SMTP server on a port of the
 * settings that takes mails only from the allowed client hosts and hands each mail, with its
 * envelope sender and recipients, to {@link #receive} in a database transaction of its own.
 */
public abstract class SmtpListener implements MessageHandlerFactory {

	@NotNull
	protected final RequestContext context;

	protected SmtpListener(@NotNull RequestContext context) {
		this.context = context;
	}

	/**
	 * Opens the listener.
	 *
	 * @param bindAddress the address to listen on, or null for all
	 * @param domain the name the listener greets with, or null for the host name
	 * @param backlog the length of the queue of incoming connections, or null for the default
	 */
	protected void open(int port, @Nullable String bindAddress, @Nullable String domain, @Nullable Integer backlog) throws UnknownHostException {
		SMTPServer.Builder builder = new SMTPServer.Builder().port(port).messageHandlerFactory(this)
				.hostName(StringUtils.isNotEmpty(domain) ? domain : UrlHelper.getHostName()).serverThreadName(getClass().getSimpleName());
		if (StringUtils.isNotEmpty(bindAddress)) {
			builder.bindAddress(InetAddress.getByName(bindAddress));
		}
		if (backlog != null && backlog > 0) {
			builder.backlog(backlog);
		}
		SMTPServer server = builder.build();
		server.start();
		Logger.info(getClass().getSimpleName() + " listens for SMTP on port " + port + ".");
	}

	/**
	 * The host names or addresses of the clients the listener takes mails from, read for each mail.
	 */
	@NotNull
	protected abstract List<String> getAllowedClients(@NotNull Connection connection) throws Exception;

	/**
	 * Takes one mail; the transaction is committed when it returns and rolled back when it throws.
	 *
	 * @param content the mail as received after DATA
	 */
	protected abstract void receive(@NotNull Connection connection, @Nullable String sender, @NotNull String[] recipients, @NotNull byte[] content)
			throws Exception;

	/** Whether the address is one of the clients' (host names are resolved). */
	static boolean isAllowed(@Nullable InetAddress address, @NotNull List<String> clients) {
		if (address == null) {
			return false;
		}
		for (String client : clients) {
			if (StringUtils.isBlank(client)) {
				continue;
			}
			try {
				for (InetAddress allowed : InetAddress.getAllByName(client.trim())) {
					if (allowed.equals(address)) {
						return true;
					}
				}
			} catch (UnknownHostException e) {
				Logger.warn("The allowed SMTP client '" + client + "' is unknown.");
			}
		}
		return false;
	}

	/** A step of a mail's handling that runs in a transaction. */
	protected interface TransactionStep<T> {
		T run(@NotNull Connection connection) throws Exception;
	}

	/**
	 * Runs the step in a request scope of its own with a new connection, which is committed when
	 * the step returns and rolled back when it throws.
	 */
	protected <T> T inTransaction(@NotNull TransactionStep<T> step) throws Exception {
		ServiceLocator locator = ServiceLocator.getInstance();
		locator.resetRequestScope();
		Connection connection = null;
		try {
			connection = context.openConnection();
			locator.registerRequestScoped(RequestContext.class, context);
			locator.registerRequestScoped(Connection.class, connection);
			T result = step.run(connection);
			context.commit(connection);
			return result;
		} catch (Exception e) {
			context.rollback(connection, e);
			throw e;
		} finally {
			context.closeConnection(connection);
			locator.resetRequestScope();
		}
	}

	@Override
	public MessageHandler create(MessageContext messageContext) {
		InetAddress address = messageContext.getRemoteAddress() instanceof InetSocketAddress
				? ((InetSocketAddress) messageContext.getRemoteAddress()).getAddress() : null;
		return new MessageHandler() {
			private String sender;
			private final List<String> recipients = new ArrayList<>();

			@Override
			public void from(String from) throws RejectException {
				boolean allowed;
				try {
					allowed = inTransaction(connection -> isAllowed(address, getAllowedClients(connection)));
				} catch (Exception e) {
					Logger.error(e, "The allowed SMTP clients cannot be read.");
					throw new RejectException(451, "The allowed clients cannot be read.");
				}
				if (!allowed) {
					Logger.warn(SmtpListener.this.getClass().getSimpleName() + ": the client " + address + " may not send mails here.");
					throw new RejectException(554, "The client " + address + " may not send mails here.");
				}
				sender = from;
			}

			@Override
			public void recipient(String recipient) {
				recipients.add(recipient);
			}

			@Override
			public String data(InputStream data) throws RejectException, IOException {
				byte[] content = data.readAllBytes();
				try {
					inTransaction(connection -> {
						receive(connection, sender, recipients.toArray(new String[0]), content);
						return null;
					});
				} catch (Exception e) {
					Logger.error(e, SmtpListener.this.getClass().getSimpleName() + ": the mail from " + sender + " was not taken.");
					throw new RejectException(554, "The mail was not taken: " + e.getMessage());
				}
				return null;
			}

			@Override
			public void done() {
			}
		};
	}
}
