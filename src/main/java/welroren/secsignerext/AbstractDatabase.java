package welroren.secsignerext;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.function.Supplier;

import javax.sql.ConnectionPoolDataSource;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.bo.Org;
import welroren.common.PropertyUtil;

/**
 * A database the server works on, through the connection pool named by its connection ID
 * ({@code jdbc:welroren:pool:<id>}). Subclasses give the SQL dialect of one product.
 * <p>
 * A new database gets its schema from the init script {@code dbscripts/<type>/init.sql} on the
 * class path ({@code <type>} from the setting {@code <id>.databaseType}): SQL statements, each
 * ending with ";" at the end of a line; lines starting with "--" are comments.
 */
public abstract class AbstractDatabase implements DbConnectionPool {

	/** Prefix of the JDBC URL that {@link ConnectionManager} resolves to a pool. */
	public static final String POOL_URL_PREFIX = "jdbc:welroren:pool:";

	@NotNull
	private final ServerSettings settings;
	@NotNull
	private final String connectionId;
	/** Dialect number of the subclass. */
	protected int dialect;
	/** Database name parsed from the JDBC URL. */
	protected String databaseName;
	private volatile boolean inProgress;

	/**
	 * @param connectionId ID of the connection settings and of the pool
	 * @param defaultConnectionId ID of the server's main database
	 * @param initDriver whether to set up the pool now
	 */
	protected AbstractDatabase(@NotNull ServerSettings settings, @Nullable RequestContext requestContext,
			@NotNull String connectionId, @Nullable String defaultConnectionId, boolean initDriver) throws SQLException {
		this.settings = settings;
		this.connectionId = connectionId;
		if (initDriver) {
			initDriver(settings, requestContext, connectionId, defaultConnectionId);
		}
	}

	@NotNull
	public String getConnectionId() {
		return connectionId;
	}

	@NotNull
	public ServerSettings getSettings() {
		return settings;
	}

	/** @return whether the database is being set up or restored; the pool then skips its checks */
	public boolean isInProgress() {
		return inProgress;
	}

	public void setInProgress(boolean inProgress) {
		this.inProgress = inProgress;
	}

	/** @return whether the exception reports a refused user name or password (SQL state class 28, Derby's 08004) */
	public boolean isInvalidCredentials(@NotNull Exception e) {
		String state = e instanceof SQLException ? ((SQLException) e).getSQLState() : null;
		return state != null && (state.startsWith("28") || "08004".equals(state));
	}

	/** @return whether the configured user name and password are refused by the database */
	public boolean hasInvalidCredentials() {
		try {
			releaseConnection(getPooledConnection());
			return false;
		} catch (SQLException e) {
			return isInvalidCredentials(e);
		}
	}

	/** @return whether the database's schema has no tables */
	public boolean isDatabaseEmpty() throws SQLException {
		PooledConnection con = getPooledConnection();
		try (ResultSet rs = con.getMetaData().getTables(null, settings.getJdbcSchema(connectionId), "%", new String[] { "TABLE" })) {
			return !rs.next();
		} finally {
			releaseConnection(con);
		}
	}

	/** @return a connection of the user to the database server, with no database selected */
	@NotNull
	public Connection openServerConnection(@NotNull String user, @NotNull String password) throws SQLException {
		return DriverManager.getConnection(getJdbcUrlWithoutDatabaseName2(), user, password);
	}

	/** @return a connection of the user to the database, outside the pool */
	@NotNull
	public Connection openDatabaseConnection(@NotNull String user, @NotNull String password) throws SQLException {
		return ConnectionManager.getInstance().getUserConnection(POOL_URL_PREFIX + connectionId, this, user, password);
	}

	/** Creates the tables through the connection from the init script. */
	public void createTables(@NotNull Connection con) throws IOException, SQLException {
		importInitScripts(con);
	}

