package welroren.secsignerext;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;

/**
 * Base of the REST resources, login steps and pages reached under
 * {@code /rest/<area>/v<N>/[ui/]<Resource>/<segments>}. The HTTP method picks the hook
 * ({@link #doGet}, {@link #doPost}, {@link #doPut}, {@link #doDelete}); the session of the request
 * must be of a type in {@link #getAllowedSessionTypes()}. A hook fills {@link #responseData},
 * which is sent as JSON, as a file when it holds one ({@link #getFileAnswer()}), or as redirect
 * when it holds "sendredirect".
 */
public abstract class LoginStepBase extends BaseRequestHandler {

	/** Stands for "no session" in the allowed session types. */
	public static final int NO_SESSION = 0;
	/** A logged-in dashboard user (type 1, or a login session whose login is finished, 14) or an HTTP-authenticated user (type 19). */
	public static final Set<Integer> DASHBOARD_SESSION_TYPES = Set.of(1, 14, 19);
	/** The login steps: before the login, and on login, enrollment, workflow and OpenID Connect login sessions. */
	public static final Set<Integer> LOGIN_SESSION_TYPES = Set.of(NO_SESSION, 1, 12, 14, 16, 18, 20);
	/** The signature portal: dashboard users and external, validation and contact signers. */
	public static final Set<Integer> PORTAL_SESSION_TYPES = Set.of(1, 6, 10, 18, 24, 25);

	/**
	 * The session types of a resource that authenticates its requests itself: none, the dashboard
	 * types, and the sessions such a resource makes (13 smartcard renewal, 22 softkey download).
	 */
	protected final Set<Integer> supportedCodes = Set.of(NO_SESSION, 1, 13, 14, 19, 22);

	/** A message number in a text, as {@link #localize(StringBuilder)} replaces it. */
	private static final Pattern MESSAGE_NUMBER = Pattern.compile("\\b\\d{8}\\b");

	/** The keys under which a hook puts a file it answers with (see {@link #getFileAnswer()}). */
	private static final List<String> FILE_KEYS = List.of("download", "file");

	/** What the hook answers; sent as JSON. */
	@NotNull
	protected Map<String, Object> responseData = new HashMap<>();

	/** Set by {@link #finishResponse()}: the hook has answered itself, so responseData is not sent. */
	private boolean responseFinished;

	/** The session types the resource accepts; {@link #NO_SESSION} admits requests without one. */
	@NotNull
	protected Set<Integer> getAllowedSessionTypes() {
		return DASHBOARD_SESSION_TYPES;
	}

	/** Whether the session is of a type in {@link #getAllowedSessionTypes()}. */
	@Override
	protected boolean acceptsSession(@NotNull BaseSession found) {
		return getAllowedSessionTypes().contains(found.getSessionType());
	}

	/** The request's logged-in session: the dashboard session its cookie names, once logged in; else null. */
	@Nullable
	protected BaseSession currentSession() {
		BaseSession current = findSession(getCookie("secsign-server-session-id"), true);
		return current != null && current.isAuthenticated() ? current : null;
	}

	/**
	 * The HTML page of the resource with the {@code %key%} placeholders of {@link #responseData}
	 * still to fill, or null if the resource answers with JSON only.
	 */
	public StringBuilder render() {
		return null;
	}

	/**
	 * The step's own page that the error page shows under the error, with its placeholders still
	 * to fill; null if the step has none.
	 */
	@Nullable
	public StringBuilder getExtensionPattern() {
		return null;
	}

	/** Whether the error page shows only {@link #getExtensionPattern()}, without the error. */
	public boolean isExtensionOnly() {
		return false;
	}

	/**
	 * The page that frames {@link #render()} for a browser: the dashboard page unless the resource
	 * has its own; null for a resource without HTML content, which answers with JSON.
	 */
	public PatternPage createPage(Connection connection) {
		// render() may take entries out of the data, so the page renders it again from the whole data
		Map<String, Object> data = responseData;
		responseData = new HashMap<>(data);
		boolean hasPage = render() != null;
		responseData = data;
		if (!hasPage) {
			return null;
		}
		BasePage page = new BasePage(this, connection);
		// the menu is a logged-in user's: a login in progress has none
		page.setShowMenu(session == null || session.isAuthenticated());
		return page;
	}

