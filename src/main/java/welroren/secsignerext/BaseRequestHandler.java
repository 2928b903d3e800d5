package welroren.secsignerext;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.user.bo.UserId;

/**
 * The handler of one request on the SecSign ID server: the request with its parsed URL
 * ({@link #requestUrl}), the organization and the session found by its cookie, the response
 * (status, JSON or HTML, redirect, cookies, errors) and the HTML patterns with {@code %token%}
 * placeholders that pages fill. Subclasses override {@link #processRequest()}; a plain instance
 * serves static files.
 */
public class BaseRequestHandler extends HttpExchange {

	/** The log, for handlers that log through a field. */
	protected static final Logger logger = Logger.getInstance();

	/** The exchange a handler built with the no-argument constructor takes its request from. */
	private static final ThreadLocal<HttpExchange> SOURCE = new ThreadLocal<>();

	/** The organization of requests that name none. */
	public static final long MAIN_ORG_ID = 1L;

	/** The parsed request URL. */
	@NotNull
	protected RestPathRequest requestUrl;
	@Nullable
	protected Long orgId;
	/** The session of the request, or null. */
	@Nullable
	protected BaseSession session;

	@NotNull
	private final Deque<String> errorMessages = new ArrayDeque<>();
	@NotNull
	private final Deque<String> messages = new ArrayDeque<>();
	@NotNull
	private final Map<String, String> placeholderValues = new HashMap<>();
	@Nullable
	private Map<String, Object> parameters;

	/** The exchange that reads requests on a connection of the SecSign ID server. */
	public BaseRequestHandler(@NotNull WebServerConnection connection) {
		super(connection);
		requestUrl = new RestPathRequest(new EntityKind("/", null));
	}

	public BaseRequestHandler(@NotNull WebServerConnection connection, @NotNull HttpRequest3 request, @NotNull EntityKind target, @Nullable Long orgId, @Nullable BaseSession session) {
		super(connection, request, target, null);
		this.requestUrl = new RestPathRequest(target);
		this.orgId = orgId;
		this.session = session;
	}

	/** A handler of the request read by the exchange given to {@link #create}. */
	protected BaseRequestHandler() {
		this(SOURCE.get().getConnection(), SOURCE.get().getRequest(), SOURCE.get().getTarget(), null, null);
	}

	/**
	 * Builds a handler with a no-argument constructor for the request the exchange has read, and
	 * finds the session of the request.
	 */
	@NotNull
	public static <T extends BaseRequestHandler> T create(@NotNull Supplier<T> constructor, @NotNull HttpExchange exchange) {
		SOURCE.set(exchange);
		try {
			T handler = constructor.get();
			handler.findSession();
			return handler;
		} finally {
			SOURCE.remove();
		}
	}

	/** The server whose sessions the handler uses. */
	@NotNull
	protected WebServer getServer() {
		return connection.getServer();
	}

	/**
	 * Finds the session of the request by its cookies: the first cookie that names an active
	 * session of the organization under that session's cookie name, of the sessions the handler
	 * accepts ({@link #acceptsSession}) if one is named, else of any.
	 */
	@Nullable
	public BaseSession findSession() {
		if (session == null && request != null) {
			String[] headers = request.getHeaderValues("Cookie");
			for (String header : headers == null ? new String[0] : headers) {
				for (String cookie : header.split(";")) {
					int eq = cookie.indexOf('=');
					if (eq <= 0) continue;
					BaseSession found = getServer().getSession(cookie.substring(eq + 1).trim(), getOrgId());
					if (found != null && found.isSessionCookie(cookie.substring(0, eq).trim()) && (session == null || acceptsSession(found))) {
						session = found;
						if (acceptsSession(found)) {
							return session;
						}
					}
				}
			}
		}
		return session;
	}

	/** Whether the handler serves requests of the session; by default of every session. */
	protected boolean acceptsSession(@NotNull BaseSession found) {
		return true;
	}

	/**
	 * The active session with the ID in the request's organization, or null.
	 *
	 * @param touch whether the call counts as an access of the session
	 */
	@Nullable
	public BaseSession findSession(@Nullable String sessionId, boolean touch) {
		BaseSession found = sessionId == null ? null : getServer().getSession(sessionId, getOrgId());
		if (found != null && touch) {
			found.touch();
		}
		return found;
	}

	/** The request path. */
	@NotNull
	public String getPath() {
		return requestUrl.getPath();
	}

	/**
	 * The kind of address of a REST request: the number of path segments after the resource name.
	 * 0 is the list ({@code /SignerPattern}), 1 one record by its id ({@code /SignerPattern/5}), 2 the
	 * resource below one record of another ({@code /SignerPattern/Template/3}), 3 one record there
	 * ({@code /ContactDirEntry/ContactDirectory/3/5}), 4 the resource below a record two levels down
	 * ({@code /SignerPattern/Portfolio/1/WorkflowStep/2}). The HTTP method is the request's
	 * {@link HttpRequest3#getRequestType()}.
	 */
	public int getRequestType() {
		return requestUrl.getPathSegmentCount();
	}

