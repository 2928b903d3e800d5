package welroren.secsignerext;

import java.net.InetAddress;
import java.security.SecureRandom;
import java.sql.Connection;
import java.util.Base64;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.user.bo.UserId;

/**
 * A server session of the SecSign ID server, kept in the {@link SessionRegistry} of
 * {@link SecSignIdServer} and found by the cookie named {@link #getSessionIdName()}. Each subclass
 * is one session type, numbered by {@link #getSessionType()}.
 */
public abstract class BaseSession {

	private static final SecureRandom RANDOM = new SecureRandom();

	@NotNull
	private final String sessionId;
	@Nullable
	private String userName;
	@Nullable
	private final InetAddress address;
	@Nullable
	private final String userAgent;
	@Nullable
	private final Long orgId;
	@Nullable
	private UserId userId;
	private final long createdTime = System.currentTimeMillis();
	private volatile long lastAccessTime = createdTime;
	private volatile boolean authenticated;
	private volatile boolean closed;
	@NotNull
	private final String csrfToken = newToken();

	/** Whether each access extends the session by {@link #sessionTimeout}. */
	protected boolean renewable = true;
	/** The longest life of the session in minutes, or 0 for none. */
	protected long lifetime;
	/** Seconds without access after which the session expires. */
	protected long sessionTimeout = 1800L;

	/** The permission keys of the session's user, set at the login. */
	@NotNull
	private Set<String> permissions = Set.of();

	protected BaseSession(@NotNull String sessionId, @Nullable String userName, @Nullable InetAddress address, @Nullable String userAgent, @Nullable Long orgId) {
		this.sessionId = sessionId;
		this.userName = userName;
		this.address = address;
		this.userAgent = userAgent;
		this.orgId = orgId;
	}

	/** A session of a known user that needs no login, e.g. for HTTP authentication. */
	protected BaseSession(@NotNull UserId userId, @NotNull Long orgId) {
		this(newToken(), null, null, null, orgId);
		this.userId = userId;
	}

	@NotNull
	static String newToken() {
		byte[] bytes = new byte[24];
		RANDOM.nextBytes(bytes);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}

	/** The number of the session type. */
	public abstract int getSessionType();

	/** The name of the cookie carrying the session ID. */
	protected abstract String getSessionIdName();

	/** Called once the session's user has logged in. */
	protected void onLogin(Connection connection) throws WorkflowException {
	}

	/** Called after the session was created, before it is used. */
	protected void initSession(Connection connection) {
	}

	/** Writes what the session keeps to the database; by default nothing. */
	protected void storeData(Connection connection) throws WorkflowException {
	}

	/** Updates the workflow step signers of the session's user; by default nothing. */
	protected void updateWorkflowSigners(Connection connection) {
	}

	/** Whether user names of this session type keep their case. */
	public static boolean isCaseSensitiveType(int type) {
		return type == 6 || type == 10 || type == 13 || type == 22 || type == 24;
	}

	@NotNull
	public String getSessionTypeName() {
		return getClass().getSimpleName();
	}

	@NotNull
	public String getSessionId() {
		return sessionId;
	}

	/** The cookie that carries this session. */
	@NotNull
	public CookieSpec getCookie() {
		return new CookieSpec(getSessionIdName(), sessionId, null, true, false, true);
	}

	public boolean isSessionCookie(@NotNull String cookieName) {
		return cookieName.equals(getSessionIdName());
	}

	@Nullable
	public String getUserName() {
		return userName;
	}

	public void setUserName(@Nullable String userName) {
		this.userName = userName;
	}

	@Nullable
	public String getLoginName() {
		return userName;
	}

	@Nullable
	public String getUsername() {
		return userName;
	}

	@Nullable
	public InetAddress getAddress() {
		return address;
	}

	@Nullable
	public String getUserAgent() {
		return userAgent;
	}

	@Nullable
	public Long getOrgId() {
		return orgId;
	}

	@Nullable
	public UserId getUserId() {
		return userId;
	}

	public void setUserId(@Nullable UserId userId) {
		this.userId = userId;
	}

	public boolean hasUserId() {
		return userId != null;
	}

	public boolean hasSpecialUserIdType() {
		return false;
	}

	public boolean isExternalSession() {
		return false;
	}

	@NotNull
	public String getCsrfToken() {
		return csrfToken;
	}

	public boolean hasPermission(@NotNull String permission) {
		return permissions.contains(permission);
	}

	public void setPermissions(@NotNull Set<String> permissions) {
		this.permissions = Set.copyOf(permissions);
	}

	public boolean isAuthenticated() {
		return authenticated;
	}

	public void markAuthenticated() {
		authenticated = true;
		touch();
	}

	/** Marks the session authenticated and runs {@link #onLogin(Connection)}. */
	public void markLoggedIn(Connection connection) throws WorkflowException {
		markAuthenticated();
		onLogin(connection);
	}

	/** The SecSign ID the session is logged in with, or null before the login. */
	@Nullable
	public String getLoggedInSecSignId() {
		return isAuthenticated() ? userName : null;
	}

	public long getCreatedTime() {
		return createdTime;
	}

	public long getLastAccessTime() {
		return lastAccessTime;
	}

	/** Records an access; a renewable session lives {@link #sessionTimeout} seconds from now. */
	public void touch() {
		lastAccessTime = System.currentTimeMillis();
	}

	/** The time in milliseconds at which the session expires. */
	public long getExpirationTime() {
		long expiry = (renewable ? lastAccessTime : createdTime) + sessionTimeout * 1000L;
		return lifetime > 0 ? Math.min(expiry, createdTime + lifetime * 60000L) : expiry;
	}

	public boolean isExpired() {
		return System.currentTimeMillis() > getExpirationTime();
	}

	public boolean isActive() {
		return !closed && !isExpired();
	}

	public boolean isClosed() {
		return closed;
	}

	/** Ends the session; the session monitor removes it from the registry. */
	public void close() {
		closed = true;
	}

	/** Logs the user out and ends the session. */
	public void logout(RequestContext context, Connection connection) {
		Logger.info("Logout of " + getSessionTypeName() + " '" + sessionId + "' for '" + userName + "'.");
		authenticated = false;
		close();
	}

	/** Stores the session's data through {@link #storeData(Connection)}. */
	public void save(Connection connection) throws WorkflowException {
		storeData(connection);
	}

	@Override
	public String toString() {
		return getSessionTypeName() + "[" + sessionId + ", " + userName + ", org " + orgId + "]";
	}
}
