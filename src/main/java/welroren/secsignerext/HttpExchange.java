package welroren.secsignerext;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One HTTP request of a {@link WebServerConnection} and its response. The connection reads the
 * request with {@link #readRequest}; {@link HttpExchangeFactory#create} then picks the handler,
 * a subclass that overrides {@link #buildResponseBody()}. This class itself serves the static
 * files under {@code www/secsignid/}.
 */
public class HttpExchange {

	private static final Map<String, String> CONTENT_TYPES = Map.of("html", "text/html; charset=UTF-8",
			"css", "text/css", "js", "text/javascript", "json", "application/json", "png", "image/png",
			"svg", "image/svg+xml", "ico", "image/x-icon", "txt", "text/plain; charset=UTF-8", "pdf", "application/pdf");

	@NotNull
	protected final WebServerConnection connection;
	@Nullable
	protected HttpRequest3 request;
	@Nullable
	protected EntityKind target;
	@Nullable
	protected Long layoutId;

	// Progress of a long-running request, shown in the task list; the handler updates it.
	/** Items processed so far. */
	protected volatile long processedCount;
	/** Items to process; 0 while unknown. */
	protected volatile long totalCount;
	/** What is being done now. */
	protected volatile String progressMessage;
	/** Set when an administrator cancels the task; the handler stops at its next check. */
	protected volatile boolean canceled;

	private final long startTime = System.currentTimeMillis();
	private boolean finished;
	private boolean closeAfterResponse;
	private int status = 200;
	@NotNull
	private String contentType = CONTENT_TYPES.get("html");
	@NotNull
	private final Map<String, String> responseHeaders = new LinkedHashMap<>();
	@NotNull
	private byte[] responseBody = new byte[0];

	public HttpExchange(@NotNull WebServerConnection connection) {
		this.connection = connection;
	}

	/**
	 * A handler of a request that has already been read.
	 */
	public HttpExchange(@NotNull WebServerConnection connection, @NotNull HttpRequest3 request, @NotNull EntityKind target, @Nullable Long layoutId) {
		this.connection = connection;
		this.request = request;
		this.target = target;
		this.layoutId = layoutId;
	}

	/**
	 * Reads the request head and body. At the end of the stream (the client closed the connection)
	 * no request is set.
	 */
	public void readRequest(@NotNull InputStream in) throws ServiceException, IOException {
		HttpRequest3 r;
		try {
			r = new HttpRequest3(in);
		} catch (IOException e) {
			Logger.trace("No further HTTP request on " + connection.getConnectionId() + ": " + e.getMessage());
			return;
		}
		r.readBody(in);
		request = r;
		target = new EntityKind(r.getPath(), r.getParameters());
	}

	@Nullable
	public HttpRequest3 getRequest() {
		return request;
	}

	@Nullable
	public EntityKind getTarget() {
		return target;
	}

	@NotNull
	public WebServerConnection getConnection() {
		return connection;
	}

	public Long getLayoutId() {
		return layoutId != null ? layoutId : DbSessionConfig.DEFAULT_LAYOUT_ID;
	}

	/** @return whether the client keeps the connection open for further requests */
	public boolean isPersistent() {
		return request != null && request.isKeepAlive() && !closeAfterResponse;
	}

	/**
	 * Writes a complete response (status line, headers and body) as given.
	 */
	public void respond(@NotNull byte[] rawResponse) {
		try {
			connection.writeBytes(rawResponse);
		} catch (IOException e) {
			WebServerConnection.logSendError(e);
		}
	}

	/** Ends the exchange. */
	public void finish() {
		finished = true;
	}

	public boolean isFinished() {
		return finished;
	}

	/** @return the handler answering the request: this exchange */
	@NotNull
	public HttpExchange getResponse() {
		return this;
	}

	@NotNull
	public String getTaskName() {
		return getClass().getSimpleName();
	}

	/** @return method and path of the request */
	@NotNull
	public String getDescription() {
		return request == null ? getTaskName() : request.getMethodName() + " " + request.getPath();
	}

	/** @return the share of items processed, 0 to 1 */
	public float getProgress() {
		return totalCount <= 0 ? 0f : Math.min(1f, (float) processedCount / totalCount);
	}

	public long getCurNumProcessed() {
		return processedCount;
	}

	public long getMaxNumProcessed() {
		return totalCount;
	}

	public String getCurItemProcessed() {
		return progressMessage;
	}

	public void cancel() {
		canceled = true;
	}

	@NotNull
	public String describe(@NotNull SimpleDateFormat format) {
		return (request == null ? "-" : request.getMethodName() + " " + request.getPath()) + " since "
				+ format.format(new Date(startTime)) + (finished ? " (finished)" : "");
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}

	public void setContentType(@NotNull String contentType) {
		this.contentType = contentType;
	}

	public void setResponseHeader(@NotNull String name, @NotNull String value) {
		responseHeaders.put(name, value);
	}

	@Nullable
	public String getResponseHeader(@NotNull String name) {
		return responseHeaders.get(name);
	}

	public void setResponseBody(@NotNull byte[] body) {
		this.responseBody = body;
	}

	public void setResponseBody(@NotNull String body) {
		this.responseBody = body.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Answers with an error page.
	 *
	 * @param close whether the connection is closed after the response
	 */
	public void sendError(int status, @NotNull String message, boolean close) {
		this.status = status;
		this.closeAfterResponse |= close;
		contentType = CONTENT_TYPES.get("html");
		setResponseBody("<!DOCTYPE html><html><head><title>" + status + "</title></head><body><h1>" + status + " "
				+ StringUtils.escapeHtml(reason(status)) + "</h1><p>" + StringUtils.escapeHtml(message) + "</p></body></html>");
	}

	/** The request as it came over the wire: request line, header lines and body. */
	@NotNull
	protected byte[] rawRequest() {
		StringBuilder head = new StringBuilder(request.getMethodName()).append(' ').append(request.getRequestUrl()).append(" HTTP/1.1\r\n");
		request.getHeaderLines().forEach(l -> head.append(l).append("\r\n"));
		byte[] h = head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1);
		byte[] body = request.getBody() == null ? new byte[0] : request.getBody();
		if (request.isChunked()) {
			// the body read from its chunks goes on as one chunk, as the headers say
			body = (Integer.toHexString(body.length) + "\r\n" + new String(body, StandardCharsets.ISO_8859_1) + "\r\n0\r\n\r\n")
					.getBytes(StandardCharsets.ISO_8859_1);
		}
		byte[] raw = new byte[h.length + body.length];
		System.arraycopy(h, 0, raw, 0, h.length);
		System.arraycopy(body, 0, raw, h.length, body.length);
		return raw;
	}

	/** Binds the request to the current thread's request context. */
	public void importRequest() {
		RequestContext.newContext();
	}

	/** Parses the request body; form parameters have been read with the body. */
	public void parseRequestBody() {
	}

	/**
	 * Builds the response: the static file of the request path, or 404. A path ending in "/" is
	 * given the file {@code index.html}; the server's root leads on to the dashboard
	 * ({@link DefaultRedirect}), which sends a browser without a session to the login page.
	 */
	public void buildResponseBody() {
		String path = target == null ? "/" : target.getPath();
		if (path.equals("/")) {
			status = 303;
			setResponseHeader("Location", DefaultRedirect.getUrl());
			return;
		}
		if (path.endsWith("/")) {
			path += "index.html";
		}
		try {
			UploadedFile file = WebServer.loadResource(path, layoutId, false);
			if (file == null) {
				sendError(404, "The requested file " + path + " was not found.", false);
				return;
			}
			String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
			contentType = CONTENT_TYPES.getOrDefault(ext, "application/octet-stream");
			responseBody = file.getContent() == null ? new byte[0] : file.getContent();
		} catch (IOException e) {
			Logger.error(e, "Could not load " + path);
			sendError(500, "The requested file could not be read.", false);
		}
	}

	/**
	 * Writes status line, headers and body to the connection; closes the connection afterwards
	 * when the client or the handler asked for it.
	 */
	public void writeResponse() {
		StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append(' ').append(reason(status)).append("\r\n");
		head.append("Content-Type: ").append(contentType).append("\r\n");
		head.append("Content-Length: ").append(responseBody.length).append("\r\n");
		head.append("Connection: ").append(isPersistent() ? "keep-alive" : "close").append("\r\n");
		responseHeaders.forEach((k, v) -> head.append(k).append(": ").append(v).append("\r\n"));
		head.append("\r\n");
		try {
			connection.writeBytesAndFlush(head.toString().getBytes(StandardCharsets.ISO_8859_1), false);
			boolean headOnly = request != null && request.getRequestType() == 2;
			connection.writeBytes(headOnly ? null : responseBody);
		} catch (IOException e) {
			WebServerConnection.logSendError(e);
		}
		finish();
		if (closeAfterResponse) {
			connection.close();
		}
	}

	@NotNull
	private static String reason(int status) {
		switch (status) {
			case 200: return "OK";
			case 204: return "No Content";
			case 301: return "Moved Permanently";
			case 302: return "Found";
			case 303: return "See Other";
			case 304: return "Not Modified";
			case 400: return "Bad Request";
			case 401: return "Unauthorized";
			case 403: return "Forbidden";
			case 404: return "Not Found";
			case 405: return "Method Not Allowed";
			case 409: return "Conflict";
			case 503: return "Service Unavailable";
			default: return status >= 500 ? "Internal Server Error" : status >= 400 ? "Error" : "OK";
		}
	}
}