	@Override
	public void buildResponseBody() {
		processRequest();
	}

	/** Builds the response; by default the static file of the path. */
	protected void processRequest() {
		super.buildResponseBody();
	}

	@NotNull
	protected Connection openConnection(@NotNull RequestContext context) throws SQLException {
		Connection con = context.openConnection();
		// The services the request resolves get its context, connection and session injected, and the
		// request-scoped parts without a directory, profile flags, signer or use records their defaults.
		ServiceLocator locator = ServiceLocator.getInstance();
		locator.resetRequestScope();
		locator.registerRequestScoped(RequestContext.class, context);
		locator.registerRequestScoped(Connection.class, con);
		connection.setOrgId(getOrgId());
		connection.setSession(session);
		locator.registerRequestScoped(ServerConfig.class, connection);
		locator.registerRequestScoped(EmailNotificationListener.class, new EmailNotificationListener() {
		});
		locator.registerRequestScoped(ExtLdapDirProvider.class, new ExtLdapDirProvider() {
		});
		locator.registerRequestScoped(IdProfileSourceFlags.class, new IdProfileSourceFlags() {
		});
		locator.registerRequestScoped(SignerAuthLookup.class, new SignerAuthLookup() {
		});
		locator.registerRequestScoped(SecSignIdUseProvider.class, new SecSignIdUseProvider() {
		});
		if (session != null) {
			locator.registerRequestScoped(BaseSession.class, session);
		}
		return con;
	}

	/** The SecSign ID back-end operations for the request's organization. */
	@NotNull
	protected SecPkiService getSecPkiService() {
		return new SecPkiService(RequestContext.getCurrent(), getDatabase());
	}

	/** The connection of the request, which DAOs take as their session configuration. */
	@NotNull
	public DbSessionConfig getDatabase() {
		return connection;
	}

	@Nullable
	public BaseSession getSession() {
		return session;
	}

	/** The organization of the request: the session's, else the main organization. */
	@NotNull
	public Long getOrgId() {
		if (orgId == null) {
			if (session == null) {
				return MAIN_ORG_ID;
			}
			orgId = session.getOrgId() != null ? session.getOrgId() : MAIN_ORG_ID;
		}
		return orgId;
	}

	/** The organization of the session, or null without one. */
	@Nullable
	public Long getSessionOrgId() {
		return session == null ? null : session.getOrgId();
	}

	@Nullable
	public UserId getUserId() {
		return session == null ? null : session.getUserId();
	}

	@Nullable
	public InetAddress getClientAddress() {
		return connection.getRemoteAddress();
	}

	/**
	 * Creates a session of the type for the user and makes it the request's session; the cookie
	 * carrying it is set on the response.
	 *
	 * @param previous a session the new one replaces; it is closed unless {@code keepPrevious}
	 */
	@NotNull
	public BaseSession createSession(@Nullable BaseSession previous, @Nullable String userName, int type, boolean keepPrevious) throws WorkflowException {
		if (previous != null && !keepPrevious) {
			previous.close();
		}
		session = getServer().createSession(userName, getClientAddress(), request, type, getOrgId());
		// The request's services (permission and workflow access checks) act for the new session.
		connection.setSession(session);
		ServiceLocator.getInstance().replaceRequestScoped(BaseSession.class, session);
		addCookie(session.getCookie());
		return session;
	}

	/** Sets a cookie on the response; a spec without value resets the cookie to its default, empty. */
	public void addCookie(@NotNull CookieSpec cookie) {
		addResponseHeader("Set-Cookie", cookie.toHeaderValue(cookie.getValue()));
	}

	@Nullable
	public String getCookie(@NotNull String name) {
		return request == null ? null : request.getCookie(name);
	}

	/**
	 * The request's parameters: query and form parameters, and the members of a JSON object body.
	 */
	@NotNull
	public Map<String, Object> getParameters() {
		if (parameters == null) {
			parameters = new LinkedHashMap<>();
			if (request != null) {
				parameters.putAll(request.getParameters());
				byte[] body = request.getBody();
				String type = request.getContentType();
				if (body != null && body.length > 0 && type != null && type.contains("json")) {
					try {
						Object json = JsonUtil.parse(new String(body, request.getCharset()));
						if (json instanceof Map) {
							((Map<?, ?>) json).forEach((k, v) -> parameters.put(String.valueOf(k), v));
						}
					} catch (RuntimeException e) {
						Logger.warn("Request body is no valid JSON: " + e.getMessage());
					}
				}
			}
		}
		return parameters;
	}

