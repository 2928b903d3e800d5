package welroren.secsignerext;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.bo.Org;
import welroren.secpki.bo.TrustedCACerts;

/**
 * The context of the request the current thread works on: the server's settings, its main
 * database and the transactions on it. Each thread has its own context.
 */
public class RequestContext {

	private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();
	private static final AuditLog AUDIT_LOG = new AuditLog();
	private static final SecureRandomSource RANDOM = new SecureRandomSource();
	private static volatile AbstractDatabase database;
	private static volatile SessionRegistry sessionStore = new SessionRegistry();
	private static final Map<Long, OrgContext> ORG_CONTEXTS = new ConcurrentHashMap<>();

	/**
	 * @return the context of the current thread, created if it has none
	 */
	@NotNull
	public static RequestContext getCurrent() {
		RequestContext ctx = CURRENT.get();
		return ctx != null ? ctx : newContext();
	}

	/**
	 * Starts a new context for the current thread.
	 */
	@NotNull
	public static RequestContext newContext() {
		RequestContext ctx = new RequestContext();
		CURRENT.set(ctx);
		return ctx;
	}

	/**
	 * Drops the context of the current thread; the next request on it starts a new one.
	 */
	public static void onNewConnection() {
		CURRENT.remove();
	}

	/**
	 * @return the OID of the content cipher for the mails the server encrypts (AES-256-CBC)
	 */
	@NotNull
	public static String getCipherAlgorithm() {
		return "2.16.840.1.101.3.4.1.42";
	}

	@NotNull
	public static SecureRandomSource getSecureRandom() {
		return RANDOM;
	}

	/**
	 * Makes the database the server's main database.
	 */
	public static void setDatabase(@NotNull AbstractDatabase db) {
		database = db;
	}

	/**
	 * Makes the registry the one whose sessions requests look up: the SecSign ID server's.
	 */
	public static void setSessionStore(@NotNull SessionRegistry registry) {
		sessionStore = registry;
	}

	@NotNull
	public SessionRegistry getSessionStore() {
		return sessionStore;
	}

	/**
	 * @throws IllegalStateException if no database has been opened
	 */
	@NotNull
	public AbstractDatabase getDatabase() {
		AbstractDatabase db = database;
		if (db == null) {
			throw new IllegalStateException("No database has been opened.");
		}
		return db;
	}

	/**
	 * @return the database of the connection ID: the server's main database
	 * @throws IllegalArgumentException if the ID is not the main database's
	 */
	@NotNull
	public AbstractDatabase getDatabase(@NotNull String connectionId) {
		AbstractDatabase db = getDatabase();
		if (!db.getConnectionId().equals(connectionId)) {
			throw new IllegalArgumentException("No database with the connection ID '" + connectionId + "'.");
		}
		return db;
	}

	@NotNull
	public ServerSettings getServerSettings() {
		return ServerContext.getInstance().getSettings();
	}

	/** The proxy for outgoing HTTP requests (setting {@code proxyHost}), null for none. */
	@Nullable
	public String getProxyHost() {
		return getServerSettings().get("proxyHost", null);
	}

	public int getProxyPort() {
		return getServerSettings().getInt("proxyPort", 8080);
	}

	/** "user:password" for the proxy (setting {@code proxyCredentials}), null for none. */
	@Nullable
	public String getProxyCredentials() {
		return getServerSettings().get("proxyCredentials", null);
	}

	/** The connection settings (proxy) outgoing HTTP requests are sent with. */
	@NotNull
	public CmpSession getConnectionSettings() {
		return new CmpSession(this);
	}

	/** The features switched on or off in the server's settings ({@code feature.<name>}). */
	@NotNull
	public ServerFeatures getFeatures() {
		return new ServerFeatures(getServerSettings());
	}

	@NotNull
	public LicenceContainer getLicence() {
		return ServerContext.getInstance().getLicence();
	}

	public long getServerId() {
		return getServerSettings().getServerId();
	}

	/** @return the audit trail of administrative actions */
	@NotNull
	public AuditLog getAuditLog() {
		return AUDIT_LOG;
	}

	/** The keeper of the group-based login permissions of the organization. */
	@NotNull
	public UserGroupLoginManager getUserGroupLoginManager(@NotNull Long orgId) {
		return new UserGroupLoginManager(orgId, getServerId());
	}