	/** Checks that the resource may be used at all; runs before the hook of the request method. */
	protected void verifyAccess() throws WorkflowException {
	}

	protected void doGet(RequestContext context, Connection connection) throws Exception {
		throw methodNotAllowed();
	}

	protected void doPost(RequestContext context, Connection connection) throws Exception {
		throw methodNotAllowed();
	}

	protected void doPut(RequestContext context, Connection connection) throws Exception {
		throw methodNotAllowed();
	}

	protected void doDelete(RequestContext context, Connection connection) throws Exception {
		throw methodNotAllowed();
	}

	/**
	 * Checks the session type, runs the hook of the request method in a transaction and answers
	 * with {@link #responseData}: for a browser's GET with the page of {@link #createPage}, if the
	 * resource has one; a browser's form sent otherwise goes on to its "redirect", else back to the
	 * page it came from ({@link #getFormPage()}), and a login step's refusal ("errormsg") shows the
	 * login page with it. A resource that needs a session sends browsers without a valid one to the
	 * login page.
	 */
	@Override
	protected void processRequest() {
		Set<Integer> allowed = getAllowedSessionTypes();
		// A session whose login is not finished counts only where requests without one are admitted,
		// or where no logged-in user's session is (the OIDC authorization request's session).
		boolean valid = session != null && (session.isAuthenticated() || allowed.contains(NO_SESSION) || Collections.disjoint(allowed, DASHBOARD_SESSION_TYPES));
		if (valid ? !allowed.contains(session.getSessionType()) : !allowed.contains(NO_SESSION)) {
			if (!valid && isHtmlRequest()) {
				redirect(LoginUrls.getLoginUrl() + "?redirect=" + StringUtils.urlEncode(request.getRequestUrl()), 303, null);
			} else {
				sendError(!valid ? 401 : 403, !valid ? "No valid session." : "The session may not use this resource.", false, null, null);
			}
			return;
		}
		RequestContext context = RequestContext.getCurrent();
		Connection connection = null;
		try {
			verifyAccess();
			connection = openConnection(context);
			switch (request == null ? 0 : request.getRequestType()) {
				case 1: doGet(context, connection); break;
				case 3: doPost(context, connection); break;
				case 4: doPut(context, connection); break;
				case 5: doDelete(context, connection); break;
				default: throw methodNotAllowed();
			}
			context.commit(connection);
			if (responseFinished) {
				return;
			}
			UploadedFile file = getFileAnswer();
			if (file != null) {
				// a file the hook answers with is the answer, as a download under its name
				sendResponse(200, file, true, false);
				return;
			}
			Object redirect = responseData.get("sendredirect");
			boolean get = request.getRequestType() == 1;
			Object error = responseData.get("errormsg");
			if (error != null && !get && isHtmlRequest() && this instanceof LoginStep) {
				// a refused login step shows the login page again with its error, also where it names a step to go on to
				showLoginError(error.toString(), null, connection);
				return;
			}
			if (redirect == null && !get && isHtmlRequest()) {
				redirect = StringUtils.isNotBlank(getRedirect()) ? getRedirect() : getFormPage();
			}
			PatternPage framing = isHtmlRequest() && redirect == null && get ? createPage(connection) : null;
			StringBuilder page = framing == null ? null : framing.render();
			if (redirect != null && isHtmlRequest()) {
				redirect(redirect.toString(), 303, null);
			} else if (page != null) {
				Map<String, String> tokens = new HashMap<>(getPlaceholderValues());
				responseData.forEach((k, v) -> tokens.putIfAbsent("%" + k + "%", v == null ? "" : StringUtils.escapeHtml(v.toString())));
				tokens.put("%csrf-token%", session == null ? "" : session.getCsrfToken());
				sendResponse(200, StringUtils.replaceTokens(page, tokens).toString());
			} else {
				Map<String, Object> answer = responseData;
				if (getMessages() != null) {
					answer = new HashMap<>(responseData);
					answer.putIfAbsent("msg", getMessages());
				}
				sendJson(JsonUtil.toJson(answer));
			}
		} catch (WorkflowException e) {
			context.rollback(connection, e);
			sendError(e.getHttpStatus(), e.getMessage(), false, e.getHttpStatus() >= 500 ? e : null, connection);
		} catch (Exception e) {
			context.rollback(connection, e);
			sendError(500, e.getMessage(), false, e, connection);
		} finally {
			context.closeConnection(connection);
		}
	}