	/** The request's JSON array body: its objects, in order; empty without such a body. */
	@NotNull
	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> getBodyList() {
		List<Map<String, Object>> list = new java.util.ArrayList<>();
		byte[] body = request == null ? null : request.getBody();
		if (body != null && body.length > 0) {
			Object json = JsonUtil.parse(new String(body, request.getCharset()));
			if (json instanceof List) {
				for (Object item : (List<?>) json) {
					if (item instanceof Map) {
						list.add((Map<String, Object>) item);
					}
				}
			}
		}
		return list;
	}

	/**
	 * The first of the named parameters that the request has; a name not among the parameters is
	 * looked up as path parameter (the segment after the name).
	 */
	@Nullable
	public String getParameter(@NotNull String... names) {
		for (String name : names) {
			Object value = getParameters().get(name);
			if (value == null) {
				value = requestUrl.getParameter(name);
			}
			if (value != null) {
				return value.toString();
			}
		}
		return null;
	}

	public boolean hasParameter(@NotNull String... names) {
		return getParameter(names) != null;
	}

	@Nullable
	public Long getLongParameter(@NotNull String... names) throws WorkflowException {
		String value = getParameter(names);
		try {
			return value == null || value.isEmpty() ? null : Long.valueOf(value.trim());
		} catch (NumberFormatException e) {
			throw new WorkflowException("Parameter '" + names[0] + "' is not a number: " + value, 400);
		}
	}