	@NotNull
	public MailConfig getMailConfig() {
		return new MailConfig();
	}

	@NotNull
	public Mailer getMailer() {
		return new Mailer();
	}

	/**
	 * Mails the text to the alert recipient of the mail settings; a failure is logged.
	 *
	 * @param status whether the mail reports a status rather than an error
	 */
	public void sendNotificationMail(@NotNull String subject, @NotNull String text, boolean status) {
		MailSettings settings = getMailConfig().getSettings();
		if (settings.getMailServer() == null || settings.getAlertRecipient() == null) {
			Logger.warn("No mail server or alert recipient set; not sent: " + subject);
			return;
		}
		try {
			getMailer().send(text, subject, settings.getAlertRecipient(), null, settings.getSender(), null, null,
					settings.getMailServer(), getSessionId(), getUserName(), getLanguage(), status);
		} catch (java.io.IOException e) {
			Logger.error(e, "Sending the mail '" + subject + "' failed.");
		}
	}

	/** @return the id of the user session the request belongs to; null, as the context keeps none */
	@Nullable
	public String getSessionId() {
		return null;
	}

	/** @return the name of the user the request acts for; null, as the context keeps none */
	@Nullable
	public String getUserName() {
		return null;
	}

	/** @return the language of the server's default locale */
	@NotNull
	public String getLanguage() {
		return getLocale().getLanguage();
	}

	/** @return the server's default locale */
	@NotNull
	public Locale getLocale() {
		return Locale.forLanguageTag(getServerSettings().getLocale());
	}

	/**
	 * In maintenance mode only the addresses of the setting {@code maintenanceClients} are served.
	 */
	public boolean isAccessAllowed(@Nullable InetAddress address) {
		ServerSettings settings = getServerSettings();
		if (!settings.isMaintenanceMode()) {
			return true;
		}
		return address != null && Arrays.stream(settings.getMaintenanceClients().split(","))
				.map(String::trim).anyMatch(address.getHostAddress()::equals);
	}

	/**
	 * @return a connection of the main database with a new transaction; give it back with
	 *         {@link #closeConnection}
	 */
	@NotNull
	public Connection openConnection() throws SQLException {
		return getDatabase().getPooledConnection();
	}

	/**
	 * Commits the transaction, then runs the commit hooks of the thread
	 * ({@link ServiceLocator#getCommitHooks()}).
	 */
	public void commit(@NotNull Connection con) throws SQLException {
		con.commit();
		List<Runnable> hooks = ServiceLocator.getInstance().getCommitHooks();
		List<Runnable> committed = new ArrayList<>(hooks);
		hooks.clear();
		committed.forEach(Runnable::run);
	}

	/**
	 * Rolls the transaction back after the given failure; a failing rollback is logged.
	 */
	public void rollback(@Nullable Connection con, @Nullable Exception cause) {
		ServiceLocator.getInstance().getCommitHooks().clear();
		if (con == null) {
			return;
		}
		try {
			con.rollback();
		} catch (SQLException e) {
			Logger.error(e, "Rollback after '" + (cause == null ? null : cause.getMessage()) + "' failed.");
		}
	}

	/**
	 * Logs the failure with the message and rolls the transaction back.
	 */
	public void rollback(@Nullable Connection con, @NotNull String message, @Nullable Exception cause) {
		Logger.error(cause, message);
		rollback(con, cause);
	}

	/**
	 * @return the id of the organization of that name, or of the first one if the name is null;
	 *         null if there is none
	 */
	@Nullable
	public Long lookUpOrganizationId(@Nullable String organization, @NotNull Connection con) throws ServiceException {
		Org filter = new Org();
		filter.setName(organization);
		try {
			List<Org> orgs = DaoFactory.getDao(OrgManager.class).findByExample(filter, con);
			return orgs.isEmpty() ? null : orgs.get(0).getId();
		} catch (SQLException e) {
			throw new ServiceException("Cannot look up the organization " + organization + ": " + e.getMessage(), e);
		}
	}

	/** @return the name of the organization, or null if it cannot be read */
	@Nullable
	public String getOrgName(@NotNull Long orgId, @NotNull Connection con) {
		try {
			Org org = DaoFactory.getDao(OrgManager.class).findById(orgId, con);
			return org != null ? org.getName() : null;
		} catch (SQLException | ServiceException e) {
			Logger.warn(e, "Cannot read the name of organization " + orgId + ".");
			return null;
		}
	}

