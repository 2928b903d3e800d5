/*
 * Connects an embedded Apache Derby database, creates it on first use, and supplies the
 * Derby-specific SQL, quoting, identity and data-source details that the shared database base
 * class asks for. The constructor first opens a probe connection; only when Derby reports the
 * database missing does it create the database, register the user, create the schema, build the
 * tables and import the init scripts in one transaction, then hand over to the base driver setup.
 * Restore support is a two-step protocol: prepareRestore zips the current database directory and
 * remembers it in two fields, and recoverDatabase later unpacks that zip over the directory.
 */
package welroren.secsignerext;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.ConnectionPoolDataSource;

import org.apache.derby.jdbc.EmbeddedConnectionPoolDataSource;

import welroren.common.PropertyUtil;

public class DerbyDatabase extends AbstractDatabase {
	
	/**
	 * Path part of the JDBC URL; set by prepareRestore and read by recoverDatabase, so recovery
	 * must follow a prepare call.
	 */
	private String derbyDirectory;
	/**
	 * Zip copy written by prepareRestore; null if the backup could not be made.
	 */
	private File backupFile;
	

	/**
	 * Failure in the probe connection selects the path: XJ004 (database not found) creates it,
	 * XJ040 (cannot start, e.g. in use) skips driver setup and returns with no exception, and any
	 * other failure still falls through to initDriver as if the database existed.
	 */
	public DerbyDatabase(ServerSettings prop,
	                        RequestContext requestContext,
	                        String dbUrl,
	                        String defaultRequestContext) throws SQLException, MalformedURLException, IOException {
		super(prop, requestContext, dbUrl, defaultRequestContext, false);
		
		this.dialect = 2;
		String derbyJdbcUrl = prop.getJdbcUrl(dbUrl);
		String derbyJdbcUser = prop.getJdbcUser(dbUrl);
		String derbyJdbcPassword;
		try {
			derbyJdbcPassword = prop.getJdbcPassword(dbUrl);
			// An empty password is refused as well as a missing one, because the new database's
			// user is registered with it.
			if (null == derbyJdbcPassword || derbyJdbcPassword.isEmpty()) {
				throw new SQLException("DB passwort could not be retrieved from the properties file.");
			}
		} catch (IOException e) {
			throw new SQLException("DB passwort could not be retrieved from the properties file: " + e.getMessage(), e);
		}

		boolean dbExists = true;
		boolean error = false;
		PropertyUtil props = new PropertyUtil();
		try {
			// connect to determine if database exists
			Logger.info("load derby-db driver");
			props.setProperty("user", derbyJdbcUser);
			props.setProperty("password", derbyJdbcPassword);
			Connection conn = DriverManager.getConnection(derbyJdbcUrl, props);
			// The probe connection is committed and closed straight away; it only tests whether
			// the database can be opened.
			conn.commit();
			conn.close();
			Logger.info("found database " + derbyJdbcUrl);

		} catch (SQLException sqlEx) {
			if ("XJ040".equals(sqlEx.getSQLState())) {
				Logger.error(sqlEx.getMessage());
				Logger.error("database is in use. please shutdown every process that is accessing the derby-db " +
				         derbyJdbcUrl);
				error = true;
				// Derby chains a more specific cause behind XJ040; XCL47 there is reported as a
				// library version mismatch.
				SQLException nextEx = sqlEx.getNextException();
				if (nextEx != null) {
					if ("XCL47".equals(nextEx.getSQLState())) {
						Logger.error("database could not be started cause of wrong library version:");
						Logger.error(nextEx.getMessage());
					}
				}
			} else if ("XJ004".equals(sqlEx.getSQLState())) {
				Logger.error(sqlEx.getMessage());
				Logger.info("database " + derbyJdbcUrl + " could not be found");
				dbExists = false;
			} else {
				Logger.error(sqlEx.getSQLState() + " - " + sqlEx.getMessage());
			}
		} catch (Exception e) {
			Logger.error(e);
		}

		if (dbExists == false) {
			// create a new database
			Logger.info("A derby database couldn't be found, will create a new db-instance.");
			// The same user and password properties from the probe are reused, plus create=true,
			// which makes Derby create the database.
			props.setProperty("create", "true");
			Connection conn = DriverManager.getConnection(derbyJdbcUrl, props);
			try {
			conn.setAutoCommit(false);

			// user and password are bound as parameters, so the password is neither injected nor logged
			String sqlSetUser = "CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY(?, ?)";
			Logger.info("JDBC in " + getConnectionId() + ": " + sqlSetUser);
			// Sets the database property derby.user.<user> to the password, registering the
			// account through Derby's built-in user store.
			PreparedStatement setUserSt = conn.prepareStatement(sqlSetUser);
			setUserSt.setString(1, "derby.user." + derbyJdbcUser);
			setUserSt.setString(2, derbyJdbcPassword);
			setUserSt.execute();
			setUserSt.close();

			// Upper-cased because Derby folds unquoted identifiers to upper case, so the schema
			// name matches unquoted references later.
			String schemaName = getSettings().getJdbcSchema(getConnectionId()).toUpperCase();
			Statement st = conn.createStatement();
			String sqlCreateSchema = "CREATE SCHEMA " + schemaName + " AUTHORIZATION " + derbyJdbcUser;
			Logger.info("JDBC in " + getConnectionId() + ": " + sqlCreateSchema);
			st.execute(sqlCreateSchema);
			st.close();

			// Tables and init data go into the same transaction as the schema and are committed
			// together below.
			prepareDatabase(conn, true);
			try {
				importInitScripts(conn);
			} catch (Exception e) {
				// Any init-script failure becomes an SQLException, so the constructor's declared
				// exceptions cover it and the finally block still rolls back.
				throw new SQLException("Derby database init scripts could not be imported: " + e.getMessage(), e);
			}
			conn.commit();
			} finally {
				// Auto-commit stays off, so this rollback discards whatever work was not committed
				// when an earlier step threw; after a successful commit it has nothing left to
				// undo.
				if (!conn.getAutoCommit()) {
					conn.rollback();
				}
				conn.close();
			}

			// reset properties to connect without create-property
			props.remove("create");
			props.setProperty("user", derbyJdbcUser);
			props.setProperty("password", derbyJdbcPassword);

			// Without a request context the driver cannot be set up; that is accepted only in
			// startup mode, otherwise construction fails.
			if (null == requestContext) {
				if (!prop.isStartupMode()) {
					throw new SQLException("Skipping ConJDBC.initDriver() because secService == null.");
				}

			} else {
				super.initDriver(prop, requestContext, dbUrl, defaultRequestContext);
			}

		} else if (error == false) {
			super.initDriver(prop, requestContext, dbUrl, defaultRequestContext);
		}

	}
	
	
	/** {@inheritDoc} */
	@Override
	protected void resetIdentityColumn() throws SQLException {
		// MAX over an empty table yields SQL NULL, which getInt reports as 0, hence the 0 test;
		// e.g. a maximum of 41 restarts the identity at 42.
		PooledConnection conn = getPooledConnection();
		try {
		String sql = "select max(workflowTemplateId) from WorkflowTemplate";
		PreparedStatement pst = conn.prepareStatement(sql);
		Logger.info("JDBC: " + sql);
		ResultSet rs = pst.executeQuery();
		rs.next();
		int maxId = rs.getInt(1);
		if (0 == maxId) {
			Logger.info("JDBC: Table WorkflowTemplate is empty, no need to restart generated ID.");
			
		} else {
			String resetSql = "ALTER TABLE WorkflowTemplate ALTER COLUMN workflowTemplateId RESTART WITH " + (maxId+1);
			Logger.info("JDBC: " + resetSql);
			PreparedStatement resetPst = conn.prepareStatement(resetSql);
			resetPst.executeUpdate();
			resetPst.close();
		}
		pst.close();
		} finally {
			// The pooled connection goes back to the pool even when a query throws.
			releaseConnection(conn);
		}
	}
	
	
	
