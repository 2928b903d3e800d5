package welroren.secsignerext;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.SamlServiceProv;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;
import welroren.workflow.bo.DataProcess;

/**
 * A server session of the SecSign ID server, kept in the {@link SessionRegistry} of
 * {@link SecSignIdServer} and found by the cookie named {@link #getSessionIdName()}. Each subclass
 * is one session type, numbered by {@link #getSessionType()}.
 */
public abstract class BaseSession implements SessionContext {

	private static final SecureRandom RANDOM = new SecureRandom();

	/** The random key of the session, the value of its cookie. */
	@NotNull
	private final String sessionKey;
	@Nullable
	private String userName;
	@Nullable
	private final InetAddress address;
	@Nullable
	private final String userAgent;
	@Nullable
	private final Long orgId;
	@Nullable
	protected UserId userId;
	@Nullable
	private String trustedDeviceToken;
	private final long createdTime = System.currentTimeMillis();
	private volatile long lastAccessTime = createdTime;
	private volatile boolean authenticated;
	private volatile boolean closed;
	@NotNull
	private final String csrfToken = newToken();

	/** The transfer objects kept for the session. */
	protected final Map<AttributeKey, AbstractTO> storedObjects = new HashMap<>();

	/** Whether each access extends the session by {@link #sessionTimeout}. */
	protected boolean renewable = true;
	/** The longest life of the session in minutes, or 0 for none. */
	protected long lifetime;
	/** Seconds without access after which the session expires. */
	protected long sessionTimeout = 1800L;

	private LdapAccount ldapCredentials;

	/** The SecSign ID authentication session the login of this session runs through, if any. */
	@Nullable
	protected AuthenticationSession authSession;

	/** The permission keys of the session's user, set at the login. */
	@NotNull
	private Set<String> permissions = Set.of();

	/** The tenant admin group of the org if the session's user is a member, set at the login. */
	@Nullable
	private UserGroup adminGroup;

	/** Whether the session's user is in the SysAdmin group of her org, set at the login. */
	private boolean systemAdmin;