	/**
	 * Creates the first organization, of the name, with its configuration (an OrgConfig row without
	 * a base URL), and its first SecSign ID, named by the full name and without a password: the user
	 * sets the password at the first login.
	 */
	public void createFirstAdmin(@NotNull String fullName, @NotNull String orgName, @NotNull Connection con)
			throws SQLException, ServiceException, ValidationException {
		RequestContext context = RequestContext.getCurrent();
		Org org = new Org();
		org.setName(orgName);
		context.storeOrg(org, con);
		new UrlUtils(context, null).saveBaseUrl(org.getId(), null, con);
		new EmailValidator(context).createSecSignId(fullName, fullName, org.getId(), null, false, null, false, null, null,
				new AuditEntry(1, "First administrator, created with the database " + connectionId + "."), con);
	}

	/**
	 * Creates the connection pool of the database and tests it.
	 */
	protected void initDriver(@NotNull ServerSettings settings, @Nullable RequestContext requestContext,
			@NotNull String connectionId, @Nullable String defaultConnectionId) throws SQLException {
		ConnectionManager.getInstance().initDriver(connectionId, this, settings);
		Logger.debug("Database " + connectionId + ": " + getDatabaseVersion());
	}

	@Override
	public PooledConnection borrowConnection() throws SQLException {
		return getPooledConnection();
	}

	/**
	 * @return a connection from the pool, to be given back with {@link #releaseConnection}
	 */
	@NotNull
	public PooledConnection getPooledConnection() throws SQLException {
		return ConnectionManager.getInstance().getConnection2(POOL_URL_PREFIX + connectionId, this);
	}

	public void releaseConnection(@Nullable Connection con) {
		try {
			if (con instanceof PooledConnection) {
				((PooledConnection) con).returnToPool();
			} else if (con != null) {
				con.close();
			}
		} catch (SQLException e) {
			Logger.error(e, "Could not release a connection of database " + connectionId);
		}
	}

	/**
	 * Rolls back the transaction of the connection after the given failure.
	 */
	public void rollback(@Nullable Connection con, @Nullable Exception cause) throws SQLException {
		if (con != null) {
			Logger.notice("Rollback on database " + connectionId + " after: " + cause);
			con.rollback();
		}
	}

	/**
	 * Logs a message of the JDBC layer when the log level reaches the given level.
	 *
	 * @param depth nesting depth of the call, shown as indentation
	 */
	protected void logJdbc(String msg, int depth, int level) {
		if (level <= Logger.getInstance().getLevel()) {
			Logger.debug("JDBC " + connectionId + ": " + "  ".repeat(Math.max(depth, 0)) + msg);
		}
	}

	/** Logs like {@link #logJdbc(String, int, int)}, building the message only when it is logged. */
	protected void logJdbc(@NotNull Supplier<String> msg, int depth, int level) {
		if (level <= Logger.getInstance().getLevel()) {
			logJdbc(msg.get(), depth, level);
		}
	}

	/**
	 * Runs the prepared insert and reads the key it generated with {@link #getIdentityQuery} on the
	 * same connection.
	 *
	 * @param origObj the inserted object, for the log
	 * @param resultColumnName the generated key column
	 * @param resultFastFwdStmt the identity source of the dialect (the sequence for Oracle)
	 * @return the generated key, 0 if the query gives none
	 */
	public long executeInsert(@Nullable Object origObj, @NotNull PreparedStatement stmt, @NotNull String sqlString,
			@NotNull String resultColumnName, @NotNull String resultFastFwdStmt, @NotNull Connection conn)
			throws SQLException, ServiceException {
		logJdbc(sqlString + (origObj == null ? "" : " -- " + origObj.getClass().getSimpleName()), 1, Logger.DEBUG);
		stmt.executeUpdate();
		try (Statement st = conn.createStatement();
				ResultSet rs = st.executeQuery(getIdentityQuery(resultColumnName, resultFastFwdStmt))) {
			return rs.next() ? rs.getLong(1) : 0L;
		}
	}

	@NotNull
	protected static String quote(@NotNull String s, @NotNull String open, @NotNull String close) {
		return open + s + close;
	}

	@NotNull
	public String getSettingsSummary() {
		return " (connection ID " + connectionId + ", JDBC URL " + settings.getJdbcUrl(connectionId) + ")";
	}

	public boolean allowsEmptyUser() {
		return false;
	}

	public boolean allowsEmptyPassword() {
		return false;
	}

	/** Adds product specific connection properties. */
	public void configureProperties(@NotNull ServerSettings settings, @NotNull String poolName, @NotNull PropertyUtil properties) {
	}