	/**
	 * @see welroren.secsignerext.AbstractDatabase#supportsBackup()
	 */
	@Override
	protected boolean supportsBackup() {
		return true;
	}

	
	
	/**
	 * @return true if the preparation of the restore was successful.
	 * @see welroren.secsignerext.AbstractDatabase#prepareRestore(java.lang.String[], java.lang.String)
	 */
	@Override
	protected boolean prepareRestore(String[] backupUrls, String remoteAccessUrl) {
		// Drops the 11 characters of "jdbc:derby:", leaving the database directory path;
		// backupUrls must hold at least one entry, whose first element names the zip.
		derbyDirectory = getSettings().getJdbcUrl(getConnectionId()).substring(11);	// removes leading "jdbc:derby:"
		
		// Create a copy of the current database. If anything goes wrong during restore, we can recover the old DB from this.
		backupFile = createBackupZip(derbyDirectory, remoteAccessUrl, backupUrls[0]);
		return null != backupFile;
	}

	
	/**
	 * @see welroren.secsignerext.AbstractDatabase#recoverDatabase()
	 */
	@Override
	protected void recoverDatabase() {
		// The current directory is removed completely first so that no files from the failed
		// restore mix with the unpacked backup.
		deleteRecursively(new File(derbyDirectory));
		if (FileUtils.unzip(backupFile, derbyDirectory))
			Logger.info("Successfully recovered DB from file '" + backupFile.getAbsolutePath() + "'.");
		else
			Logger.error("DB recovery from file '" + backupFile.getAbsolutePath() + "' failed. You're in trouble.");
	}

	
	
	
	/**
	 * Symbolic links are deleted themselves but never followed, so nothing outside the tree is
	 * removed; listFiles returns null for plain files, which ends the recursion. Failed deletes
	 * are not reported.
	 */
	private static void deleteRecursively(File file) {
		File[] children = file.listFiles();
		if (children != null && !Files.isSymbolicLink(file.toPath())) {
			for (File child : children) {
				deleteRecursively(child);
			}
		}
		file.delete();
	}
	
