/*
 * Keeps one process-wide registry of named JDBC connection pools and hands out connections from
 * them. initDriver is the setup path: for configuration version "1.0" it loads the JDBC driver
 * class for the configured database type and sets the login timeout. Then addPoolFromConfig reads
 * the pool settings, createConnectionPool builds and registers the pool, and testConnection
 * borrows and returns one connection to check the database. Callers later reach a pool either by a
 * URL made of the pool prefix plus a connection ID, or by a database's connection ID for per-user
 * connections. Every pool lives in one concurrent map that all users of the singleton share.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

public final class ConnectionManager {
    /**
     * Created lazily by getInstance under the class lock, so concurrent first calls still produce
     * only one manager.
     */
    private static ConnectionManager instance;
    /**
     * Read once when the singleton is built; later changes to the tracing setting do not reach
     * this flag.
     */
    boolean debug;
    /**
     * Keyed by each pool's own pool name; lookups in getPool use the connection ID, so a pool is
     * found only when its name equals that ID.
     */
    protected final Map<String, ConnectionPool> pools = new ConcurrentHashMap<>();

    public static synchronized ConnectionManager getInstance() {
        if (ConnectionManager.instance == null) {
            // Needs a current request context at the first call, because the tracing flag is taken
            // from that request's server settings.
            ConnectionManager.instance = new ConnectionManager(RequestContext.getCurrent().getServerSettings().isTracingEnabled());
        }

        return ConnectionManager.instance;
    }

    private ConnectionManager(boolean debug) {
        this.debug = debug;
    }

    /**
     * Any failure while loading the driver or building the pool is logged and swallowed, and
     * testConnection still runs afterwards. It tests the pool passed in as an argument, not a pool
     * looked up from the map, so a SQLException can still leave this method from that test.
     */
    protected void initDriver(String connectionId, DbConnectionPool pool, ServerSettings settings) throws SQLException {
        if (this.debug) {
        }

        Logger.info("JDBC SCM connection pool manager init for connection ID \"" + connectionId + "\".");

        try {
            String dbType;
            // Only configuration version "1.0" loads a driver class and sets the login timeout
            // here; any other version goes straight to building the pool.
            if ((settings.getConfigVersion(connectionId)).equals("1.0")) {
                if (settings.isDriverManagerLoggingEnabled()) {
                    DriverManager.setLogWriter(new PrintWriter(System.out));
                }

                String className = null;
                // Trimmed and lower-cased before matching, so " DB2 " and "Db2" both select the
                // db2 branch; db2 is matched by prefix, the other types only by exact name.
                dbType = settings.getDatabaseType(connectionId).trim().toLowerCase();
                if (dbType.startsWith("db2")) {
                    className = "com.ibm.db2.jcc.DB2Driver";
                    Logger.debug("JDBC SCM connection pool manager init for connection ID \"" + connectionId + "\": trying " + className);
                    // A driver type of 2 or 3 swaps in another driver class; any other value keeps
                    // the first db2 class chosen above.
                    int db2type = settings.getDb2DriverType(connectionId);
                    if (db2type == 2) {
                        className = "COM.ibm.db2.jdbc.app.DB2Driver";
                        Logger.debug("JDBC SCM connection pool manager init for connection ID \"" + connectionId + "\": trying " + className);
                    } else if (db2type == 3) {
                        className = "COM.ibm.db2.jdbc.net.DB2Driver";
                        Logger.debug("JDBC SCM connection pool manager init for connection ID \"" + connectionId + "\": trying " + className);
                    }
                } else if (dbType.equals("derby")) {
                    className = "org.apache.derby.jdbc.EmbeddedDriver";
                    Logger.debug("JDBC SCM connection pool manager init for connection ID \"" + connectionId + "\": trying " + className);
                } else if (dbType.equals("mariadb")) {
                    className = "org.mariadb.jdbc.Driver";
                    Logger.debug("JDBC SCM connection pool manager init for connection ID \"" + connectionId + "\": trying " + className);
                } else if (dbType.equals("mysql")) {
                    className = "com.mysql.cj.jdbc.Driver";
                    Logger.debug("JDBC SCM connection pool manager init for connection ID \"" + connectionId + "\": trying " + className);
                } else if (dbType.equals("oracle")) {
                    className = "oracle.jdbc.driver.OracleDriver";
                    Logger.debug("JDBC SCM connection pool manager init for connection ID \"" + connectionId + "\": trying " + className);
                } else if (dbType.equals("postgresql")) {
                    className = "org.postgresql.Driver";
                    Logger.debug("JDBC SCM connection pool manager init for connection ID \"" + connectionId + "\": trying " + className);
                } else if (dbType.equals("sqlserver")) {
                    className = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
                    Logger.debug("JDBC SCM connection pool manager init for connection ID \"" + connectionId + "\": trying " + className);
                } else if (dbType.equals("sybase")) {
                    className = "com.sybase.jdbc4.jdbc.SybDriver";
                    Logger.debug("JDBC SCM connection pool manager init for connection ID \"" + connectionId + "\": trying " + className);
                }

                if (null == className) {
                    // Thrown inside the try, so an unknown type is only logged by the catch below
                    // and no pool is added for this ID.
                    throw new SQLException("Unknown DBType.");
                }

                Logger.debug("JDBC SCM connection pool manager init for connection ID \"" + connectionId + "\": trying Class.forName(" + className + ")");
                // Loading the class by name lets the driver register itself with DriverManager.
                Class.forName(className);
                // DriverManager's login timeout is global, so the last connection ID initialised
                // sets it for every pool.
                DriverManager.setLoginTimeout(settings.getLoginTimeout(connectionId));
            }

            this.addPoolFromConfig(connectionId, settings);
        } catch (Exception e) {
            Logger.error("JDBC driver for connection ID \"" + connectionId + "\" could not be loaded. Please ensure that the class path contains the JDBC JAR supplied by the database manufacturer");
            Logger.error(e);
        }

        testConnection(connectionId, pool);
    }

    /**
     * Collects every pool setting for the connection ID from the server settings and passes them
     * on to createConnectionPool.
     */
    public void addPoolFromConfig(String connectionId, ServerSettings settings) throws IOException {
        String jdbcUrl = settings.getJdbcUrl(connectionId);
        Logger.info("JDBC SCM connect to: " + jdbcUrl);
        String userid = settings.getJdbcUser(connectionId);
        String password = settings.getJdbcPassword(connectionId);
        int maxConnections = settings.getMaxConnections(connectionId);
        int closeInterval = settings.getCloseInterval(connectionId);
        int checkInterval = settings.getCheckInterval(connectionId);
        int maxConnLifetime = settings.getMaxConnLifetime(connectionId);
        int maxChecksPerConnection = settings.getMaxChecksPerConnection(connectionId);
        boolean enableStatementCaching = settings.isStatementCachingEnabled(connectionId);
        int queryTimeoutSeconds = settings.getQueryTimeoutSeconds(connectionId);
        Logger.debug("Cache Statements: " + enableStatementCaching);
        this.createConnectionPool(connectionId, jdbcUrl, userid, password, maxConnections, closeInterval, checkInterval, maxConnLifetime, maxChecksPerConnection, settings.getPrefetchRows(connectionId), enableStatementCaching, queryTimeoutSeconds, settings.isTracingEnabled(), settings);
    }

    public void createConnectionPool(String connectionId, String jdbcUrl, String userid, String password, int maxConnections, int closeInterval, int checkInterval, int maxConnLifetime, int maxChecksPerConnection, int prefetchRows, boolean enableStatementCaching, int queryTimeoutSeconds, boolean enabletracing, ServerSettings settings) {
        // The pool is registered only after the settings below are applied, so no caller can fetch
        // it half-configured.
        ConnectionPool pool = new ConnectionPool(connectionId, jdbcUrl, userid, password, maxConnections, closeInterval, checkInterval, maxChecksPerConnection, maxConnLifetime, settings);
        // The statement-caching setting is applied through setAutoReset.
        pool.setAutoReset(enableStatementCaching);
        pool.setQueryTimeout(queryTimeoutSeconds);
        pool.setRowPrefetch(prefetchRows);
        if (enabletracing) {
            pool.enableTracing();
        }

        this.putPool(pool);
    }

    /**
     * Replaces any pool already stored under the same name.
     */
    private final synchronized void putPool(ConnectionPool pool) {
        this.pools.put(pool.getPoolName(), pool);
    }

    /**
     * Returns true or throws; it never returns false. The borrowed connection goes back to the
     * pool in the finally block even when reading metadata fails.
     */
    public static boolean testConnection(String connectionId, DbConnectionPool pool) throws SQLException {
        try {
            PooledConnection testConn = pool.borrowConnection();
            try {
                Logger.debug("JDBC SCM Init - test connection obtained");
                DatabaseMetaData dmd = testConn.getMetaData();
                Logger.info("JDBC SCM " + connectionId + " driver name: " + dmd.getDriverName());
                Logger.info("JDBC SCM " + connectionId + " driver version: " + dmd.getDriverVersion());
                int maxConnections = dmd.getMaxConnections();
                // JDBC reports 0 when there is no limit or the limit is unknown, which is logged
                // as "unlimited".
                Logger.info("JDBC SCM " + connectionId + " driver max connections: " + (maxConnections == 0 ? "unlimited" : String.valueOf(maxConnections)));
                Logger.info("JDBC SCM " + connectionId + " driver default transaction isolation: " + dmd.getDefaultTransactionIsolation());
                Logger.info("JDBC SCM " + connectionId + " driver max Index Length: " + dmd.getMaxIndexLength());
            } finally {
                testConn.returnToPool();
            }
            Logger.debug("JDBC SCM " + connectionId + " Init - test connection closed");
            String poolURL = "jdbc:welroren:pool:" + connectionId;
            Logger.info("JDBC SCM " + connectionId + " tested OK, returned to connection pool: " + poolURL);
            return true;
        } catch (SQLException e) {
            Logger.error("JDBC SCM SQLException test connection");
            // Keeps the SQLState, vendor error code and cause of the original exception and adds
            // the connection ID to the message.
            throw new SQLException("Test of database connection identifier \"" + connectionId + "\" not successful: " + e.getMessage(), e.getSQLState(), e.getErrorCode(), e);
        }
    }

    @NotNull
    final ConnectionPool getPool(String connectionId) throws SQLException {
        ConnectionPool pool = this.pools.get(connectionId);
        if (pool == null) {
            throw new SQLException("SecConnectionPool for alias \"" + connectionId + "\" not found.");
        } else {
            return pool;
        }
    }

    /**
     * A URL without the pool prefix gives null, not an exception. A URL that is only the prefix
     * throws. For example, "jdbc:welroren:pool:main" selects pool "main".
     */
    public PooledConnection getConnection2(String url, AbstractDatabase database) throws SQLException {
        if (!url.startsWith("jdbc:welroren:pool:")) {
            return null;
        } else if (url.length() == "jdbc:welroren:pool:".length()) {
            throw new SQLException("Invalid URL: " + url + " -- No alias given");
        } else {
            String connectionId = url.substring("jdbc:welroren:pool:".length());
            if (this.debug) {
                Logger.trace("SecConnectionPool \"" + connectionId + "\": SecConnectionManager: getConnection()");
            }

            // An alias with no registered pool throws here through getPool.
            return this.getPool(connectionId).getConnection3(database);
        }
    }

    /**
     * The url argument is not used to pick the pool; the pool comes from the database's connection
     * ID and builds a connection for the given user. The result is wrapped as unpooled, with no
     * pool and count 0.
     */
    public PooledConnection getUserConnection(String url, final AbstractDatabase database, String user, String password) throws SQLException {
        String connectionId = database.getConnectionId();
        Logger.trace(() -> {
            return "SecConnectionManager: getConnection() for database ID " + connectionId + " with JDBC URL " + url + " for user '" + user + "'.";
        });
        ConnectionPool pool = this.getPool(connectionId);
        Connection con = pool.createConnectionForUser(url, database, user, password);
        return new PooledConnection(con, null, 0, false);
    }

    public Iterator<ConnectionPool> getPools() {
        // Iterates over the live concurrent map, so pools added or replaced meanwhile may or may
        // not be seen, and no exception is thrown for it.
        return this.pools.values().iterator();
    }

    /**
     * Joins each pool's trace log with no separator between them; gives an empty string when no
     * pool is registered.
     */
    public String describePools() {
        Iterator it = this.getPools();
        StringBuilder sb = new StringBuilder();

        while(it.hasNext()) {
            ConnectionPool pool = (ConnectionPool) it.next();
            sb.append(pool.dumpTraceLog());
        }

        return sb.toString();
    }
}
