package welroren.secsignerext;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * This class provides the infrastructure for an HTTP server. It is based
 * on a thread listening to an assigned port for HTTP requests. Upon
 * arrival of a request, the server handles it with a
 * {@link WebServerConnection} object within its own thread. As soon as the
 * connection is started, the server returns immediately back to the
 * listening process.
 */
public class WebServer extends Thread {

	/**
	 * Stays null when no bind address is configured, and the startup log then reports binding to
	 * all interfaces.
	 */
	private ServerSocket serverSocket;
	private String bindAddress;
	private int port;
	protected HashSet<WebServerConnection> connections;
	private ConnectionMonitor connectionMonitor;
	/**
	 * A value of zero or less switches the connection limit off; see enforceConnectionLimit.
	 */
	protected int maxConnections;
	protected int connectionMonitorWait;
	private Date lastConnectionLog;
	private int cleanupThreshold;

	/**
	 * Initialize the server as daemon and low-priority thread.
	 *
	 * @throws ServiceException
	 *             If the server socket could not be bound.
	 */
	public WebServer(boolean secure) throws ServiceException {
		this(secure, true);
	}

	protected WebServer(boolean secure, boolean daemon) throws ServiceException {
		setDaemon(daemon);
		setPriority(Thread.MIN_PRIORITY);
		setName("HTTPd-" + ThreadNames.idOf(this) + ">" + ThreadNames.currentName());

		ServerSettings serverSettings = loadSettings();
		connections = new HashSet<>();
		maxConnections = readMaxConnections(serverSettings);
		cleanupThreshold = serverSettings.getConnectionLogThreshold();
		connectionMonitorWait = 5000;
		Logger.info(getServerType() + ": maximalAllowedConnections="
				+ maxConnections);
		Logger.info(getServerType() + ": connectionMonitorWait="
				+ connectionMonitorWait);
		port = readPort(serverSettings);
		Logger.info(getServerType() + ": port=" + port);
		bindSocket(port, secure);
	}

	/**
	 * Routes the usual Thread.start() call through startServer so the connection monitor runs
	 * before the listening thread begins accepting.
	 */
	@Override
	public synchronized void start() {
		startServer();
	}