	/** The parameter as number; null if the request lacks it or it is not a number. */
	@Nullable
	public Long getLongParam(@NotNull String name) {
		String value = getParameter(name);
		try {
			return value == null || value.isEmpty() ? null : Long.valueOf(value.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * A flag parameter: true for "true", "1" or "on", else false; null if the request lacks it, so
	 * that filters and updates can leave it out. A caller that needs a plain flag reads null as false.
	 */
	@Nullable
	public Boolean getBooleanParameter(@NotNull String name) {
		String value = getParameter(name);
		return value == null ? null : Boolean.valueOf("true".equalsIgnoreCase(value) || "1".equals(value) || "on".equalsIgnoreCase(value));
	}

	/** The language of the request from its Accept-Language header, "en" without one. */
	@NotNull
	public String getLanguage() {
		String accept = request == null ? null : request.getHeader("Accept-Language");
		String language = accept == null || accept.isBlank() ? "en" : accept.split("[,;-]")[0].trim().toLowerCase(Locale.ROOT);
		return language.isEmpty() ? "en" : language;
	}

	@NotNull
	public Locale getLocale() {
		return Locale.forLanguageTag(getLanguage());
	}

	/** The URL of the server as the client reached it, e.g. "https://id.example.com". */
	@NotNull
	public String getBaseUrl() {
		String host = request == null ? null : request.getHost();
		return (getServer().isSecure() ? "https://" : "http://") + (host != null ? host : "localhost");
	}

	/** The URL of this server from the settings ({@link ServerSettings#getServerUrl()}). */
	@NotNull
	public String getServerUrl() {
		return RequestContext.getCurrent().getServerSettings().getServerUrl();
	}

	/** Whether the client asks for HTML rather than JSON. */
	public boolean isHtmlRequest() {
		String accept = request == null ? null : request.getHeader("Accept");
		return accept != null && accept.contains("text/html");
	}

	/**
	 * The text of an HTML pattern from the resources {@code www/secsignid/} (the layout of the
	 * request first).
	 *
	 * @param copy unused: each call reads the pattern anew
	 */
	@NotNull
	public StringBuilder getPattern(@NotNull String name, boolean copy) {
		String path = name.startsWith("/") ? name : "/" + name;
		try {
			UploadedFile file = WebServer.loadResource(path, layoutId, false);
			if (file != null && file.getContent() != null) {
				return new StringBuilder(new String(file.getContent(), StandardCharsets.UTF_8));
			}
			try (InputStream in = BaseRequestHandler.class.getResourceAsStream("/www/secsignid" + path)) {
				if (in != null) {
					return new StringBuilder(new String(in.readAllBytes(), StandardCharsets.UTF_8));
				}
			}
		} catch (IOException e) {
			Logger.error(e, "Cannot read the pattern " + name);
		}
		Logger.warn("HTML pattern " + name + " not found.");
		return new StringBuilder();
	}

	public void addErrorMessage(@NotNull String message) {
		errorMessages.add(message);
	}

	@NotNull
	public Iterator<String> getErrorMessages() {
		return errorMessages.iterator();
	}

	public boolean hasErrorMessages() {
		return !errorMessages.isEmpty();
	}

	@Nullable
	public String nextErrorMessage() {
		return errorMessages.poll();
	}

	public void clearErrorMessages() {
		errorMessages.clear();
	}

	/** Adds a notice for the user, which is no error; a JSON answer carries the notices as "msg". */
	public void addMessage(@NotNull String message) {
		messages.add(message);
	}

	/** @return the notices of {@link #addMessage}, joined with one space; null without any */
	@Nullable
	public String getMessages() {
		return messages.isEmpty() ? null : String.join(" ", messages);
	}

	/** Placeholder values ({@code %name%} to text) the handler adds to the page it renders. */
	@NotNull
	public Map<String, String> getPlaceholderValues() {
		return placeholderValues;
	}

	/** The URL to go to after the login, from the "redirect" parameter. */
	@Nullable
	public String getRedirect() {
		return getParameter("redirect");
	}

	/**
	 * Answers with a redirect.
	 *
	 * @param additions cookies ({@link CookieSpec}) to set, or headers as "Name: value"
	 */
	public void redirect(@NotNull String url, int status, @Nullable List<?> additions) {
		setStatus(status);
		setResponseHeader("Location", url);
		if (additions != null) {
			for (Object addition : additions) {
				if (addition instanceof CookieSpec) {
					addCookie((CookieSpec) addition);
				} else if (addition != null && addition.toString().contains(":")) {
					String header = addition.toString();
					addResponseHeader(header.substring(0, header.indexOf(':')).trim(), header.substring(header.indexOf(':') + 1).trim());
				}
			}
		}
		setResponseBody(new byte[0]);
	}

	/** Adds a response header; several Set-Cookie headers are kept apart by line breaks. */
	protected void addResponseHeader(@NotNull String name, @NotNull String value) {
		String old = getResponseHeader(name);
		setResponseHeader(name, old == null ? value : old + "\r\n" + name + ": " + value);
	}

	public void sendJson(@NotNull String json) {
		sendResponse(200, json);
	}

	public void sendResponse(@NotNull String body) {
		sendResponse(200, body);
	}

	/** Answers with the status and a body, JSON if it starts like JSON, HTML otherwise. */
	public void sendResponse(int status, @NotNull String body) {
		setStatus(status);
		String trimmed = body.trim();
		setContentType(trimmed.startsWith("{") || trimmed.startsWith("[") ? "application/json; charset=UTF-8" : "text/html; charset=UTF-8");
		setResponseBody(body);
	}

	/**
	 * The error page for a browser: for a logged-in user of a resource the dashboard with the error
	 * ({@link ErrorResponsePage}), else the plain error page ({@link ErrorPage}); null if neither
	 * can be built.
	 *
	 * @param cause the error shown; without one the message is
	 */
	@Nullable
	protected StringBuilder renderErrorPage(int status, @Nullable String message, @Nullable Throwable cause, @Nullable Connection connection) {
		if (cause == null && message != null) {
			addErrorMessage(message);
		}
		if (this instanceof LoginStepBase && session != null && session.isAuthenticated()) {
			try {
				return new ErrorResponsePage(this, status, cause, connection).render();
			} catch (RuntimeException e) {
				Logger.error(e, "Cannot build the dashboard error page of " + getPath());
			}
		}
		try {
			return new ErrorPage(this, status, cause, connection).render();
		} catch (RuntimeException e) {
			Logger.error(e, "Cannot build the error page of " + getPath());
			return null;
		}
	}

	/**
	 * Ends a failed login: logs the error and its cause and sends the browser to the login page with
	 * the error; an error given as URL (see {@link Messages#errorUrl}) is redirected to as it is.
	 */
	public void showLoginError(@Nullable String error, @Nullable Throwable cause, @Nullable Connection connection) {
		Logger.error(cause, "Login at " + getPath() + " failed: " + error);
		if (error != null && (error.startsWith("/") || error.startsWith("http"))) {
			redirect(error, 303, null);
			return;
		}
		if (error != null) {
			addErrorMessage(error);
		}
		redirect(Messages.appendErrorCodeWithDetail(LoginUrls.getLoginUrl(), 70000005, error == null ? "" : error), 303, null);
	}

	/** Answers with an error as JSON ({"error": message}) or, for browsers, as error page; logs the cause. */
	public void sendError(int status, @Nullable String message, boolean close, @Nullable Throwable cause, @Nullable Connection connection) {
		if (cause != null) {
			Logger.error(cause, "Request " + (request == null ? "" : request.getPath()) + " failed with status " + status + ": " + message);
		}
		if (isHtmlRequest()) {
			sendError(status, message == null ? "" : message, close);
			StringBuilder page = renderErrorPage(status, message, cause, connection);
			if (page != null) {
				setContentType("text/html; charset=UTF-8");
				setResponseBody(page.toString());
			}
		} else {
			Map<String, Object> error = new LinkedHashMap<>();
			error.put("error", message);
			error.put("status", status);
			sendResponse(status, JsonUtil.toJson(error));
		}
	}
}