	protected BaseSession(@NotNull String sessionKey, @Nullable String userName, @Nullable InetAddress address, @Nullable String userAgent, @Nullable Long orgId) {
		this.sessionKey = sessionKey;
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

	/** The name of the session type with the number, as SecSignIdServer creates it. */
	@NotNull
	public static String getSessionTypeName(int type) {
		switch (type) {
			case 2: return "OidcSession";
			case 6: return "ExternalSignerSession";
			case 7: return "AzureAdSession";
			case 8: return "AuthSession";
			case 10: return "ValidationSignerSession";
			case 12: return "OnboardingSession";
			case 14: return "LoginSession";
			case 15: return "PasswordResetRequest";
			case 16: return "EnrollmentSession";
			case 18: return "WorkflowSession";
			case 19: return "HttpAuthSession";
			case 24: return "ContactSignerSession";
			default: return "session type " + type;
		}
	}

	/** The key of the session, the value of its cookie. */
	@NotNull
	public String getSessionKey() {
		return sessionKey;
	}

	/** The number of the session, derived from its key. */
	@NotNull
	public Long getSessionId() {
		return toSessionId(sessionKey);
	}

	/**
	 * The number of a session key: the running number before the first dot of a key from
	 * {@link SessionRegistry#newSessionId()}, else a positive number hashed from the key.
	 */
	@NotNull
	protected static Long toSessionId(@NotNull String key) {
		int dot = key.indexOf('.');
		if (dot > 0 && key.substring(0, dot).chars().allMatch(Character::isDigit)) {
			return Long.valueOf(key.substring(0, dot));
		}
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
			return ByteBuffer.wrap(hash).getLong() & Long.MAX_VALUE;
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The secret that identifies the session to its client: its key. */
	@NotNull
	public String getSecretValue() {
		return sessionKey;
	}

	/** What the session knows, for showing it: its number, type, user and organization. */
	public Map<String, Object> loadSessionData(RequestContext context, Connection connection) throws WorkflowException {
		Map<String, Object> data = new HashMap<>();
		data.put("sessionid", getSessionId());
		data.put("sessiontype", getSessionType());
		data.put("username", userName);
		data.put("orgid", orgId);
		return data;
	}

	/** The session data as page placeholders; empty when it can't be loaded. */
	public Map<String, String> getParameters(RequestContext context, Connection connection) {
		try {
			return LoginStepBase.toPlaceholderMap(loadSessionData(context, connection));
		} catch (WorkflowException e) {
			Logger.error(e, "Cannot load the session data");
			return new HashMap<>();
		}
	}

	/** The cookie that carries this session. */
	@NotNull
	public CookieSpec getCookie() {
		return new CookieSpec(getSessionIdName(), sessionKey, null, true, false, true);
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

	/** The directory the user proved the password with, or null for a local login. */
	@Nullable
	public LdapAccount getLdapCredentials() {
		return ldapCredentials;
	}

	public void setLdapCredentials(@Nullable LdapAccount ldapCredentials) {
		this.ldapCredentials = ldapCredentials;
	}

	/** The ID of the session's user, as the request's services read it. */
	@Nullable
	@Override
	public Long getLifetime() {
		return userId == null ? null : userId.getId();
	}

	/** The organisation of the session, 0 without one. */
	@NotNull
	@Override
	public Long getPort() {
		return orgId == null ? Long.valueOf(0L) : orgId;
	}

	@Override
	public int getType() {
		return getSessionType();
	}

	/** The user name, else the client's host name. */
	@Nullable
	@Override
	public String getHostName() {
		return userName != null ? userName : getRemoteHost();
	}

	/** The number of the session, which stands for an external user where one is recorded. */
	@NotNull
	@Override
	public Long getHashKey() {
		return getSessionId();
	}

	/** The host name of the client, or null if its address is unknown. */
	@Nullable
	public String getRemoteHost() {
		return address == null ? null : address.getHostName();
	}

	/** The dashboard settings of the session's org. */
	@NotNull
	public DashboardSettings getOrgSettings() {
		return new Localizer(orgId).getDashboardSettings();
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

	/** @return whether the session has no user behind it (no user ID), as external signers' sessions */
	public static boolean isInvalidUser(@Nullable BaseSession session) {
		return session == null || !session.hasUserId();
	}

	public boolean hasSpecialUserIdType() {
		return false;
	}

	public boolean isExternalSession() {
		return false;
	}

	/** @return whether the given context is a session of an external signer */
	public static boolean isExternalSession(@Nullable Object context) {
		return context instanceof BaseSession && ((BaseSession) context).isExternalSession();
	}

	/** The token of the trusted device the user logs in from, or null. */
	@Nullable
	public String getTrustedDeviceToken() {
		return trustedDeviceToken;
	}

	public void setTrustedDeviceToken(@Nullable String trustedDeviceToken) {
		this.trustedDeviceToken = trustedDeviceToken;
	}

	@NotNull
	public String getCsrfToken() {
		return csrfToken;
	}

	public boolean hasPermission(@NotNull String permission) {
		return permissions.contains(permission);
	}

	@NotNull
	public Set<String> getPermissions() {
		return permissions;
	}

	public void setPermissions(@NotNull Set<String> permissions) {
		this.permissions = Set.copyOf(permissions);
	}

	/** The admin group the session's user administers her org by (the tenant admin group), or null. */
	@Nullable
	public UserGroup getAdminGroup() {
		return adminGroup;
	}

	/** Whether the session's user is a system administrator (in the SysAdmin group). */
	public boolean isSystemAdmin() {
		return systemAdmin;
	}

	@Nullable
	public AuthenticationSession getAuthSession() {
		return authSession;
	}

	public boolean isAuthenticated() {
		return authenticated;
	}

	public void markAuthenticated() {
		authenticated = true;
		touch();
		if (userName != null && RequestContext.getCurrent() != null) {
			loadPermissions(RequestContext.getCurrent());
		}
	}

	/**
	 * Finds the user ID of the user's SecSign ID if the session has none yet, and grants the
	 * permission groups ({@link ApiBindingBase}) among the user's groups in the org that are enabled
	 * (licensed) for the request, their names (the roles) with their endpoints, and the licensed data
	 * processes (permission keys) the groups are granted. Other group names grant nothing.
	 */
	private void loadPermissions(@NotNull RequestContext context) {
		Connection connection = null;
		try {
			connection = context.openConnection();
			if (userId == null) {
				SecSignID secSignId = new SecSignIdLookup(context, null).findByName(userName, orgId, connection);
				userId = secSignId == null ? null : new UserIdDao(context, null).findById(secSignId.getUserIdId(), connection);
				if (userId == null) {
					return;
				}
			}
			java.util.List<String> groupNames = java.util.Arrays.asList(new UserGroupDao(context, null).getGroupNames(userId.getId(), orgId, false, connection));
			Set<String> granted = new java.util.HashSet<>();
			for (ApiBindingBase group : ApiBindingBase.getAll()) {
				if (groupNames.contains(group.getName()) && group.isEnabled(context)) {
					granted.add(group.getName());
					granted.addAll(group.getEndpoints());
				}
			}
			LicenceContainer licence = context.getLicence();
			for (Long groupId : new UserGroupDao(context, null).getGroupIdsOfUser(userId.getId(), connection)) {
				for (DataProcess process : new DataProcessDao(context, null).findByUserGroup(groupId, connection)) {
					if (licence != null && licence.isDataProcessAllowed(process.getName(), false, false)) {
						granted.add(process.getName());
					}
				}
			}
			setPermissions(granted);
			String tenantAdmins = DefaultUserGroupName.GROUP_TENANT_ADMIN.getGroupName();
			adminGroup = groupNames.contains(tenantAdmins) ? new UserGroupDao(context, null).getByName(tenantAdmins, orgId, connection) : null;
			systemAdmin = new UserIdDao(context, null).isSysAdmin(userId.getId(), connection);
		} catch (SQLException | ServiceException e) {
			Logger.error(e, "Could not read the groups of " + userName + ".");
		} finally {
			context.closeConnection(connection);
		}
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

	/**
	 * The SecSign ID record of the session's user ID, read in a connection of its own; null without
	 * a user ID, if the user ID has none, or if it cannot be read.
	 */
	@Nullable
	public SecSignID getSecSignId() {
		if (userId == null || userId.getId() == null) {
			return null;
		}
		RequestContext context = RequestContext.getCurrent();
		Connection con = null;
		try {
			con = context.openConnection();
			int isolation = con.getTransactionIsolation();
			// reads past the uncommitted changes of the request running on this thread, which would block it
			con.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
			try {
				return new SecSignIdLookup(context, null).findByUserIdId(userId.getId(), con);
			} finally {
				con.setTransactionIsolation(isolation);
			}
		} catch (SQLException e) {
			Logger.error(e, "Cannot read the SecSign ID of user ID " + userId.getId());
			return null;
		} finally {
			context.closeConnection(con);
		}
	}

	/**
	 * The SecSign ID record of the logged-in user: that of the session's user ID, else the one of
	 * the session's user name in its org; null before the login or if none is found.
	 */
	@Nullable
	public SecSignID getAuthenticatedSecSignId() {
		if (!isAuthenticated()) {
			return null;
		}
		SecSignID secSignId = getSecSignId();
		if (secSignId != null || userName == null) {
			return secSignId;
		}
		RequestContext context = RequestContext.getCurrent();
		Connection con = null;
		try {
			con = context.openConnection();
			return new SecSignIdLookup(context, null).findByName(userName, orgId, con);
		} catch (SQLException e) {
			Logger.error(e, "Cannot read the SecSign ID " + userName + " of the session.");
			return null;
		} finally {
			context.closeConnection(con);
		}
	}

	/**
	 * The SecSign ID whose user contingent, with its packages such as a demo, the session's user
	 * manages: the logged-in user's; null before the login.
	 */
	@Nullable
	public SecSignID getContingentPackageId() {
		return getAuthenticatedSecSignId();
	}

	/**
	 * Whether the session's user may log in to SAML service providers from the dashboard
	 * (IdP-initiated SAML): a logged-in SecSign ID user of an org with a SAML service provider
	 * that has an assertion consumer URL.
	 */
	public boolean isIdpInitiatedSamlAllowed(@NotNull RequestContext context, @Nullable Connection connection) {
		if (!isAuthenticated() || getLoggedInSecSignId() == null) {
			return false;
		}
		SamlServiceProv filter = new SamlServiceProv();
		filter.setOrgId(orgId);
		Connection con = connection;
		try {
			if (con == null) {
				con = context.openConnection();
			}
			for (SamlServiceProv provider : new SamlServiceProvDao(context, null).findByExample(filter, con)) {
				if (!StringUtils.isBlank(provider.getAssertionConsumerUrl())) {
					return true;
				}
			}
			return false;
		} catch (SQLException e) {
			Logger.error(e, "Cannot read the SAML service providers of org " + orgId + ".");
			return false;
		} finally {
			if (connection == null) {
				context.closeConnection(con);
			}
		}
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
		Logger.info("Logout of " + getSessionTypeName() + " '" + getSessionId() + "' for '" + userName + "'.");
		authenticated = false;
		close();
	}

	/**
	 * Stores the session of a user who has logged in: marks it authenticated, stores its data
	 * through {@link #storeData(Connection)} and runs {@link #onLogin(Connection)}.
	 */
	public void save(Connection connection) throws WorkflowException {
		markAuthenticated();
		storeData(connection);
		onLogin(connection);
	}

	@Override
	public String toString() {
		return getSessionTypeName() + "[" + getSessionId() + ", " + userName + ", org " + orgId + "]";
	}
}