	/**
	 * Start the connection monitor and the listening thread, then log the
	 * address the server is reachable at.
	 */
	public synchronized void startServer() {

		Logger.info(getName() + ": Starting the " + getServerType() + " connection monitor.");
		connectionMonitor = new ConnectionMonitor();
		connectionMonitor.setName("ConnectionMonitor-" + ThreadNames.idOf(connectionMonitor) + ">" + ThreadNames.currentName());
		connectionMonitor.setDaemon(true);
		connectionMonitor.start();

		/* Start Thread */
		super.start();
		/* Provide information to the administrator */
		try {
			String serverAddress = InetAddress.getLocalHost().getHostAddress();
			Logger.info(
					"\n===============================================================================\n" //
							+ "\n    " + getServerType() + " started successfully at " //
							+ (isSecure() ? "https" : "http") + "://"
							+ serverAddress + ":" + port //
							+ "\n    bound to "
							+ (bindAddress == null ? "ALL" : bindAddress) //
							+ " server interfaces" + " on port " + port + "\n" //
							+ "\n===============================================================================\n");
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	/**
	 * Decides the scheme shown in the startup log and the flag passed to acceptSocket.
	 */
	protected boolean isSecure() {
		return false;
	}

	/**
	 * Accept and process incoming HTTP requests. For every incoming connection,
	 * a {@link WebServerConnection} object is created in its own thread.
	 */
	@Override
	public final void run() {
		Logger.info("The web server is listening.");
		/* In case of an error, assure that the socket is closed */
		Socket socket;
		/* Listen and wait for incoming HTTP request. */
		while (true) {
			socket = null;
			try {
				socket = acceptSocket(isSecure());

				InetAddress remoteAddress = socket.getInetAddress();
				Logger.debug("Incoming HTTP request from host address '" + remoteAddress.getHostAddress()
						+ "' from port " + socket.getPort() + ".");
				AddressBlocker.verify(remoteAddress);
				// The limit is checked before the new connection is added. A rejection throws a
				// SocketException, which the general handler below turns into a closed socket.
				synchronized (connections) {
					enforceConnectionLimit();
					WebServerConnection currentConnection = createConnection(socket);
					connections.add(currentConnection);
					currentConnection.start();
				}
			} catch (BlockedAddressException e) {
				/* Log error cause and go on with listening */
				Logger.error(e, "The web server could not accept a connection because the IP is blocked");
				try {
					// The socket is non-null here because AddressBlocker.verify runs only after
					// acceptSocket has returned.
					socket.close();
				} catch (IOException ce) {
					/* Log error cause and go on with listening */
					Logger.warn("The web server could not close the socket which has caused an exception in accept(): "
							+ ce.getMessage());
					Logger.error(ce);
				}
			} catch (Exception exception) {
				/* Log error cause and go on with listening */
				Logger.error(exception, "The web server could not accept a connection");
				/* Close the socket */
				if (null != socket) {
					try {
						socket.close();
					} catch (IOException ce) {
						/* Log error cause and go on with listening */
						Logger.warn("The web server could not close the socket which has caused an exception in accept(): "
								+ ce.getMessage());
						Logger.error(ce);
					}
				}
				// A failed accept, such as a busy rejection, also sweeps at once so slots free up
				// without waiting for the monitor's next pass.
				connectionMonitor.sweepConnections();

				/* Force a thread sleep */
				try {
					Thread.sleep(10L); // Sleep for thread change
				} catch (InterruptedException ie) {
					/* Log error cause and go on with listening */
					Logger.warn("Interrupted while waiting before the next web server socket accept: " + ie.getMessage());
				}
			}
		}
	}

	protected void bindSocket(int port, boolean secure) throws ServiceException {
		/* Bind local port */
		try {
			bindAddress = readBindAddress(loadSettings());
			if (bindAddress == null) {
				serverSocket = new ServerSocket(port);
			} else {
				// A backlog of 0 makes ServerSocket use its default queue length.
				serverSocket = new ServerSocket(port, /* backlog = */0,
						InetAddress.getByName(bindAddress));
			}
			ServerSocketRegistry.register(serverSocket, getServerType());
		} catch (Exception e) {
			throw new ServiceException("Could not start the web server : " + e.getMessage(), e);
		}

	}

	protected Socket acceptSocket(boolean ssl) throws IOException {
		return serverSocket.accept();
	}

	protected WebServerConnection createConnection(@NotNull Socket newSocket) {
		Logger.trace(() -> "Create new webServer connection object (current active connections: " + activeConnectionCount() + ")");
		return new WebServerConnection(this, newSocket);
	}

	protected int activeConnectionCount() {
		return connections.size();
	}

	public List<HttpExchange> getRequests() {
		return connections.stream()
				.flatMap(conn -> conn.getRequests().stream())
				.collect(Collectors.toList());
	}

	/**
	 * Rejects only when the count is already above the maximum. With maxConnections 100 and 100
	 * active, the new connection is accepted and makes 101; the next one is refused.
	 */
	protected void enforceConnectionLimit() throws SocketException {
		int activeConnectionCount = activeConnectionCount();
		if (activeConnectionCount > cleanupThreshold) {
			logConnections();
		}
		if ((maxConnections > 0) && (activeConnectionCount > maxConnections)) {
			logConnections();
			throw new SocketException("Webserver is busy. Number of current open connections ("
					+ activeConnectionCount //
					+ ") exceeds the allowed maximum of " + maxConnections //
					+ " connections. Will terminate the new connection.");
		}
	}

	protected void logConnections() {
		// Throttles the dump so a burst of busy rejections logs the connection list at most once
		// per 15-minute window.
		if (lastConnectionLog != null && lastConnectionLog.after(DateUtils.addMinutes(-15))) {
			return;
		}
		lastConnectionLog = new Date();
		// Works on a copy so the sort and the log loop do not iterate the live set.
		List<WebServerConnection> ordered = new LinkedList<>(connections);
		// Oldest connections come first.
		ordered.sort(Comparator.comparingLong(DbSessionConfig::getCreatedTime));
		Logger.info("Currently open WebServer connections (Size:" + ordered.size()
				+ " Limit:" + maxConnections + "):");
		SimpleDateFormat sdf1 = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		SimpleDateFormat sd2 = new SimpleDateFormat("HH:mm:ss.SSS");

		for (WebServerConnection conn : ordered) {
			StringBuilder sb = new StringBuilder("Connection:");
			sb.append(conn.getConnectionId());
			sb.append(" Created:");
			sb.append(sdf1.format(new Date(conn.getCreatedTime())));
			sb.append(" SocketClosed:");
			sb.append(conn.isSocketClosed());
			sb.append(" ReqNumber:");
			sb.append(String.format("%4d", conn.getRequestCount()));
			if (conn.getLastRequestStart() > 0) {
				sb.append(" ReqInQueue:");
				sb.append(sd2.format(new Date(conn.getLastRequestStart())));
			}
			if (conn.getLastRequestEnd() > 0) {
				sb.append(" ReqOutQueue:");
				sb.append(sd2.format(new Date(conn.getLastRequestEnd())));
			}
			sb.append(" Req:[");
			sb.append(conn.getRequests().stream()
					.map(req -> req.describe(sdf1))
					.collect(Collectors.joining(",")));
			sb.append("]");
			sb.append(" Client:");
			sb.append(conn.getRemoteAddress());
			sb.append(" Path:");
			sb.append(conn.getPath());
			Logger.info(sb.toString());
		}
	}

	/**
	 * Periodically closes and removes finished and expired connections.
	 */
	class ConnectionMonitor extends Thread {
		@Override
		public void run() {
			boolean runAlive = true;
			while (runAlive) {
				try {
					// Sweeps every connectionMonitorWait milliseconds (5000); an interrupt ends
					// the loop without a final sweep.
					Thread.sleep(connectionMonitorWait);
					runAlive = true;
				} catch (InterruptedException e) {
					runAlive = false;
					Logger.trace("Webserver connection monitor thread has been interrupted.");
				}
				if (runAlive) {
					sweepConnections();
				}
			}
		}

		/**
		 * A connection whose last request was released expires 60 s later, and one that never
		 * received a request expires 10 s after creation. A request in progress has its end set to
		 * -1 and never expires.
		 */
		private final boolean isExpired(WebServerConnection conn) {
			if (conn.getLastRequestEnd() > 0) {
				return (System.currentTimeMillis()
						- conn.getLastRequestEnd() > 60000);
			}
			if (conn.getLastRequestStart() <1 && conn.getLastRequestEnd() <1 ) {
				// No request handled at all.
				return System.currentTimeMillis() - conn.getCreatedTime() > 10000;
			}
			return false;
		}

		private final boolean isFinished(WebServerConnection conn) {
			return conn.isClosed() || conn.isSocketClosed();
		}

		/**
		 * Shared by the monitor thread and the accept loop, so the set is locked while iterating.
		 * A ConcurrentModificationException ends only this pass; the next pass retries.
		 */
		protected void sweepConnections() {
			try {
				synchronized (connections) {
					Iterator<WebServerConnection> iter = connections.iterator();
					while (iter.hasNext()) {
						WebServerConnection conn = iter.next();
						if (conn == null) {
							continue;
						}
						boolean close = false;
						if (isFinished(conn)) {
							Logger.debug("Remove closed connection " + conn.getConnectionId());
							close = true;
						} else if (isExpired(conn)) {
							Logger.debug("Close and remove expired connection " + conn.getConnectionId());
							close = true;
						}
						if (close) {
							// The connection is closed before it leaves the set, so it is never
							// dropped while its socket is still open.
							conn.close();
							iter.remove();
						}
					}
				}
			} catch (ConcurrentModificationException e) {
				Logger.trace("Webserver connection monitor run interrupted by a concurrent modification of the connection set: " + e.getMessage());
			} catch (Exception e) {
				Logger.error(e, "Webserver connection monitor exception");
			}
		}
	}

	protected static ServerSettings loadSettings() {
		return ServerContext.getInstance().getSettings();
	}

	protected int readMaxConnections(ServerSettings settings) {
		return settings.getMaxConnections();
	}

	protected int readPort(ServerSettings settings) {
		return settings.getPort();
	}

	protected String readBindAddress(ServerSettings settings) {
		return settings.getBindAddress();
	}

	protected int readTimeout(ServerSettings settings) {
		return settings.getTimeout();
	}

	/** The active session with the ID in the organization; a plain web server keeps none. */
	public BaseSession getSession(String sessionId, @NotNull Long orgId) {
		return null;
	}

	/** Creates a session of the type for the user; a plain web server keeps none. */
	public BaseSession createSession(String userName, InetAddress address, HttpRequest3 request, int type, Long orgId) throws WorkflowException {
		throw new WorkflowException("The " + getServerType() + " keeps no sessions.", 500);
	}

	public String getServerType() {
		return "WebServer";
	}

	/**
	 * Load a requested file, first from the custom layout, then from the
	 * server priority root and finally from the server JAR.
	 *
	 * @param fileName
	 *            Name of the requested file.
	 * @param layoutId
	 *            Id of the custom layout, may be {@code null}.
	 * @param throwException
	 *            Whether to throw if the file does not exist in the server
	 *            JAR.
	 * @return The loaded file or {@code null}.
	 * @exception IOException
	 *                If the file cannot be read, or cannot be found and
	 *                {@code throwException} is set.
	 */
	public static UploadedFile loadResource(@NotNull String fileName, Long layoutId, boolean throwException)
			throws IOException {
		return resolveResource(fileName, layoutId, throwException, true);
	}

	/**
	 * Lookup order is custom layout, then priority root on disk, then the server JAR. The first
	 * non-null result wins. Only the JAR lookup adds the "www/secsignid/" prefix when
	 * secsignidResource is set.
	 */
	private static UploadedFile resolveResource(@NotNull String fileName, Long layoutId, boolean throwException, boolean secsignidResource) throws IOException {
		Objects.requireNonNull(fileName, "Requested HTTP file name is null");
		String normalizedFileName = StringUtils.collapseRepeated(fileName, "/");

		UploadedFile result = loadFromCustomLayout(normalizedFileName, layoutId);
		if(result != null) {
			return result;
		}

		result = loadFromDisk(normalizedFileName);
		if(result != null) {
			return result;
		}

		// Load from Server JAR
		String loadFileName = secsignidResource ? "www/secsignid/"
				+ normalizedFileName : normalizedFileName;
		Logger.trace("Load file '" + loadFileName + "' from 'Server JAR'.");
		result = ServerContext.getInstance().getResourceLoader().loadFile(loadFileName);
		if ((result == null) && throwException) {
			throw new IOException("Requested file '" + normalizedFileName + "' does not exist in the server's JAR.");
		}
		return result;
	}

	/**
	 * Unlike loadResource, this always asks the layout for the file and needs a non-null layoutId.
	 */
	public static boolean resourceExists(@NotNull String fileName, @NotNull Long layoutId) {
		Objects.requireNonNull(fileName, "Requested HTTP file name is null");
		String normalizedFileName = StringUtils.collapseRepeated(fileName, "/");
		if (LocalizerFactory.forLayout(layoutId).containsFile(normalizedFileName)) {
			return true;
		}
		// isCustomRootEnabled is checked first because isFileUnderRoot does not check it itself.
		if (isCustomRootEnabled() && isFileUnderRoot(normalizedFileName)) {
			return true;
		}
		String loadFileName = "www/secsignid/" + normalizedFileName;
		Logger.trace("Check if file '" + loadFileName + "' exists in 'Server JAR'.");
		return ServerContext.getInstance().getResourceLoader().exists(loadFileName);
	}

	private static UploadedFile loadFromCustomLayout(String normalizedFileName, Long layoutId) {
		UploadedFile result;
		if(layoutId != null) {
			TemplateMetaParser localizer = LocalizerFactory.forLayout(layoutId);
			// An empty layout falls through to disk. A non-empty layout that lacks the file
			// returns null, and the caller then tries the next source.
			if (!localizer.isEmpty()) {
				Logger.trace("Load file '" + normalizedFileName + "' from 'Custom Layout ZIP'.");
				result = localizer.loadFile(normalizedFileName);
				return result;
			}
		}
		return null;
	}

	protected static UploadedFile loadFromDisk(String normalizedFileName) throws IOException {
		Path normalizedPath = findExistingPath(normalizedFileName);
		if (normalizedPath != null) {
			File dataFile = normalizedPath.toFile();
			// Directories under the root are not served. The file's modification time is passed
			// along with its bytes.
			if (dataFile.exists() && dataFile.isFile()) {
				return new UploadedFile(FileUtils.readBytes(dataFile), Long.valueOf(dataFile.lastModified()), null,
						normalizedFileName, null);
			}
		}
		return null;
	}

	protected static boolean isCustomRootEnabled() {
		ServerSettings settings = ServerContext.getInstance().getSettings();
		return settings.isPriorityRootEnabled() && settings.getPriorityRootPath() != null;
	}

	private static ResolvedPath resolveRootFile(String fileName) {
		String rootPath = ServerContext.getInstance().getSettings().getPriorityRootPath();
		// No separator is inserted, so fileName must begin with one, as in "/srv/www" + "/a.css"
		// giving "/srv/www/a.css".
		return ResolvedPath.create(new File(rootPath + fileName), Paths.get(new File(rootPath).getAbsoluteFile().toURI()).normalize());
	}

	protected static boolean isFileUnderRoot(String normalizedFileName) {
		ResolvedPath resolvePath = resolveRootFile(normalizedFileName);
		if (!(resolvePath.getNormalizedPath().startsWith(resolvePath.getRootPath()))) {
			return false;
		}
		return resolvePath.getFile().exists();
	}

	protected static Path findExistingPath(String normalizedFileName) {
		if (!isCustomRootEnabled()) {
			return null;
		}
		ResolvedPath resolvePath = resolveRootFile(normalizedFileName);
		// Rejects names whose ".." segments lead out of the root. Path.startsWith compares whole
		// name elements, so "/srv/www2/x" is not under "/srv/www".
		if (!(resolvePath.getNormalizedPath().startsWith(resolvePath.getRootPath()))) {
			Logger.error("Requested file '" + resolvePath.getNormalizedPath() + "' is not a child of server root path '" + resolvePath.getRootPath() + "'.");
			return null;
		}
		if (resolvePath.getFile().exists()) {
			return resolvePath.getNormalizedPath();
		}
		Logger.warn("Requested file '" + normalizedFileName + "' does not exist in server priority root: '" + resolvePath.getNormalizedPath() + "'.");
		return null;
	}

}
