package welroren.secsignerext;

import java.io.File;
import java.io.ObjectOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.zip.GZIPOutputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * A thread serving one client socket, with the database connection of its session. As the
 * request's {@link ServerConfig} it names its org (as port) and the user of the request's session.
 */
public abstract class DbSessionConfig extends Thread implements ServerConfig {

	/** Layout of a session that has chosen none: the default layout. */
	public static final long DEFAULT_LAYOUT_ID = 0L;

	@NotNull
	protected final Socket socket;

	@Nullable
	protected Connection connection;

	private final long createdTime = System.currentTimeMillis();

	/** The organization the session's requests act for; null until a request names one. */
	@Nullable
	private Long orgId;

	/** The session of the request being served; null when the request has none. */
	@Nullable
	private BaseSession session;

	/** The SecPKI API request the session serves; null until one was read. */
	@Nullable
	protected SecPKIRequest request;

	/**
	 * @param socket the client socket
	 * @param connection the session's database connection, or null to open one when needed
	 */
	protected DbSessionConfig(@NotNull Socket socket, @Nullable Connection connection) {
		this.socket = socket;
		this.connection = connection;
	}

	/**
	 * Applies the read timeout of the server's settings to the socket.
	 */
	protected void configureSocket(@NotNull Socket s) throws SocketException {
		ServerSettings settings = ServerContext.getInstance().getSettings();
		s.setSoTimeout(this instanceof WebServerConnection ? ((WebServerConnection) this).getServer().readTimeout(settings) : settings.getTimeout());
	}

	/** @return the session of the current thread, or null if the thread serves no client */
	@Nullable
	public static DbSessionConfig getDefault() {
		Thread t = Thread.currentThread();
		return t instanceof DbSessionConfig ? (DbSessionConfig) t : null;
	}

	public InetAddress getRemoteAddress() {
		return socket.getInetAddress();
	}

	protected InputStream getInputStream() throws IOException {
		return socket.getInputStream();
	}

	protected OutputStream getOutputStream() throws IOException {
		return socket.getOutputStream();
	}

	public boolean isInputShutdown() {
		return socket.isInputShutdown();
	}

	public boolean isSocketClosed() {
		return socket.isClosed() || socket.isOutputShutdown();
	}

	/** @return the time the connection was accepted, in milliseconds since the epoch */
	public long getCreatedTime() {
		return createdTime;
	}

	@Nullable
	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(@Nullable Long orgId) {
		this.orgId = orgId;
	}

	public void setSession(@Nullable BaseSession session) {
		this.session = session;
	}

	/** @return the session of the request being served, null when the request has none */
	@Nullable
	public BaseSession getSession() {
		return session;
	}

	@NotNull
	@Override
	public String getServerName() {
		return getName();
	}

	/** @return the session's org ID (the request's org key), 0 when none is set */
	@NotNull
	@Override
	public Long getPort() {
		return orgId == null ? Long.valueOf(0L) : orgId;
	}

	/** @return the id of the session's user, null without a logged-in user */
	@Override
	public Long getLifetime() {
		return session == null || session.getUserId() == null ? null : session.getUserId().getId();
	}

	/** @return the SecSign ID (user name) of the session's user, null without a session */
	@Nullable
	@Override
	public String getSecSignId() {
		return session == null ? null : session.getUserName();
	}

	@Override
	public String getHostName() {
		return session != null && session.getUserName() != null ? session.getUserName() : socket.getInetAddress().getHostName();
	}

	@Override
	public int getType() {
		return 0;
	}

	@Override
	public InetAddress getAddress() {
		return socket.getInetAddress();
	}

	@Nullable
	public SecPKIRequest getRequest() {
		return request;
	}

	@NotNull
	public Long getLayoutId() {
		return DEFAULT_LAYOUT_ID;
	}

	/**
	 * @return the file of the given name in the server's data folder
	 */
	public File getFile(@NotNull String fileName) {
		return new File(ServerContext.getInstance().getSettings().getDataFolder(), fileName);
	}

	/**
	 * @return the session's database connection, opened from the main database when first needed
	 */
	@NotNull
	public Connection getConnection() throws SQLException {
		if (connection == null || connection.isClosed()) {
			connection = RequestContext.getCurrent().openConnection();
		}
		return connection;
	}

	/** @return the client's address and port, naming the connection in logs and thread names */
	@NotNull
	public String getConnectionLabel() {
		return socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
	}

	/**
	 * Writes a SecPKI API response to the client.
	 */
	public void writeResponse(@NotNull SecPKIResponse response) throws ServiceException {
		try {
			serializeResponse(response, false, getOutputStream());
		} catch (IOException e) {
			throw new ServiceException("Could not send the SecPKI API response: " + e.getMessage(), e);
		}
	}

	/** Writes an error response (status code -1) with the message; a failure to write is logged. */
	public void sendError(@NotNull String errMsg) {
		try {
			writeResponse(new SecPKIResponse(-1, errMsg));
		} catch (ServiceException e) {
			Logger.error(e, "Could not send the error response: " + errMsg);
		}
	}

	/** Closes the client socket; a failure is logged. */
	public void close() {
		try {
			socket.close();
		} catch (IOException e) {
			Logger.error(e, "Could not close the session socket " + getConnectionLabel());
		}
	}

	/**
	 * Writes the response in Java serialization.
	 *
	 * @param compress whether the bytes are GZIP-compressed
	 */
	protected void serializeResponse(@NotNull SecPKIResponse response, boolean compress, @NotNull OutputStream out) throws IOException {
		GZIPOutputStream zip = compress ? new GZIPOutputStream(out) : null;
		ObjectOutputStream oos = new ObjectOutputStream(zip != null ? zip : out);
		oos.writeObject(response);
		oos.flush();
		if (zip != null) {
			zip.finish();
		}
	}

	/**
	 * Logs an error of the session thread: its subject, then the details.
	 *
	 * @param alert whether the error needs the administrator's attention
	 */
	public static void logError(@NotNull String subject, @NotNull String details, boolean alert) {
		String msg = subject + " in " + Thread.currentThread().getName() + ": " + details;
		if (alert) {
			Logger.alert(msg);
		} else {
			Logger.error(msg);
		}
	}
}
