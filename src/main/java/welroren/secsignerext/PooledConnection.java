/*
 * Wraps one physical JDBC connection so the rest of the program gets pool-aware behaviour: most
 * Connection methods pass straight through, but prepared statements are wrapped and can be reused
 * through a per-connection cache. Closing is refused, and rollback goes through the owning pool. A
 * statement taken from the cache is removed from it, so only one user holds it at a time, and it
 * returns through cacheStatement, which evicts an entry once a size limit is reached. Each new
 * statement gets the connection's query timeout. Executed SQL can be kept with timestamps and
 * written to the log when the connection goes back through returnToPool, which also empties the
 * caches and hands the connection back to its pool or only traces it when it is unpooled.
 */
package welroren.secsignerext;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;

public class PooledConnection implements Connection {
    private final Connection connection;
    private final String connectionId;
    private final ConnectionPool pool;
    /**
     * Only ever cleared in this class; nothing here adds to it.
     */
    private final Map<String, Statement> statements = new HashMap<>();
    private final boolean autoClose;
    final long createdTime;
    /**
     * Starts at 1 and is incremented before being read, so the first id given out by
     * nextStatementId is 2.
     */
    private int statementCounter = 1;
    /**
     * When false, returnToPool only records a trace event instead of handing the connection back
     * to the pool; discard sets it false.
     */
    private boolean pooled;
    private String tag;
    private long lastReturnTime;
    private long lastUseTime;
    private boolean validateOnReturn = true;
    private boolean reusable = true;
    /**
     * Maps a statement key (SQL plus the options that shaped the statement) to an idle prepared
     * statement ready for reuse.
     */
    private final Map<PreparedStatementKey, PooledPreparedStatement> statementCache;
    private boolean statementCacheEnabled;
    /**
     * Upper bound on cached statements; 0 or less means the cache never evicts.
     */
    int maxCachedStatements;
    /**
     * Defaults to 0, which JDBC treats as no time limit.
     */
    private int queryTimeout;
    private boolean historyEnabled;
    /**
     * Set on every prepare call and cleared by recordSql once that SQL has been added to the
     * history.
     */
    private String lastSql;
    /**
     * Kept in step with statementHistory: entry i here is the time at which entry i there was
     * recorded.
     */
    private final List<Long> statementTimes;
    private final List<String> statementHistory;

    public PooledConnection(Connection con, ConnectionPool pool, int count, boolean pooled) {
        this.statementCache = new HashMap<>();
        this.statementCacheEnabled = false;
        this.historyEnabled = false;
        this.statementTimes = new ArrayList<>();
        this.statementHistory = new ArrayList<>();
        this.autoClose = false;
        this.connection = con;
        this.createdTime = System.currentTimeMillis();
        this.lastReturnTime = this.createdTime;
        // Keeps the text after the last '.' of the driver connection's toString. For example,
        // count 3 and "a.b.DriverConn@1f2e" give "3 - DriverConn@1f2e".
        this.connectionId = count + " - " + con.toString().substring(con.toString().lastIndexOf('.') + 1);
        this.pool = pool;
        this.pooled = pooled;
    }

    public String getConnectionId() {
        return this.connectionId;
    }

    /**
     * Unlike the createStatement overloads further down, this one applies the query timeout and
     * wraps the result.
     */
    @Override
    public Statement createStatement() throws SQLException {
        Statement stmt = this.connection.createStatement();
        stmt.setQueryTimeout(this.queryTimeout);
        return new PooledStatement(this, stmt);
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        this.lastSql = sql;
        PreparedStatementKey key = new PreparedStatementKey(sql);
        if (this.statementCacheEnabled && this.statementCache.containsKey(key)) {
            return this.takeFromCache(key);
        } else {
            PreparedStatement ps = this.connection.prepareStatement(sql);
            PooledPreparedStatement pps = new PooledPreparedStatement(this, key, ps, this.statementCacheEnabled);
            this.onPreparedStatement(pps);
            return pps;
        }
    }