	/**
	 * Returns null when the source is missing or not a directory, which prepareRestore turns into
	 * false; e.g. zipDirectory "/backups" and dbName "main" give /backups/derbyDB_main.zip.
	 */
	private static File createBackupZip(String derbyDirectory, String zipDirectory, String dbName) {
    	File inDir = new File(derbyDirectory);
    	if (!inDir.exists()) {
    		Logger.error("Cannot write DB backup to zip file: '" + derbyDirectory + "' does not exist.");
    		return null;
    	}
    	if (!inDir.isDirectory()) {
    		Logger.error("Cannot write DB backup to zip file: '" + derbyDirectory + "' is not a directory.");
    		return null;
    	}

		File zipResult = new File(zipDirectory, "derbyDB_" + dbName + ".zip");
		Logger.info("Trying to write DB backup to zip file '" + zipResult.getAbsolutePath() + "'.");
		FileUtils.zip(inDir, zipResult);
		return zipResult;
	}
	
	
	
	/**
	 * @see welroren.secsignerext.AbstractDatabase#isUniqueViolation(java.lang.Exception)
	 */
	@Override
	public boolean isUniqueViolation(Exception e) {
		// A null exception or one that is not an SQLException is never a unique violation; for SQL
		// exceptions only state 23505 counts, after trimming.
		if (null == e) {
			logJdbc("UniqueRowViolation Test: NULL EXCEPTION", 0, Logger.INFO);

		} else if (e instanceof SQLException) {
			String status = ((SQLException)e).getSQLState();
			logJdbc("UniqueRowViolation Test: " + e.getMessage() + ": SQLStatus= " + status, 0, Logger.INFO);
			if (null != status)
				return "23505".equals(status.trim()); // OK for DERBY 
		}
		return false;
	}




	/**
	 * @see welroren.secsignerext.AbstractDatabase#getIdentityQuery(java.lang.String, java.lang.String)
	 */
	@Override
	protected String getIdentityQuery(String tablename, String idcolumn) {
		// IDENTITY_VAL_LOCAL returns the last identity generated on the current connection, so it
		// must run on the connection that did the insert; both arguments are ignored and sysdummy1
		// only supplies a single row.
		return "SELECT IDENTITY_VAL_LOCAL() from sysibm.sysdummy1";
	}




	/**
	 * @see welroren.secsignerext.AbstractDatabase#quoteIdentifier(java.lang.String)
	 */
	@Override
	public String quoteIdentifier(String name) { 
		// Quoting makes Derby keep case, so the name is upper-cased first to match tables created
		// without quotes, e.g. SigExtData becomes SIGEXTDATA.
		return quote(name.toUpperCase(), "\"", "\"");
	}
	
	/**
	 * @see welroren.secsignerext.AbstractDatabase#supportsSchemas()
	 */
	@Override
	protected boolean supportsSchemas() {
		return true;
	}

	/**
	 * @see welroren.secsignerext.AbstractDatabase#parseDatabaseName(java.lang.String)
	 */
	@Override
	protected void parseDatabaseName(String dbUrl) {
		String prefix = "jdbc:derby:";
		int idx = dbUrl.indexOf(prefix);
		// Keeps everything after the prefix, e.g. jdbc:derby:/data/db gives /data/db; if the
		// prefix is absent, indexOf returns -1 and the substring starts at index 10.
		String dbName = dbUrl.substring(idx + prefix.length());
		databaseName = dbName;
	}




	
	/**
	 * @see welroren.secsignerext.AbstractDatabase#getJdbcUrlWithoutDatabaseName2()
	 */
	@Override
	public String getJdbcUrlWithoutDatabaseName2() {
		throw new IllegalStateException("getJdbcUrlWithoutDatabaseName() must not be called for Derby.");
	}