	/**
	 * The file the hook answers with, or null: an {@link UploadedFile} under "download" or "file",
	 * else a {@link FileContent} among the entries, read into a file of its name, character set and
	 * the MIME type of its name.
	 */
	@Nullable
	private UploadedFile getFileAnswer() throws IOException {
		for (String key : FILE_KEYS) {
			if (responseData.get(key) instanceof UploadedFile) {
				return (UploadedFile) responseData.get(key);
			}
		}
		for (Object value : responseData.values()) {
			if (value instanceof FileContent) {
				FileContent content = (FileContent) value;
				UploadedFile file;
				try (InputStream in = content.getStream()) {
					file = new UploadedFile(in.readAllBytes(), MimeTypes.getContentType(content.getFileName()), content.getFileName());
				}
				file.setCharset(content.getCharset());
				return file;
			}
		}
		return null;
	}

	/**
	 * The page a browser's form was sent from, to go back to after it: the path and query of the
	 * request's Referer, else the request's own path.
	 */
	@NotNull
	protected String getFormPage() {
		String referer = request == null ? null : request.getHeader("Referer");
		try {
			URI uri = referer == null ? null : new URI(referer);
			if (uri != null && uri.getRawPath() != null && uri.getRawPath().startsWith("/")) {
				return uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
			}
		} catch (URISyntaxException e) {
			Logger.debug("The Referer " + referer + " is no URI.");
		}
		return getPath();
	}

	/**
	 * A handler of the type for the request and session of another handler, e.g. to render its
	 * dialogs into a page.
	 */
	@NotNull
	public static <T extends LoginStepBase> T resolve(@NotNull Class<T> type, @NotNull BaseRequestHandler handler) throws WorkflowException {
		T resolved = create(() -> {
			try {
				return type.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Cannot create " + type.getName() + ": " + e.getMessage(), e);
			}
		}, handler);
		resolved.session = handler.getSession();
		resolved.orgId = handler.getOrgId();
		return resolved;
	}

	/** The placeholders the resource fills into the page it is shown on. */
	@NotNull
	public Map<String, String> getParameters(RequestContext context, Connection connection) {
		Map<String, String> tokens = toPlaceholderMap(responseData);
		tokens.putAll(getPlaceholderValues());
		return tokens;
	}

	/** The entries of the data that are no nested maps, as an HTML definition list for a details page. */
	@NotNull
	protected static String toText(@NotNull Map<String, Object> data) {
		StringBuilder text = new StringBuilder("<dl>");
		data.forEach((key, value) -> {
			if (!(value instanceof Map)) {
				text.append("<dt>").append(StringUtils.escapeHtml(key)).append("</dt><dd>").append(value == null ? "" : StringUtils.escapeHtml(value.toString()))
						.append("</dd>");
			}
		});
		return text.append("</dl>").toString();
	}

	/** The name of the resource class. */
	@NotNull
	public String getClassName() {
		return getClass().getSimpleName();
	}

	/** The URL of the resource for the page's requests. */
	public String getResourceUrl(RequestContext context, Connection connection) {
		return getPath();
	}

	/** The URL of the resource's items, to which the page appends an item's ID: its path without the segments. */
	public String getItemResourceUrl() {
		return getBasePath();
	}

	/** Whether the login step sets a method up ({@code /rest/onboarding/...}) rather than logging in with it. */
	protected boolean isOnboarding() {
		return getBasePath().startsWith("/rest/onboarding/");
	}

	/** The state of the login the step serves: onboarding under {@code /rest/onboarding/...}, else login. */
	@NotNull
	protected LoginSession.SessionState getState() {
		return isOnboarding() ? LoginSession.SessionState.ONBOARDING : LoginSession.SessionState.LOGIN;
	}

