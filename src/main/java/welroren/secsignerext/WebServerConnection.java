/*
 * Serves one accepted socket on its own thread. run loops: it reads a request into an
 * HttpExchange, checks it with RequestFilter and starts a WebRequestThread for each accepted
 * request. The loop ends after a non-persistent request, a rejection, a close, or a failed read.
 * recordRequest and releaseRequest maintain the deque of in-flight exchanges and the start/end
 * timestamps, which WebServer reads to log connections and to sweep idle ones. The finally block
 * of run always ends in close.
 */
package welroren.secsignerext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedList;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * A single connection of the {@link WebServer}. Reads the HTTP requests of
 * the connection and hands each of them to its own request thread.
 */
public class WebServerConnection extends DbSessionConfig implements HttpConnection {

	/**
	 * A static counter shared by all servers; access is synchronized on the class. It supplies the "Conn-N"
	 * ids.
	 */
	protected static long connectionCounter = 0;
	/**
	 * Set only by close(); run reads it to tell its own close apart from other socket errors.
	 */
	private boolean closed;

	@NotNull
	private final WebServer server;

	protected String connectionId;

	private long requestCount;
	private String path;
	/**
	 * These are volatile because the server's monitor thread reads them without taking this lock.
	 */
	private volatile long lastRequestStart;
	/**
	 * This is 0 before the first request and -1 while a request is in flight. The monitor treats
	 * -1 as busy and does not expire the connection, since only positive end times count toward
	 * the 60000 ms idle limit.
	 */
	private volatile long lastRequestEnd;

	/**
	 * Holds exchanges between recordRequest and releaseRequest, guarded by this object's lock.
	 */
	@NotNull
	private final Deque<HttpExchange> requests = new LinkedList<>();

	public WebServerConnection(@NotNull WebServer server, @NotNull Socket socket) {
		super(socket, null);
		this.server = Objects.requireNonNull(server,
				"Cannot create webserver connection. Webserver instance is null.");
		// Locks the class because the counter is static and shared by connections of every server.
		synchronized (WebServerConnection.class) {
			this.connectionId = "Conn-" + (connectionCounter++);
			setName(server.getName() + ">" + getConnectionId());
			// When the counter reaches Long.MAX_VALUE - 1, it is reset, so the next id is "Conn-0"
			// again.
			if (connectionCounter + 1 == Long.MAX_VALUE) {
				Logger.info("Reset counter of processed requests due to long domain range exceeding.");
				connectionCounter = 0;
			}
		}
	}