    @Deprecated
    public PreparedStatement prepareWithSource(@NotNull String sql, boolean returnGenKeys, AbstractDatabase database) throws SQLException {
        this.lastSql = sql;
        // The key holds the SQL text and whether generated keys are requested. A cache hit here is
        // matched without regard to the database argument.
        PreparedStatementKey key = returnGenKeys ? new PreparedStatementKey(sql, Statement.RETURN_GENERATED_KEYS) : new PreparedStatementKey(sql);
        if (this.statementCacheEnabled && this.statementCache.containsKey(key)) {
            return this.takeFromCache(key);
        } else {
            // On a miss the database object creates the driver statement, so generated-key
            // handling can differ per database.
            PreparedStatement ps = database.prepareStatement(this.connection, sql, returnGenKeys);
            PooledPreparedStatement pps = new PooledPreparedStatement(this, key, ps, this.statementCacheEnabled);
            this.onPreparedStatement(pps);
            return pps;
        }
    }

    public CallableStatement prepareCall(String arg0) throws SQLException {
        this.lastSql = arg0;
        CallableStatement ps = this.connection.prepareCall(arg0);
        // Gets the query timeout but is neither wrapped nor cached; the other prepareCall
        // overloads set no timeout at all.
        this.onPreparedStatement(ps);
        return ps;
    }

    public String nativeSQL(String arg0) throws SQLException {
        this.lastSql = arg0;
        return this.connection.nativeSQL(arg0);
    }

    public void setAutoCommit(boolean arg0) throws SQLException {
        this.connection.setAutoCommit(arg0);
    }

    public boolean getAutoCommit() throws SQLException {
        return this.connection.getAutoCommit();
    }

    public void commit() throws SQLException {
        Logger.trace(() -> "SecConnection: Commit Connection " + this.getConnectionId());
        this.connection.commit();
    }

    public void rollback() throws SQLException {
        Logger.trace(() -> "SecConnection: Rollback Connection " + this.getConnectionId());
        // Rollback is delegated to the pool, which receives this wrapper rather than the raw
        // connection.
        this.pool.rollbackConnection(this);
    }

    /**
     * Always throws and logs the error; the driver connection is left open, because the pool
     * decides its lifetime.
     */
    public void close() throws SQLException {
        SQLException e = new SQLException("Do not call Connection.close() directly! Use SecAppServerThread.closeConnection() instead.");
        Logger.error(e);
        throw e;
    }

    /**
     * The order matters: the history is written to the log before clearHistory empties it. The
     * caches are emptied before the connection goes back, so the next borrower starts with no
     * cached statements.
     */
    public void returnToPool() throws SQLException {
        this.checkState();
        this.clearStatements();
        this.clearStatementCache();
        if (this.isHistoryEnabled()) {
            this.logHistory();
        }

        this.clearHistory();
        if (this.pooled) {
            this.pool.returnConnection(this);
        } else {
            this.pool.traceEvent(this, "Closed as Unpooled Connection");
        }

    }

    protected void onStatement(Statement st) {
    }

    /**
     * Gives every prepared or callable statement made here the connection's current query timeout.
     */
    private final void onPreparedStatement(PreparedStatement pps) throws SQLException {
        pps.setQueryTimeout(this.queryTimeout);
    }

    private void checkState() {
    }

    private final void clearStatements() {
        this.statements.clear();
    }

    private final void clearStatementCache() {
        // Drops the entries without closing them; closeStatements is the path that closes cached
        // statements.
        this.statementCache.clear();
    }

    public boolean isClosed() throws SQLException {
        return this.connection.isClosed();
    }

    public DatabaseMetaData getMetaData() throws SQLException {
        return this.connection.getMetaData();
    }

    public void setReadOnly(boolean readOnly) throws SQLException {
        this.connection.setReadOnly(readOnly);
    }

    public boolean isReadOnly() throws SQLException {
        return this.connection.isReadOnly();
    }

    public void setCatalog(String catalog) throws SQLException {
        this.connection.setCatalog(catalog);
    }

    public String getCatalog() throws SQLException {
        return this.connection.getCatalog();
    }

    public void setTransactionIsolation(int level) throws SQLException {
        this.connection.setTransactionIsolation(level);
    }