	/** The URL the page's back link leads to. */
	public String getBackUrl(RequestContext context, Connection connection) {
		return DefaultRedirect.getUrl();
	}

	/** The path segments after the resource name. */
	@NotNull
	public List<String> getPathSegments() {
		return requestUrl.getPathSegments();
	}

	/** The path up to the resource's name, without the segments after it, e.g. "/rest/signatureportal/v1/ui/ExternalSignature". */
	@NotNull
	public String getBasePath() {
		String path = getPath().endsWith("/") ? getPath().substring(0, getPath().length() - 1) : getPath();
		for (int i = 0; i < getPathSegmentCount() && path.lastIndexOf('/') > 0; i++) {
			path = path.substring(0, path.lastIndexOf('/'));
		}
		return path;
	}

	/** Whether one of the names is a segment of the path. */
	public boolean hasPathSegment(@NotNull String... names) {
		return requestUrl.containsAnySegment(names);
	}

	/** Whether the request carries a body of media type application/json. */
	public boolean hasJsonBody() {
		HttpRequest3 request = getRequest();
		return request != null && request.getBody() != null && request.getBody().length > 0
				&& request.getContentType() != null && request.getContentType().toLowerCase().endsWith("json");
	}

	public boolean hasPathSegments() {
		return requestUrl.hasPathSegments();
	}

	public int getPathSegmentCount() {
		return requestUrl.getPathSegmentCount();
	}

	@Nullable
	public String getPathSegment(int index) {
		return requestUrl.getPathSegment(index);
	}

	@Nullable
	public Long getPathSegmentAsLong(int index) {
		return requestUrl.getPathSegmentAsLong(index);
	}

	/** The IDs of a comma-separated path segment such as "3,5,8". */
	@NotNull
	public List<Long> getIdsFromPath(int index) throws WorkflowException {
		List<Long> ids = new ArrayList<>();
		String segment = getPathSegment(index);
		if (segment != null) {
			for (String id : segment.split(",")) {
				try {
					ids.add(Long.valueOf(id.trim()));
				} catch (NumberFormatException e) {
					throw badRequest("Invalid ID '" + id + "' in the path.");
				}
			}
		}
		return ids;
	}

	public boolean hasParameters() {
		return !getParameters().isEmpty();
	}

	@Nullable
	public Integer getIntParameter(@NotNull String name) throws WorkflowException {
		Long value = getLongParameter(name);
		return value == null ? null : value.intValue();
	}

	/** The values of the parameter as by {@link #getListParameter}, or null if the request lacks it. */
	@Nullable
	public String[] getParameterValues(@NotNull String name) {
		return getParameters().containsKey(name) ? getListParameter(name).toArray(new String[0]) : null;
	}

	/** The values of a parameter given as JSON array or as comma-separated text. */
	@NotNull
	public List<String> getListParameter(@NotNull String name) {
		List<String> values = new ArrayList<>();
		Object value = getParameters().get(name);
		if (value instanceof List) {
			((List<?>) value).forEach(v -> values.add(String.valueOf(v)));
		} else if (value != null && !value.toString().isEmpty()) {
			values.addAll(List.of(value.toString().split(",")));
		}
		return values;
	}

	/** The values of the list parameter as numbers; a value that is no number fails with 400. */
	@NotNull
	public List<Long> getLongListParam(@NotNull String name) throws WorkflowException {
		List<Long> values = new ArrayList<>();
		for (String value : getListParameter(name)) {
			try {
				values.add(Long.valueOf(value.trim()));
			} catch (NumberFormatException e) {
				throw badRequest("Parameter '" + name + "' holds '" + value + "', which is no number.");
			}
		}
		return values;
	}