	/** Sets up a new physical connection. */
	public void initSession(@NotNull Connection con) throws SQLException {
	}

	/** Makes the schema of the settings the connection's current schema. */
	public void prepareSession(@NotNull Connection con) throws SQLException {
		if (supportsSchemas()) {
			try (Statement st = con.createStatement()) {
				st.execute("SET SCHEMA " + settings.getJdbcSchema(connectionId).toUpperCase());
			}
		}
	}

	/** Connections run in transactions: auto-commit off. */
	public void applyDefaults(@NotNull Connection con) throws SQLException {
		con.setAutoCommit(false);
	}

	/**
	 * Reads the table, as a check that the connection works.
	 */
	public void executeQuery(@NotNull Statement stat, @NotNull String tableName) throws SQLException {
		stat.executeQuery("SELECT * FROM " + quoteIdentifier(tableName)).close();
	}

	@NotNull
	public PreparedStatement prepareStatement(@NotNull Connection con, @NotNull String sql, boolean returnGenKeys) throws SQLException {
		return returnGenKeys ? con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS) : con.prepareStatement(sql);
	}

	/** Makes a new database ready for its tables. */
	protected void prepareDatabase(@NotNull Connection con, boolean created) throws SQLException {
		prepareSession(con);
	}

	/**
	 * Runs the init script of the database type, if the class path has one.
	 */
	protected void importInitScripts(@NotNull Connection con) throws IOException, SQLException {
		String name = "dbscripts/" + settings.getDatabaseType(connectionId).trim().toLowerCase() + "/init.sql";
		String script;
		try (InputStream in = AbstractDatabase.class.getClassLoader().getResourceAsStream(name)) {
			if (in == null) {
				Logger.warn("Database " + connectionId + ": no init script " + name + " on the class path.");
				return;
			}
			script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		inProgress = true;
		try (Statement st = con.createStatement()) {
			StringBuilder sql = new StringBuilder();
			for (String line : script.split("\r?\n")) {
				if (line.trim().startsWith("--")) {
					continue;
				}
				sql.append(line).append('\n');
				if (line.trim().endsWith(";")) {
					String stmt = sql.toString().trim();
					st.execute(stmt.substring(0, stmt.length() - 1));
					sql.setLength(0);
				}
			}
			Logger.info("Database " + connectionId + ": imported " + name);
		} finally {
			inProgress = false;
		}
	}

	@NotNull
	protected ResultSet queryExtData(@NotNull PreparedStatement pstmt, @NotNull String hashKey) throws SQLException {
		pstmt.setString(1, hashKey);
		return pstmt.executeQuery();
	}

	// The SQL dialect of the product.

	protected abstract void resetIdentityColumn() throws SQLException;

	protected abstract boolean supportsBackup();

	protected abstract boolean prepareRestore(String[] backupUrls, String remoteAccessUrl);

	protected abstract void recoverDatabase();

	/** @return whether the exception reports a violated unique constraint */
	public abstract boolean isUniqueViolation(Exception e);

	/** @return the query for the last identity value generated on the connection */
	protected abstract String getIdentityQuery(String tableName, String idColumn);

	public abstract String quoteIdentifier(String name);

	protected abstract boolean supportsSchemas();

	protected abstract void parseDatabaseName(String dbUrl);

	public abstract String getJdbcUrlWithoutDatabaseName2();

	public abstract ConnectionPoolDataSource createDataSource() throws SQLException;

	public abstract boolean isRemote();

	protected abstract String getDatabaseVersion();

	public abstract int getDatabaseType();

	public abstract String getProductName();

	protected abstract String getSchemaName(String schema, String user);

	protected abstract String buildInsertExtDataSql(String dbschema);

	protected abstract ResultSet fetchExtData(String dbName, String user, Connection conn, String hashKey,
			PreparedStatement pstmt, ResultSet rs) throws SQLException;

	protected abstract String getUrlSubprotocol(String dbNameOrJdbcUrl);

	protected abstract String getCatalogName();

	protected abstract String getDefaultSchema();

	protected abstract String buildDefaultInsert(String tableName, String value);
}