    public int getTransactionIsolation() throws SQLException {
        return this.connection.getTransactionIsolation();
    }

    public SQLWarning getWarnings() throws SQLException {
        return this.connection.getWarnings();
    }

    public void clearWarnings() throws SQLException {
        this.connection.clearWarnings();
    }

    /**
     * Passed straight to the driver: no wrapper and no query timeout.
     */
    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        return this.connection.createStatement(resultSetType, resultSetConcurrency);
    }

    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        this.lastSql = sql;
        // The key includes result set type and concurrency, so the same SQL with other options is
        // cached apart.
        PreparedStatementKey key = new PreparedStatementKey(sql, resultSetType, resultSetConcurrency);
        if (this.statementCacheEnabled && this.statementCache.containsKey(key)) {
            return this.takeFromCache(key);
        } else {
            PreparedStatement ps = this.connection.prepareStatement(sql, resultSetType, resultSetConcurrency);
            PooledPreparedStatement pps = new PooledPreparedStatement(this, key, ps, this.statementCacheEnabled);
            this.onPreparedStatement(pps);
            return pps;
        }
    }

    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        this.lastSql = sql;
        return this.connection.prepareCall(sql, resultSetType, resultSetConcurrency);
    }

    public Map<String, Class<?>> getTypeMap() throws SQLException {
        return this.connection.getTypeMap();
    }

    public void setTypeMap(Map arg0) throws SQLException {
        this.connection.setTypeMap(arg0);
    }

    public void setHoldability(int holdability) throws SQLException {
        this.connection.setHoldability(holdability);
    }

    public int getHoldability() throws SQLException {
        return this.connection.getHoldability();
    }

    public Savepoint setSavepoint() throws SQLException {
        return this.connection.setSavepoint();
    }

    public Savepoint setSavepoint(String arg0) throws SQLException {
        return this.connection.setSavepoint(arg0);
    }

    public void rollback(Savepoint arg0) throws SQLException {
        this.connection.rollback(arg0);
    }

    public void releaseSavepoint(Savepoint arg0) throws SQLException {
        this.connection.releaseSavepoint(arg0);
    }

    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        return this.connection.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        this.lastSql = sql;
        PreparedStatementKey key = new PreparedStatementKey(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
        if (this.statementCacheEnabled && this.statementCache.containsKey(key)) {
            return this.takeFromCache(key);
        } else {
            PreparedStatement ps = this.connection.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
            PooledPreparedStatement pps = new PooledPreparedStatement(this, key, ps, this.statementCacheEnabled);
            this.onPreparedStatement(pps);
            return pps;
        }
    }

    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        return this.connection.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        this.lastSql = sql;
        PreparedStatementKey key = new PreparedStatementKey(sql, autoGeneratedKeys);
        if (this.statementCacheEnabled && this.statementCache.containsKey(key)) {
            return this.takeFromCache(key);
        } else {
            PreparedStatement ps = this.connection.prepareStatement(sql, autoGeneratedKeys);
            PooledPreparedStatement pps = new PooledPreparedStatement(this, key, ps, this.statementCacheEnabled);
            this.onPreparedStatement(pps);
            return pps;
        }
    }

    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        this.lastSql = sql;
        PreparedStatementKey key = new PreparedStatementKey(sql, columnIndexes);
        if (this.statementCacheEnabled && this.statementCache.containsKey(key)) {
            return this.takeFromCache(key);
        } else {
            PreparedStatement ps = this.connection.prepareStatement(sql, columnIndexes);
            PooledPreparedStatement pps = new PooledPreparedStatement(this, key, ps, this.statementCacheEnabled);
            this.onPreparedStatement(pps);
            return pps;
        }
    }

    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        this.lastSql = sql;
        PreparedStatementKey key = new PreparedStatementKey(sql, columnNames);
        if (this.statementCacheEnabled && this.statementCache.containsKey(key)) {
            return this.takeFromCache(key);
        } else {
            PreparedStatement ps = this.connection.prepareStatement(sql, columnNames);
            PooledPreparedStatement pps = new PooledPreparedStatement(this, key, ps, this.statementCacheEnabled);
            this.onPreparedStatement(pps);
            return pps;
        }
    }

    public Connection getPhysicalConnection() {
        return this.connection;
    }

    public long getAgeMillis() {
        return System.currentTimeMillis() - this.createdTime;
    }

    public long getCreatedTime() {
        return this.createdTime;
    }

    /**
     * Not synchronized; each call advances the counter by one, giving 2, 3, 4 and so on.
     */
    public int nextStatementId() {
        this.statementCounter += 1;
        return this.statementCounter;
    }

    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        return this.connection.createArrayOf(typeName, elements);
    }

    public Blob createBlob() throws SQLException {
        return this.connection.createBlob();
    }

    public Clob createClob() throws SQLException {
        return this.connection.createClob();
    }

    public NClob createNClob() throws SQLException {
        return this.connection.createNClob();
    }

    public SQLXML createSQLXML() throws SQLException {
        return this.connection.createSQLXML();
    }

    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        return this.connection.createStruct(typeName, attributes);
    }

    public Properties getClientInfo() throws SQLException {
        return this.connection.getClientInfo();
    }

    public String getClientInfo(String name) throws SQLException {
        return this.connection.getClientInfo(name);
    }

    public boolean isValid(int timeout) throws SQLException {
        return this.connection.isValid(timeout);
    }

    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        this.connection.setClientInfo(properties);
    }

    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        this.connection.setClientInfo(name, value);
    }

    public boolean isWrapperFor(Class iface) throws SQLException {
        return this.connection.isWrapperFor(iface);
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        return this.connection.unwrap(iface);
    }

    public void abort(Executor arg0) throws SQLException {
        this.connection.abort(arg0);
    }

    public void setNetworkTimeout(Executor arg0, int arg1) throws SQLException {
        this.connection.setNetworkTimeout(arg0, arg1);
    }

    public int getNetworkTimeout() throws SQLException {
        return this.connection.getNetworkTimeout();
    }

    public String getSchema() throws SQLException {
        return this.connection.getSchema();
    }

    public void setSchema(String arg0) throws SQLException {
        this.connection.setSchema(arg0);
    }

    public String toString() {
        return super.toString() + " - " + this.connection.toString();
    }

    public void markUsed() {
        this.lastUseTime = System.currentTimeMillis();
    }

    public long getIdleTime() {
        // lastUseTime starts at 0, so before the first markUsed this returns the whole current
        // epoch time in milliseconds.
        return System.currentTimeMillis() - this.lastUseTime;
    }

    public void setReusable(boolean reusable) {
        this.reusable = reusable;
    }

    public boolean isReusable() {
        return this.reusable;
    }

    public void setStatementCacheEnabled(boolean enabled) {
        this.statementCacheEnabled = enabled;
    }

    public void setMaxCachedStatements(int max) {
        this.maxCachedStatements = max;
    }

    /** Seconds a statement made from here may run, 0 for no limit. */
    public void setQueryTimeout(int seconds) {
        this.queryTimeout = seconds;
    }

    /**
     * Removing the entry gives the caller sole use of the statement; it is back in the cache only
     * once cacheStatement is called with its key.
     */
    private PreparedStatement takeFromCache(PreparedStatementKey key) {
        synchronized(this.statementCache) {
            PooledPreparedStatement pps = this.statementCache.remove(key);
            Logger.trace(() -> this.statementCache.size() + " SecPreparedStatement in Cache. Remove: " + key.toString());
            pps.logFetched();
            return pps;
        }
    }

    /**
     * Does nothing when caching is off. Parameters are cleared first so the next user does not
     * inherit bound values. If the key is already cached, the new statement is not stored.
     */
    public void cacheStatement(PreparedStatementKey key, PooledPreparedStatement pps) throws SQLException {
        if (this.statementCacheEnabled) {
            synchronized(this.statementCache) {
                pps.clearParameters();
                if (!this.statementCache.containsKey(key)) {
                    // Eviction only happens when a positive limit is exactly reached. For example,
                    // with a limit of 2 and keys A and B cached, caching C first removes and
                    // closes whichever key the HashMap iterates first, then stores C.
                    if (this.maxCachedStatements > 0 && this.statementCache.size() == this.maxCachedStatements) {
                        // HashMap iteration order decides which entry goes, so this is not
                        // least-recently-used eviction.
                        Object removeCandidate = this.statementCache.keySet().iterator().next();
                        Logger.debug("Statement Cache max reached. Removing: " + removeCandidate.toString());
                        PooledPreparedStatement removeCacheItem = this.statementCache.get(removeCandidate);
                        Logger.debug("Removing: " + removeCandidate);
                        this.statementCache.remove(removeCandidate);
                        removeCacheItem.removeAndClose();
                    }

                    this.statementCache.put(key, pps);
                    Logger.trace(() -> this.statementCache.size() + " SecPreparedStatement in Cache. Put Key: " + key.toString());
                }
            }
        }

    }

    public ConnectionPool getPool() {
        return this.pool;
    }

    /**
     * Each cached statement is closed on its own; a failure is logged and the rest are still
     * closed before the cache is emptied.
     */
    protected void closeStatements() {
        if (this.statementCacheEnabled) {
            Logger.trace(() -> "SecConnection " + this.getConnectionId() + " statements in cache, close all items. Current count: " + this.statementCache.size() + " statements.");
            synchronized(this.statementCache) {
                this.statementCache.values().forEach((ps) -> {
                    try {
                        ps.close();
                    } catch (SQLException e) {
                        Logger.error(e);
                    }

                });
            }

            this.clearStatementCache();
        }

    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return this.tag;
    }

    public void setLastReturnTime(long time) {
        this.lastReturnTime = time;
    }

    public long getLastReturnTime() {
        return this.lastReturnTime;
    }

    public long getTimeSinceReturn() {
        return System.currentTimeMillis() - this.lastReturnTime;
    }

    /**
     * Afterwards no statement enters the cache, and a later returnToPool only traces the
     * connection instead of giving it back to the pool.
     */
    public void discard() {
        this.statementCacheEnabled = false;
        this.statementCache.clear();
        this.pooled = false;
    }

    private final void clearHistory() {
        this.statementTimes.clear();
        this.statementHistory.clear();
    }

    /**
     * Does nothing unless history is enabled; when it records, it also clears lastSql.
     */
    final void recordSql(String sql) {
        if (this.isHistoryEnabled()) {
            this.statementTimes.add(System.currentTimeMillis());
            this.statementHistory.add(sql);
            this.lastSql = null;
        }

    }

    final String getLastSql() {
        return this.lastSql;
    }

    private final void logHistory() {
        String his = this.getHistory();
        if (!his.isEmpty()) {
            Logger.info("SQL statements history for Connection " + this.getConnectionId() + ":" + his);
        }

    }

    private final String getHistory() {
        // Spaces in a SimpleDateFormat pattern are copied literally, so each history line starts
        // with this padding followed by hours.minutes.seconds.millis.
        return this.formatHistory("                        HH.mm.ss.SSS");
    }

    /**
     * Walks the two history lists side by side and starts every entry with a newline, so an empty
     * history gives an empty string and logHistory then writes nothing.
     */
    public String formatHistory(String timestampFormat) {
        Iterator timeIterator = this.statementTimes.iterator();
        Iterator sqlIterator = this.statementHistory.iterator();
        StringBuilder traceLog = new StringBuilder();

        while(timeIterator.hasNext()) {
            Long time = (Long)timeIterator.next();
            // A new formatter for each entry, because SimpleDateFormat holds mutable state.
            SimpleDateFormat dateFormat = new SimpleDateFormat(timestampFormat);
            String timestamp = dateFormat.format(time);
            String sql = (String)sqlIterator.next();
            traceLog.append("\n").append(timestamp).append(" ").append(sql);
        }

        return traceLog.toString();
    }

    /**
     * There is no way to turn it off again, and returnToPool does not reset it, so history stays
     * on for the life of this wrapper.
     */
    public void enableHistory() {
        this.historyEnabled = true;
    }

    public boolean isHistoryEnabled() {
        return this.historyEnabled;
    }
}