	/**
	 * The rows in key order, each filled into "pattern/pattern_&lt;name&gt;_listitem.html" (a row that is a
	 * map gives its entries, and "%id%" its key), none for null; with {@code listView} framed as a list view.
	 */
	@NotNull
	@SuppressWarnings("unchecked")
	public StringBuilder renderList(@Nullable Map<String, ?> rows, @NotNull String name, boolean listView) {
		StringBuilder list = listView ? openListView(name) : new StringBuilder();
		StringBuilder item = loadPattern("pattern/pattern_" + name + "_listitem.html");
		for (String key : rows == null ? List.<String>of() : sortKeys(rows, null)) {
			Map<String, String> tokens = rows.get(key) instanceof Map ? toPlaceholderMap((Map<String, ?>) rows.get(key)) : new HashMap<>();
			tokens.putIfAbsent("%id%", key);
			list.append(StringUtils.replaceTokens(new StringBuilder(item), tokens));
		}
		if (listView) {
			list.append(loadPattern("pattern/pattern_listview_end.html"));
		}
		return list;
	}

	/** The placeholders of a page: the given ones, plus the data's entries that are no nested maps. */
	@NotNull
	public Map<String, String> buildTranslationMap(@NotNull Map<String, String> tokens, @Nullable Map<String, ?> data) {
		if (data != null) {
			data.forEach((k, v) -> {
				if (!(v instanceof Map)) tokens.put("%" + k + "%", v == null ? "" : v.toString());
			});
		}
		return tokens;
	}

	/** The entries as placeholders: "%key%" to the value's text, "" for null. */
	@NotNull
	public static Map<String, String> toPlaceholderMap(@NotNull Map<String, ?> values) {
		Map<String, String> tokens = new HashMap<>();
		values.forEach((k, v) -> tokens.put("%" + k + "%", v == null ? "" : v.toString()));
		return tokens;
	}

	/**
	 * The keys of the rows, ordered by the text of the rows' field (case-insensitive), or by key
	 * if the field is null.
	 */
	@NotNull
	public static List<String> sortKeys(@NotNull Map<String, ?> rows, @Nullable String field) {
		List<String> keys = new ArrayList<>(rows.keySet());
		if (field == null) {
			Collections.sort(keys);
		} else {
			keys.sort(Comparator.comparing((String k) -> rows.get(k) instanceof Map ? String.valueOf(((Map<?, ?>) rows.get(k)).get(field)) : "", String.CASE_INSENSITIVE_ORDER));
		}
		return keys;
	}