	@Override
	public void run() {
		InputStream inputStream = null;
		try {
			Socket socket = this.socket;
			InetAddress remoteAddress = getRemoteAddress();
			inputStream = getInputStream();
			ServerContext.getInstance();
			this.requestCount = 0;
			while (true) {
				Logger.trace("Expecting " + this.requestCount + ". HTTP request from '" + remoteAddress + "' from port " + socket.getPort());
				configureSocket(this.socket);
				HttpExchange exchange = newRequest();
				// This is checked before recording, so a closed connection returns without
				// registering the exchange.
				if (isClosed() || isInputShutdown()) {
					exchange.finish();
					return;
				}
				try {
					// Recording before the read sets lastRequestEnd to -1, so a slow header read
					// is not expired by the monitor.
					recordRequest(exchange);
					exchange.readRequest(inputStream);
				} catch (ServiceException e) {
					// Any other ServiceException is rethrown with a message starting "HTTP request
					// header for request", which logSendError logs as a warning.
					if(e.getErrorCode() == 423) { // 423: Locked
						exchange.finish();
						releaseRequest(exchange);
						return;
					}
					throw new ServiceException(
							"HTTP request header for request " + this.requestCount //
									+ " in connection " + this + " could not be read.",
							e);
				} catch (SocketException se) {
					// Only "Socket closed" after this connection's own close() returns here.
					// Otherwise execution continues to the checks below.
					if ("Socket closed".equals(se.getMessage()) && closed) {
						exchange.finish();
						releaseRequest(exchange);
						return;
					}
				}
				if (exchange.getRequest() == null || exchange.getTarget() == null) {
					exchange.finish();
					releaseRequest(exchange);
					return;
				}
				this.path = exchange.getTarget().getPath();
				boolean persistantConnection = exchange.isPersistent();
				if (isClosed() || isSocketClosed()) {
					exchange.finish();
					releaseRequest(exchange);
					Logger.warn("The webserver socket has been closed or the output has been shutdown before the request could be processed.");
					return;
				}
				// A rejected request gets the denied response on this thread and ends the
				// connection.
				if (!RequestFilter.accepts(exchange.getTarget(), exchange.getRequest(), exchange.getLayoutId())) {
					exchange.respond(exchange.getRequest().getDeniedResponse());
					exchange.finish();
					releaseRequest(exchange);
					return;
				}
				// The exchange is released here. WebRequestThread receives the same two callbacks
				// for its own bookkeeping.
				releaseRequest(exchange);
				Thread t = new WebRequestThread(exchange, remoteAddress, this::recordRequest, this::releaseRequest);
				t.setName(getName() + ">Req-" + this.requestCount);
				t.setDaemon(true);
				t.start();
				// Joining first means the finally block closes the socket only after the request
				// thread ends or 60000 ms pass.
				if (!persistantConnection) {
					t.join(60000);
					Logger.trace("Close connection as no persistent connection is requested.");
					return;
				}
				// A persistent connection loops straight back to read the next request without
				// waiting for the running thread.
				this.requestCount++;
			}
		} catch (Exception ex) {
			logSendError(ex);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					Logger.error(e, "Error when closing socket stream.");
				}
			}
			close();
		}
	}

	private final synchronized void recordRequest(HttpExchange exchange) {
		lastRequestStart = System.currentTimeMillis();
		lastRequestEnd = -1;
		requests.add(exchange);
	}

	private final synchronized void releaseRequest(HttpExchange exchange) {
		// Removes the entry of the exchange passed in.
		requests.remove(exchange);
		lastRequestEnd = System.currentTimeMillis();
	}

	protected HttpExchange newRequest() {
		return new HttpExchange(this);
	}

	@Override
	@NotNull
	public synchronized Long getLayoutId() {
		// The newest in-flight exchange's layout wins; with none, the inherited value is used.
		if (!requests.isEmpty()) {
			return requests.peekLast().getLayoutId();
		}
		return super.getLayoutId();
	}

	/**
	 * Repeated calls return early, so run's finally and the monitor's sweep can both call it.
	 */
	public final synchronized void close() {
		if (closed) {
			return;
		}
		closed = true;
		if (!isSocketClosed()) {
			try {
				socket.close();
				Logger.trace("Closed the HTTP server connection socket of connection " + getConnectionId() + ".");
			} catch (Exception ce) {
				Logger.warn("Could not close the HTTP server connection socket: "
						+ ce.getMessage());
				Logger.error(ce);
			}
		}
	}

	final void writeBytes(byte[] bytes) throws IOException {
		writeBytesAndFlush(bytes, true);
	}

	final void writeBytesAndFlush(byte[] bytes, boolean flush) throws IOException {
		OutputStream stream = getOutputStream();
		if (bytes != null) {
			stream.write(bytes);
		}
		if (flush) {
			stream.flush();
		}
	}

	public boolean isClosed() {
		return closed;
	}

	protected WebServer getServer() {
		return server;
	}

	@NotNull
	public Collection<? extends HttpExchange> getRequests() {
		// Returns the live deque that WebServer streams over when building request lists and logs.
		return requests;
	}

	public String getConnectionId() {
		return connectionId;
	}

	public long getRequestCount() {
		return requestCount;
	}

	public String getPath() {
		return path;
	}

	public long getLastRequestStart() {
		return lastRequestStart;
	}

	public long getLastRequestEnd() {
		return lastRequestEnd;
	}

	@Override
	protected OutputStream getOutputStream() throws IOException {
		return super.getOutputStream();
	}

	/**
	 * Messages starting with known disconnect texts, such as "Connection reset by peer", are
	 * logged as warnings together with the cause's message. Null or other messages are logged as
	 * errors with the exception.
	 */
	static void logSendError(@NotNull Exception ex) {
		String message = ex.getMessage();
		if (message == null || !(
				message.startsWith("Broken pipe") //
						|| message.startsWith("Socket closed") //
						|| message.startsWith("Connection reset") //
						|| message.startsWith("output already shut down") //
						|| message.startsWith("Client closed the TCP connection") //
						|| message.startsWith("The client has closed the socket") //
						|| message.startsWith("Software caused connection abort") //
						|| message.startsWith("HTTP request header for request") //
						|| message.startsWith("TLS input stream read failed") //
						|| message.contains("TLS record layer version") //
		)) {
			Logger.error(ex, "Web server send content failed: " + ex.getMessage());
		} else {
			if(ex.getCause() != null) {
				Logger.warn("Web server send content failed: "
						+ ex.getMessage()
						+ ", cause: " + ex.getCause().getMessage());
			} else {
				Logger.warn("Web server send content failed: " + ex.getMessage());
			}
		}
	}

	@Override
	public File getFile(@NotNull String fileName) {
		return super.getFile(fileName);
	}
}