	/** @return the configuration the server holds for the organization, empty at first */
	@NotNull
	public OrgContext getOrgContext(@NotNull Long orgId) {
		return ORG_CONTEXTS.computeIfAbsent(orgId, id -> new OrgContext());
	}

	/**
	 * The context keeps no user of its own; it acts for the server's first organization, whose
	 * listeners and mail settings the server runs.
	 *
	 * @return whether the organization is the one the context acts for
	 */
	public boolean isOrgOfCurrentUser(@NotNull Long orgId, @NotNull Connection con) {
		return orgId.equals(getFirstOrgId(con));
	}

	/**
	 * Writes the organization (inserted without an id, else updated) and drops the cached organization data, so it is read again.
	 * A new organization gets its default e-mail groups and patterns.
	 */
	public void storeOrg(@NotNull Org org, @NotNull Connection con) throws SQLException, ServiceException {
		boolean isNew = org.getId() == null;
		try {
			DaoFactory.getDao(OrgManager.class).save(org, con);
		} catch (ValidationException e) {
			throw new ServiceException("Cannot store the organization " + org.getId() + ": " + e.getMessage(), e);
		}
		if (isNew) {
			DefaultEMailProvider.checkDefaultEMailPatternsForOrg(org.getId(), con);
		}
		refresh();
	}

	/** Drops the cached data of all organizations, so it is read again. */
	public void refresh() {
		CacheManager cacheManager = CacheManager.getInstance();
		cacheManager.forEachOrg(cacheManager::evictOrgCaches);
	}

	/** @return the id of the first organization, or null if there is none or it can't be read */
	@Nullable
	public Long getFirstOrgId(@NotNull Connection con) {
		try {
			return lookUpOrganizationId(null, con);
		} catch (ServiceException e) {
			Logger.error(e);
			return null;
		}
	}

	/** @return the names of the organizations by id */
	@NotNull
	public OrgDirectory getOrgDirectory() {
		return new OrgDirectory(this);
	}

	/** @return what users have set up to log in with */
	@NotNull
	public DeviceService getDeviceService() {
		return new DeviceService(this);
	}

	/** @return the API opening signing units, soft or in an HSM */
	@NotNull
	public SecSignApi getSecSignApi() {
		return new SecSignApi();
	}

	@NotNull
	public SignUnitLoader getSignUnitLoader() {
		return new SignUnitLoader();
	}

	/** The server's signing units on smartcards. */
	@NotNull
	public SignUnitRepository getSignUnitRepo() {
		return SignUnitRepository.getInstance();
	}

	/**
	 * @return the trusted CA certificates of the database; the self-signed ones are trust anchors
	 */
	@NotNull
	public CertificateStore getCertificateStore(@NotNull Connection con) throws SQLException, ParseException {
		List<TrustedCACerts> rows = new EntityTypeDao<>(TrustedCACerts::new).findByExample(new TrustedCACerts(), con);
		CertificateStore store = new CertificateStore(null, null, null);
		for (TrustedCACerts row : rows) {
			Certificate2 cert = new Certificate2(row.getCertificate());
			cert.setTrustAnchor(cert.isSignedBy(cert));
			store.addCertificates(new Certificate2[] { cert });
		}
		return store;
	}

	/** @return the trusted CAs ticked for the organization the context acts for; none if they can't be read */
	@NotNull
	public CaCheckState getCaCheckState() {
		Connection con = null;
		try {
			con = openConnection();
			return new CaCheckState(this, getFirstOrgId(con), con);
		} catch (SQLException e) {
			Logger.error(e, "Cannot read the trusted CAs of the organization.");
			return new CaCheckState();
		} finally {
			closeConnection(con);
		}
	}

	/** Logs a certificate the server could not work with, with its encoding. */
	public void reportCertificateError(@NotNull byte[] certificate, @NotNull String message) {
		Logger.error(message + " Certificate: " + Base64Codec.encode(certificate));
	}

	/**
	 * Gives the connection back to its pool.
	 */
	public void closeConnection(@Nullable Connection con) {
		if (con != null) {
			getDatabase().releaseConnection(con);
		}
	}
}