	/** A date given as "yyyy-MM-dd"; null for a date not given (null or blank). */
	@Nullable
	public static Date parseDate(@Nullable String date) throws ParseException {
		if (date == null || date.isBlank()) {
			return null;
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		format.setLenient(false);
		return format.parse(date);
	}

	/** The index of the first list entry to return: the "startindex" parameter, or null. */
	@Nullable
	public Long getStartIndex() throws WorkflowException {
		return getLongParameter("startindex");
	}

	/** The most list entries to return: the "maxlen" parameter, or null for all. */
	@Nullable
	public Long getMaxResultCount() throws WorkflowException {
		return getLongParameter("maxlen");
	}

	/** Whether the session's user holds the permission key. */
	public boolean hasPermission(@NotNull String permission) {
		return session != null && session.isAuthenticated() && session.hasPermission(permission);
	}

	/** The names of the sections (sub-resources) the resource can return. */
	protected String[] getResourceNames() {
		return new String[0];
	}

	/** Whether the section is asked for: named in the "type" parameter, or any section without one. */
	protected boolean isRequested(@NotNull String name) {
		return !hasParameter("type") ? List.of(getResourceNames()).contains(name) : isExplicitlyRequested(name);
	}

	/** Whether the "type" parameter names the section. */
	protected boolean isExplicitlyRequested(@NotNull String name) {
		return getListParameter("type").contains(name);
	}

	/** Whether the session's user holds at least one of the permission keys. */
	public boolean hasAnyPermission(@NotNull String... permissions) {
		for (String permission : permissions) {
			if (hasPermission(permission)) {
				return true;
			}
		}
		return false;
	}

	/** Whether the session's user holds the permission of at least one of the roles. */
	public boolean hasAnyRole(@NotNull UserRole2... roles) {
		for (UserRole2 role : roles) {
			if (hasPermission(role.getDefinitionName())) {
				return true;
			}
		}
		return false;
	}

	/** Refuses the request with 403 unless the session's user holds one of the permission keys. */
	public void checkAnyPermission(@NotNull String... permissions) throws WorkflowException {
		if (!hasAnyPermission(permissions)) {
			throw new WorkflowException("None of the permissions " + String.join(", ", permissions) + " is granted.", 403);
		}
	}

	/** Refuses the request with 403 unless the session's user holds the permission key. */
	public void requirePermission(@NotNull String permission) throws WorkflowException {
		if (!hasPermission(permission)) {
			throw new WorkflowException("Permission denied: " + permission, 403);
		}
	}

	@NotNull
	public RequestContext getRequestContext() {
		return RequestContext.getCurrent();
	}

	/** The text with the message number in the language of the request. */
	@NotNull
	public String localize(@NotNull String messageId) {
		return Messages.getMessage(getLanguage(), Integer.parseInt(messageId));
	}

	/** The text with each 8-digit message number in it replaced by its text in the language of the request. */
	@NotNull
	public StringBuilder localize(@NotNull StringBuilder text) {
		Matcher m = MESSAGE_NUMBER.matcher(text);
		StringBuilder result = new StringBuilder();
		while (m.find()) {
			m.appendReplacement(result, Matcher.quoteReplacement(localize(m.group())));
		}
		return m.appendTail(result);
	}

	/** An HTML pattern of the resources. */
	@NotNull
	public StringBuilder loadPattern(@NotNull String name) {
		return getPattern(name, true);
	}

	/** The start of a list view page: the list view start and the head of the named list. */
	@NotNull
	public StringBuilder openListView(@NotNull String listPattern) {
		StringBuilder start = StringUtils.replaceTokens(loadPattern("pattern/pattern_listview_start.html"), Map.of("%listpattern%", listPattern));
		return start.append(loadPattern("pattern/pattern_" + listPattern + "_listhead.html"));
	}

	@NotNull
	/** Whether the server switches the feature on ({@code feature.<name>=true} in the settings). */
	protected boolean isFeatureEnabled(@NotNull String feature) {
		return RequestContext.getCurrent().getServerSettings().getBoolean("feature." + feature, false);
	}

	/** The default language of the request's organization (its dashboard setting), or null. */
	@Nullable
	protected String getDefaultLanguage() {
		return new Localizer(getOrgId()).getDashboardSettings().getDefaultLang();
	}

	/** Whether the request can be handled: it has a session and parameters. */
	protected boolean isValidRequest() {
		return session != null && hasParameters();
	}

	/** The signature portal's OTPs and access checks of the session. */
	@NotNull
	protected OtpStore getOtpStore() {
		return OtpStore.forSession(session);
	}

	/** The account checks of SecSign IDs, in the current request. */
	public static EmailValidator getEmailValidator() {
		return new EmailValidator(RequestContext.getCurrent());
	}

	/** @see SecSignIdLookup#findSecSignId(String, Long, boolean, boolean, Connection) */
	public SecSignID findSecSignId(@NotNull String name, @Nullable Long orgId, boolean required, boolean withTenants, RequestContext context, Connection connection)
			throws SQLException, WorkflowException {
		return new SecSignIdLookup(context, getDatabase()).findSecSignId(name, orgId, required, withTenants, connection);
	}

	/** The SecSign ID of the name in the request's org. */
	public SecSignID findSecSignId(@NotNull String name, boolean required, RequestContext context, Connection connection) throws SQLException, WorkflowException {
		return findSecSignId(name, getOrgId(), required, false, context, connection);
	}

	/**
	 * The ID profile of the SecSign ID's user in the request's org; a missing one is null, or with
	 * {@code required} a 404.
	 */
	@Nullable
	public IdProfile loadIdProfile(@NotNull String secSignId, boolean required, RequestContext context, Connection connection)
			throws SQLException, WorkflowException {
		IdProfile profile = new IdProfileUpdater(context, getDatabase()).loadProfile(findSecSignId(secSignId, true, context, connection), connection);
		if (profile == null && required) {
			throw notFound("IdProfile of SecSign ID", secSignId);
		}
		return profile;
	}

	/**
	 * The URL a finished login goes on to: the given return URL, or null for the tenant's or org's
	 * start page. With {@code sameServer} an absolute URL to another server is not followed.
	 */
	@Nullable
	protected String resolveNextStepUrl(@Nullable String returnUrl, boolean sameServer, RequestContext context, Connection connection) {
		if (StringUtils.isBlank(returnUrl)) {
			return null;
		}
		String baseUrl = UrlUtils.getBaseUrl(getOrgId());
		if (sameServer && (returnUrl.startsWith("//") || returnUrl.contains("://") && !isUnderBaseUrl(returnUrl, baseUrl))) {
			Logger.warn("Login: The return URL " + returnUrl + " leads to another server and is not followed.");
			return null;
		}
		return returnUrl;
	}

	/** Whether the URL is the base URL or lies under it, not merely sharing its beginning. */
	private static boolean isUnderBaseUrl(@NotNull String url, @Nullable String baseUrl) {
		if (baseUrl == null) {
			return false;
		}
		String base = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
		if (!url.startsWith(base)) {
			return false;
		}
		return url.length() == base.length() || "/?#".indexOf(url.charAt(base.length())) >= 0;
	}

	/** Answers the request with a redirect to the URL. */
	protected void forwardTo(@NotNull String url) {
		responseData.put("sendredirect", url);
	}

	/**
	 * Answers with the file's content and content type (its charset appended); with
	 * {@code attachment} as a download under its file name, and unless {@code cacheable} with
	 * "Cache-Control: no-store". A hook that answers so ends with {@link #finishResponse()}.
	 */
	public void sendResponse(int status, @NotNull UploadedFile file, boolean attachment, boolean cacheable) {
		setStatus(status);
		String type = file.getContentType() == null ? "application/octet-stream" : file.getContentType();
		setContentType(file.getCharset() == null ? type : type + "; charset=" + file.getCharset());
		if (file.getFileName() != null) {
			setResponseHeader("Content-Disposition", (attachment ? "attachment" : "inline") + "; filename=\"" + file.getFileName().replace("\"", "") + "\"");
		}
		if (!cacheable) {
			setResponseHeader("Cache-Control", "no-store");
		}
		setResponseBody(file.getContent() == null ? new byte[0] : file.getContent());
	}

	/** Marks the response as sent by the hook, so the request ends without sending responseData. */
	protected void finishResponse() {
		responseFinished = true;
	}

	/** A hook that answers with a redirect has answered: responseData is not sent after it. */
	@Override
	public void redirect(@NotNull String url, int status, @Nullable List<?> additions) {
		super.redirect(url, status, additions);
		finishResponse();
	}

	/** What the request did, for the usage log: the handler and its path. */
	@NotNull
	protected String getUseDescription() {
		return getClassName() + " " + getPath();
	}

	public WorkflowException methodNotAllowed() {
		return new WorkflowException("The method " + (request == null ? "" : request.getMethodName()) + " is not allowed for " + getPath() + ".", 405);
	}

	/** The answer to a method the resource offers but does not implement: 501. */
	@NotNull
	public WorkflowException notImplemented() {
		return new WorkflowException("The method " + (request == null ? "" : request.getMethodName()) + " is not implemented for " + getPath() + ".", 501);
	}

	@NotNull
	public WorkflowException unknownEndpoint() {
		return new WorkflowException("Unknown endpoint " + getPath() + ".", 404);
	}

	@NotNull
	public WorkflowException badRequest() {
		return badRequest("Invalid request " + getPath() + ".");
	}

	@NotNull
	public WorkflowException badRequest(@NotNull String message) {
		return new WorkflowException(message, 400);
	}

	@NotNull
	public WorkflowException notFound(@NotNull String entity, @Nullable Object id) {
		WorkflowException e = new WorkflowException("The " + entity + " with ID " + id + " was not found.", 404);
		e.setEntity(entity);
		return e;
	}

	@NotNull
	public WorkflowException missingParam(@NotNull String name) {
		return badRequest("The parameter '" + name + "' is missing.");
	}

	@NotNull
	public static WorkflowException newException(@NotNull String message) {
		return new WorkflowException(message, 500);
	}

	@NotNull
	public static WorkflowException newException(@NotNull String message, @Nullable Throwable cause) {
		return cause instanceof WorkflowException ? (WorkflowException) cause : new WorkflowException(message + (cause == null ? "" : ": " + cause.getMessage()), 500, cause);
	}
}