	/**
	 * @see welroren.secsignerext.AbstractDatabase#createDataSource()
	 */
	@Override
	public ConnectionPoolDataSource createDataSource() throws SQLException {
		// Embedded data source, so connections run in this JVM; only database name, user, password
		// and login timeout are set.
		EmbeddedConnectionPoolDataSource cpds = new EmbeddedConnectionPoolDataSource();
		
	    String dbUrl = getSettings().getDataSourceUrl(getConnectionId());
	    getSettings().getDatabaseName(getConnectionId());
	    int loginTimeout = getSettings().getLoginTimeout(getConnectionId());
	    
	    String user;
	    String password;
	    try {
	    	user = getSettings().getDataSourceUser(getConnectionId());
	    	password = getSettings().getJdbcPassword(getConnectionId());
	    } catch (IOException e) {
	    	// Credential lookup failures are rethrown as SQLException with the cause kept.
	    	throw new SQLException(e.getMessage(), e);
	    }
	    
	    // Fills the databaseName field that the next line passes to the data source.
	    parseDatabaseName(dbUrl);
	    cpds.setDatabaseName(databaseName);
	    cpds.setUser(user);
	    cpds.setPassword(password);
	    cpds.setLoginTimeout(loginTimeout);
	    return cpds;
	}





	/**
	 * @see welroren.secsignerext.AbstractDatabase#isRemote()
	 */
	@Override
	public boolean isRemote() {
		return false;
	}




	/**
	 * @see welroren.secsignerext.AbstractDatabase#getDatabaseVersion()
	 */
	@Override
	protected String getDatabaseVersion() {
		// Stays null when metadata cannot be read, and the warning is logged instead of thrown; on
		// success product name and version are joined by a space.
		String result = null;
		try {
			Connection con = getPooledConnection();
			DatabaseMetaData dbmd = con.getMetaData();
			String name = dbmd.getDatabaseProductName();
			String version = dbmd.getDatabaseProductVersion();
			result = name + " " + version;
			Logger.info("DB " + getConnectionId() + " connected : " + result);
			releaseConnection(con);
		} catch (Exception e) {
			Logger.warn("WARNING: " + e.getMessage());
		}
		
		return result;
	}
	
	/**
	 * @see welroren.secsignerext.AbstractDatabase#getDatabaseType()
	 */
	@Override
	public int getDatabaseType() {
		return 6;
	}




	/**
	 * @see welroren.secsignerext.AbstractDatabase#getProductName()
	 */
	@Override
	public String getProductName() {
		return "Apache Derby";
	}




	/**
	 * @see welroren.secsignerext.AbstractDatabase#getSchemaName(java.lang.String, java.lang.String)
	 */
	@Override
	protected String getSchemaName(String schema, String user) {
		// The schema argument is ignored; the user name serves as schema, matching the schema
		// created with that user's authorization.
		return user;
	}




	/**
	 * @see welroren.secsignerext.AbstractDatabase#buildInsertExtDataSql(java.lang.String)
	 */
	@Override
	protected String buildInsertExtDataSql(String dbschema) {
		return "insert into " + dbschema + "." + quoteIdentifier("SigExtData") +
			   " ( extData ) values ( ?)";
	}




	/* (non-Javadoc)
	 * @see welroren.secsignerext.AbstractDatabase#fetchExtData(java.lang.String, java.lang.String, java.sql.Connection, java.lang.String, java.sql.PreparedStatement, java.sql.ResultSet)
	 */
	@Override
	protected ResultSet fetchExtData(String dbName, String user, Connection conn, String hashKey,
			PreparedStatement pstmt, ResultSet rs) throws SQLException {
		// Only the statement and hash key are used; the other arguments are ignored for Derby.
		return queryExtData(pstmt, hashKey);
	}


	/* (non-Javadoc)
	 * @see welroren.secsignerext.AbstractDatabase#getUrlSubprotocol(java.lang.String)
	 */
	@Override
	protected String getUrlSubprotocol(String dbNameOrJdbcUrl) {
		// Returns the argument unchanged.
		return dbNameOrJdbcUrl;
	}




	/**
	 * We do not use a "catalog", so result is "".
	 * @see welroren.secsignerext.AbstractDatabase#getCatalogName()
	 */
	@Override
	protected String getCatalogName() {
		return "";
	}




	/**
	 * We do not use a "schema", so result is "".
	 * @see welroren.secsignerext.AbstractDatabase#getDefaultSchema()
	 */
	@Override
	protected String getDefaultSchema() {
		return "";
	}




	/**
	 * @see welroren.secsignerext.AbstractDatabase#buildDefaultInsert(java.lang.String, java.lang.String)
	 */
	@Override
	protected String buildDefaultInsert(String tableName, String value) {
		// The value argument is ignored; Derby fills every column with its default, e.g. table
		// Counter gives INSERT INTO COUNTER VALUES DEFAULT.
		return "INSERT INTO " + tableName.toUpperCase() + " VALUES DEFAULT";
	}




	

}
