/*
 * MySQL-family dialect of the database layer. The constructor reads the database name from the
 * JDBC URL and then initialises the driver, and that name serves as both catalog and schema. Each
 * query borrows a pooled connection and releases it in a finally block. Backup, restore and
 * recovery do nothing, new ids come from LAST_INSERT_ID, and identifiers are wrapped in
 * backquotes.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.ConnectionPoolDataSource;

/**
 * The SQL dialect of MySQL and its relatives: one database per URL ({@code jdbc:mysql://host/db}),
 * AUTO_INCREMENT identities and backquoted identifiers. Connections come from DriverManager.
 */
public abstract class AbstractMySqlDatabase extends AbstractDatabase {

	protected AbstractMySqlDatabase(ServerSettings settings, RequestContext requestContext, String connectionId,
			String defaultConnectionId) throws SQLException {
		super(settings, requestContext, connectionId, defaultConnectionId, false);
		// The database name is taken from the URL before initDriver runs.
		parseDatabaseName(settings.getJdbcUrl(connectionId));
		initDriver(settings, requestContext, connectionId, defaultConnectionId);
	}

	@Override
	protected void resetIdentityColumn() throws SQLException {
		PooledConnection conn = getPooledConnection();
		// The counter is set to one past the highest existing id; on an empty table max() yields
		// NULL, getLong returns 0, and the counter becomes 1.
		try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("select max(workflowTemplateId) from WorkflowTemplate")) {
			// An aggregate query returns one row, so next() is not checked.
			rs.next();
			st.executeUpdate("ALTER TABLE WorkflowTemplate AUTO_INCREMENT = " + (rs.getLong(1) + 1));
		} finally {
			// The connection is released even when the query or the ALTER fails.
			releaseConnection(conn);
		}
	}

	@Override
	protected boolean supportsBackup() {
		return false;
	}

	@Override
	protected boolean prepareRestore(String[] backupUrls, String remoteAccessUrl) {
		return false;
	}

	@Override
	protected void recoverDatabase() {
	}

	/** Error 1062: duplicate entry for a key. */
	@Override
	public boolean isUniqueViolation(Exception e) {
		return e instanceof SQLException && ((SQLException) e).getErrorCode() == 1062;
	}

	@Override
	protected String getIdentityQuery(String tableName, String idColumn) {
		return "SELECT LAST_INSERT_ID()";
	}

	@Override
	public String quoteIdentifier(String name) {
		return quote(name, "`", "`");
	}

	@Override
	protected boolean supportsSchemas() {
		return false;
	}

	/** The name is the path of the URL, e.g. "db" of "jdbc:mysql://host:3306/db?x=y". */
	@Override
	protected void parseDatabaseName(String dbUrl) {
		String rest = dbUrl.substring(dbUrl.indexOf("//") + 2);
		int slash = rest.indexOf('/');
		String name = slash < 0 ? "" : rest.substring(slash + 1);
		databaseName = name.replaceAll("[?;].*$", "");
	}

	@Override
	public String getJdbcUrlWithoutDatabaseName2() {
		String url = getSettings().getJdbcUrl(getConnectionId());
		int slash = url.indexOf('/', url.indexOf("//") + 2);
		return slash < 0 ? url : url.substring(0, slash + 1);
	}

	@Override
	public ConnectionPoolDataSource createDataSource() {
		return null;
	}

	@Override
	public boolean isRemote() {
		return true;
	}

	@Override
	protected String getDatabaseVersion() {
		try {
			Connection con = getPooledConnection();
			try {
				DatabaseMetaData md = con.getMetaData();
				return md.getDatabaseProductName() + " " + md.getDatabaseProductVersion();
			} finally {
				releaseConnection(con);
			}
		} catch (SQLException e) {
			// On failure the version is logged and returned as null.
			Logger.warn("WARNING: " + e.getMessage());
			return null;
		}
	}

	@Override
	protected String getSchemaName(String schema, String user) {
		return databaseName;
	}

	@Override
	protected String buildInsertExtDataSql(String dbschema) {
		return "insert into " + quoteIdentifier("SigExtData") + " ( extData ) values ( ?)";
	}

	@Override
	protected ResultSet fetchExtData(String dbName, String user, Connection conn, String hashKey, PreparedStatement pstmt,
			ResultSet rs) throws SQLException {
		return queryExtData(pstmt, hashKey);
	}

	@Override
	protected String getUrlSubprotocol(String dbNameOrJdbcUrl) {
		return "mysql";
	}

	@Override
	protected String getCatalogName() {
		return databaseName;
	}

	@Override
	protected String getDefaultSchema() {
		return "";
	}

	@Override
	protected String buildDefaultInsert(String tableName, String value) {
		// Empty column and value lists insert a row made only of column defaults.
		return "INSERT INTO " + tableName + " () VALUES ()";
	}
}
