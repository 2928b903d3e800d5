/*
 * Keeps a bounded set of JDBC connections, wrapped as PooledConnection, and lends them to database
 * callers. getConnection3 reuses an idle connection after checking it, creates a new one while
 * activeCount is below maxConnections, or else removes one closed connection or waits on the
 * pool's monitor. returnConnection rolls a connection back and queues it again, and
 * closeConnection retires it for good; both call notifyAll so that waiting callers try again. The
 * idle deque, the queued, leased and all-connections sets and the counters are shared state,
 * changed inside the synchronized methods or in private helpers they call. Usage warnings and an
 * optional per-connection trace log report what the pool is doing.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.ConnectionPoolDataSource;

import oracle.jdbc.driver.OracleConnection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.common.PropertyUtil;

public class ConnectionPool
{
	/**
	 * Looked up once from db.createDataSource() on the first creation unless jdbcVersion is "1.0";
	 * while it stays null, connections come from DriverManager instead.
	 */
	private ConnectionPoolDataSource dataSource = null;
	private final String jdbcVersion;
	private final String poolName;
	private final String url;
	private final String userName;
	private final String password;
	private final int maxConnections;
	private final int maxIdleTime;
	private final int validationInterval;
	private final int maxAge;
	private final int maxCheckCounter;
	private boolean autoReset = false;
	/**
	 * Applied to each connection every time it is leased, so a change affects only later leases;
	 * the default is 0.
	 */
	private int queryTimeout;
	/**
	 * Applied only to newly created connections, and only when it is greater than 0 and the driver
	 * connection is an OracleConnection; the default -1 leaves the driver setting alone.
	 */
	private int rowPrefetch = -1;
    /**
     * FIFO of idle connections: returnConnection adds at the tail and pollIdleConnection takes
     * from the head, so the connection idle longest is reused first.
     */
    private final Deque<PooledConnection> idleConnections = new LinkedList<>();
    /**
     * Holds the same entries as idleConnections, so enqueueIdle can refuse a connection that is
     * already queued without scanning the deque.
     */
    private final Set<PooledConnection> queuedConnections = new HashSet<>();
    /**
     * Connections handed out by getConnection3 and not yet returned; returnConnection closes a
     * connection it cannot find here unless it is already queued.
     */
    private final Set<PooledConnection> leasedConnections = new HashSet<>();
	/**
	 * Physical connections counted against maxConnections; raised when one is created and lowered
	 * when one is closed or found closed and dropped.
	 */
	private int activeCount = 0;
	private int pendingRequests = 0;
	/**
	 * Grows with each successful creation and is passed to the PooledConnection constructor of the
	 * new connection.
	 */
	private int createdCount = 0;
	
	/**
	 * Maps a connection id to its list of timestamped events such as "created", "fetched" and
	 * "returned"; filled only while tracing is on.
	 */
	private final Map<String, Deque<String>> traceLog = new ConcurrentHashMap<>();
	private boolean tracing = false;

	private final boolean strictMode = true;
	
	private final ServerSettings settings;
	
    /**
     * Concurrent key set, so connectionIterator can be walked without the pool lock while the pool
     * adds or removes entries.
     */
    private final Set<PooledConnection> allConnections = ConcurrentHashMap.newKeySet();
	  

	/**
	 * Growth warnings begin only once the active count would pass this value; see logUsageWarning.
	 */
	int warnThreshold;
	int warnStep;
	/**
	 * Active count at the last growth warning; reset to 0 when usage drops below warnThreshold.
	 */
	int lastWarnCount;
	
	
	public ConnectionPool(String poolName, String url, String userName, String password, int maxConnections, int maxIdleTime,
			int validationInterval, int maxCheckCounter, int maxAge, ServerSettings settings)
	{
		this.poolName = poolName;
		this.url = url;
		this.userName = userName;
		this.password = password;
		this.maxConnections = maxConnections;
		// Two thirds of the maximum, rounded down: for maxConnections 30, (30 << 1) / 3 = 20; for
		// 10 it is 6.
		this.warnThreshold = (this.maxConnections << 1) / 3;
		// One tenth of the maximum: 3 for 30, 1 for 10, and 0 below 10, which turns off the growth
		// warnings.
		this.warnStep = this.maxConnections / 10;
		this.maxIdleTime = maxIdleTime;
		this.validationInterval = validationInterval;
		this.maxAge = maxAge;
		this.maxCheckCounter = maxCheckCounter;
		this.settings = settings;
		// settings must not be null here, and the JDBC version is read once per pool.
		this.jdbcVersion = settings.getJdbcVersion(poolName);
	}

	
	
	public String getPoolName()
	{
		return this.poolName;
	}
	

	
	/**
	 * Returns whether prepared statements should be pooled. If yes all opened prepared statements are closed when the Connection is closed.
	 */
	public boolean getAutoReset()
	{
		return autoReset;
	}

    
    public void setAutoReset(boolean autoReset)
    {
        this.autoReset = autoReset;
    }
    
    
    /**
     * Stored only; getConnection3 pushes it onto each connection as it is leased.
     */
    public void setQueryTimeout(int queryTimeout)
    {
        this.queryTimeout = queryTimeout;
    }

    public void setRowPrefetch(int rowPrefetch)
    {
        this.rowPrefetch = rowPrefetch;
    }

    

    
    /**
     * Retrieves a pooled connection for use by the database layer.
     */
    public synchronized PooledConnection getConnection3(final AbstractDatabase db) throws SQLException
    {
        PooledConnection chosen = null;
        // Counts callers inside getConnection3, including waiting ones. It is decremented when
        // getConnection3 returns or throws.
        pendingRequests++;
        try
        {
        // Loops until a connection is chosen: take a valid idle connection, else create one below
        // the limit, else drop one closed connection and retry at once, else wait() until
        // returnConnection or closeConnection notifies. wait() releases the pool lock, so others
        // can return connections meanwhile.
        do
        {
            // A drained idle queue with nothing chosen falls through to the next pass of the outer
            // loop, which may then create a connection or wait.
            if (!this.idleConnections.isEmpty())
            {
                while (!this.idleConnections.isEmpty())
                {
                    // get next pooled connection from the idle pool, if any.
                    PooledConnection candidate = pollIdleConnection();
                    if (candidate == null)
                    {
                        continue;
                    }
                    // check if connection is valid.
                    PooledConnection validated = validateConnection(candidate, db);
                    // validateConnection has already closed or dropped a rejected connection, so
                    // the loop just moves on to the next idle one.
                    if (null == validated)
                    {
                        // was removed from the pool. Try again.
                        // either due to problems or an issue on application side (already closed pool connection)
                        continue;
                    }
                    // A false result means the connection was still in the leased set while also
                    // queued; it is neither leased again nor queued again, only reported.
                    if (markLeased(validated))
                    {
                        chosen = validated;
                        break;
                    }
                    Logger.warn("SecConnectionPool \"" + this.poolName + "\": Connection " + validated.getConnectionId()
                            + " was already leased. Ignoring duplicate queue entry.");
                    logDuplicateEntry("Duplicate queue entry detected while fetching a connection", validated);
                }

                // The Exception is logged only to record the caller's stack trace.
                if (this.tracing && chosen != null)
                {
                    String id = chosen.getConnectionId();
                    
                    traceEvent(chosen, "fetched");
                    Logger.trace(() -> "SecConnectionPool \"" + poolName + "\": Fetching *again Connection: " + id);
                    Logger.warn(new Exception("Origin of getConnection"), " - Fetching *again Connection");
                }
            }
            else if (activeCount < this.maxConnections)
            {
                // Create new connection
                if (!jdbcVersion.equals("1.0") && dataSource == null)
                {
                    // try to lookup the datasource (if not already loaded)
                    dataSource = db.createDataSource();
                }
                
                // Either creation path may throw SQLException; that leaves the counters unchanged
                // and the finally block still lowers pendingRequests.
                Connection dc = null;
                if (this.dataSource == null)
                {
                    Logger.trace("Creating Connection from Driver");
                    dc = createConnection(db);
                }
                else
                {
                    Logger.trace("Creating Connection from ConnectionPoolDataSource");
                    javax.sql.PooledConnection pconn = this.dataSource.getPooledConnection();
                    dc = pconn.getConnection();
                }
                // The instanceof check uses the driver class imported at the top, while the cast
                // uses the public oracle.jdbc interface.
                if (rowPrefetch > 0)
                {
					if (dc instanceof OracleConnection)
					{
						((oracle.jdbc.OracleConnection)dc).setDefaultRowPrefetch(rowPrefetch);
					}
                }
                // The three session steps run in this order on the raw connection before it is
                // wrapped; any failure closes it, attaches a close error as suppressed and
                // rethrows, so no half-set-up connection gets counted.
                try
                {
                    db.initSession(dc);
                    db.prepareSession(dc);
                    db.applyDefaults(dc);
                }
                catch (SQLException | RuntimeException e)
                {
                    try
                    {
                        dc.close();
                    }
                    catch (SQLException closeError)
                    {
                        e.addSuppressed(closeError);
                    }
                    throw e;
                }
                // Counted only after the session setup succeeded, so failed creations leave no gap
                // in the numbers handed to PooledConnection.
                this.createdCount++;
                // Called before activeCount++, so logUsageWarning's activeCount + 1 is the count
                // including this new connection.
                logUsageWarning(true, false); 
                PooledConnection pc = new PooledConnection(dc, this, this.createdCount, true);
                if (this.settings.isConnectionHistoryEnabled())
                {
                    pc.enableHistory();
                }
                this.allConnections.add(pc);
                chosen = pc;
                // A new connection goes straight to the leased set and never passes through the
                // idle queue.
                markLeased(chosen);
                activeCount++;
                if (tracing)
                {
                    traceEvent(pc, "created");
                    Logger.trace(() -> "SecConnectionPool \"" + poolName + "\": Fetched *New* Connection: " + pc.getConnectionId());
                    Logger.trace(() -> "SecConnectionPool \"" + poolName + "\": Active Connection: Count: " + this.activeCount);
                    Logger.warn(new Exception("Origin of getConnection"), " - Fetched *New* Connection");
                }
            }
            else if (removeClosedConnections())
            {
                // Reached only at the limit with no closed connection to drop; the message lists
                // every leased connection and its holder.
                logUsageWarning(false, true);
                try
                {
                    Logger.trace(() ->"SecConnectionPool \"" + poolName + "\": maxConn reached, waiting...");
                    // An interrupt ends the wait, and the loop then checks the pool again.
                    this.wait();
                }
                catch (InterruptedException e)
                {
                }
            }
        }
        while (null == chosen);
        // These settings are applied on every lease, so changes through the setters reach reused
        // connections too.
        chosen.setStatementCacheEnabled(this.autoReset); 
        chosen.setQueryTimeout(this.queryTimeout); 
        // The thread name is kept as the tag shown in describeConnectionsInUse and in
        // duplicate-entry errors.
        chosen.setTag(Thread.currentThread().getName());
        // Set to the lease time here; describeConnectionsInUse prints it as the time the holder
        // started using the connection.
        chosen.setLastReturnTime(System.currentTimeMillis()); 
        
        return chosen;
        }
        finally
        {
            this.pendingRequests--;
        }
    }
    

   
    
    /**
     * Builds one warning text from two parts: a growth part when the count passes warnThreshold by
     * at least warnStep since the last warning, and a limit part when createPending is true. It
     * logs only when some text was added.
     */
    private final void logUsageWarning(boolean createsConnection, boolean createPending)
    {
        StringBuilder textbuffer = new StringBuilder(100);
        // The count the pool will have once the connection being asked for exists.
        int currentCount = this.activeCount + 1;

        if (currentCount < this.warnThreshold)
        {
            // reset counter
            this.lastWarnCount = 0;
        }
        else if (this.warnThreshold >= 2 && this.warnStep >= 1)
        {
            // With maxConnections 30 (threshold 20, step 3) and lastWarnCount 0, activeCount 20
            // gives 21 > 20 and 21 >= 3, so it warns and stores 21; the next warning needs 24.
            if (currentCount > this.warnThreshold && currentCount >= this.lastWarnCount + this.warnStep)
            {
                lastWarnCount = currentCount;

                // Create warning message:
                textbuffer.append(this.activeCount).append(" connection active.");
                if (createsConnection)
                {
                    textbuffer.append(" Will try to create one connection more.");
                }
                textbuffer.append(System.lineSeparator());
                textbuffer.append(describeConnectionsInUse());
            }
        }

        // Appended independently of the growth part, so a call with both flags can log both texts
        // together.
        if (createPending)
        {
            textbuffer.append("Will need to wait... Maximum reached: ");
            textbuffer.append(this.maxConnections).append(" connections allowed.");
            textbuffer.append(System.lineSeparator());
            textbuffer.append(describeConnectionsInUse());
        }

        if (textbuffer.length() > 0)
        {
            Logger.warn(textbuffer.toString());
            // also report it to the error log when running in a session thread
            if (Thread.currentThread() instanceof DbSessionConfig)
            {
                // Sent in addition to the normal warning log, only when the current thread is a
                // DbSessionConfig.
                DbSessionConfig.logError("Too many DB connections open", textbuffer.toString(), false);
            }
        }
    }
    
    
    
    /**
     * Lists every leased connection with its holder thread and lease time, under a header with the
     * leased count.
     */
    public String describeConnectionsInUse()
    {
        StringBuilder builder = new StringBuilder().append(this.leasedConnections.size()).append(" connections in use:")
                .append(System.lineSeparator());
        // A TreeSet sorts the lines as text, so they come out ordered by thread name first, and
        // identical lines appear once.
        SortedSet<String> sortedData = new TreeSet<>();
        
        for (PooledConnection pc : this.leasedConnections)
        {
            Date useDate = new Date(pc.getLastReturnTime());
            // A fresh SimpleDateFormat for each connection, from createDateFormat.
            SimpleDateFormat df = createDateFormat();

            String text = "Thread \"" + pc.getTag() + "\" using \"" + pc.getConnectionId() + "\" since " + df.format(useDate);

            sortedData.add(text);
        }
        
        for (String text : sortedData)
        {
            builder.append(text).append(System.lineSeparator());
        }
        
        return builder.toString();
    }


    /**
     * Iterates over all connections currently managed by this pool.
     * @return iterator over pooled connections; never {@code null}
     */
    public Iterator<PooledConnection> connectionIterator()
    {
        // The key set's iterator is weakly consistent, so it does not throw
        // ConcurrentModificationException while the pool changes the set.
        return this.allConnections.iterator();
    }



    /**
     * Removes the first closed connection found in the pool.
     * @return {@code true} if no closed connection was found
     */
    private final boolean removeClosedConnections()
    {
        // Stops at the first connection that reports closed or throws from isClosed, drops it,
        // lowers activeCount and returns false; getConnection3 then loops again and may create a
        // replacement without waiting.
        Iterator<PooledConnection> iterator = allConnections.iterator();
        while (iterator.hasNext())
        {
            PooledConnection pc = iterator.next();
            try
            {
                if (pc.isClosed())
                {
                    Logger.debug(() -> "SecConnectionPool \"" + this.poolName + "\": closed Connection still in Pool will be removed: " + pc.getConnectionId());
                    // false keeps it in allConnections here, because iterator.remove() below takes
                    // it out of that set.
                    discardConnection(pc, false);
                    activeCount--;
                    iterator.remove();
                    return false;  // NOTE: Iterator.remove() is ok here. We return anyway
                }
            }
            catch (SQLException e)
            {
                Logger.error("SecConnectionPool \"" + this.poolName + "\": Connection will be removed from Pool: " + pc.getConnectionId());
                discardConnection(pc, false);
                activeCount--;
                iterator.remove();
                return false;  // NOTE: Iterator.remove() is ok here. We return anyway
            }
        }
        return true;
    }


    /**
     * Returns pc if it may be lent, or null after closing or dropping it. It runs the
     * version-table query unless db.isInProgress(), then retires the connection by idle time, then
     * by age, then by the value from pc.nextStatementId(), testing at most one of these.
     */
    private final PooledConnection validateConnection(PooledConnection pc, AbstractDatabase db)
    {
        PooledConnection chosen = pc;
        long t1 = System.nanoTime();
        
        // While db reports it is in progress, the test query is skipped and only the limit checks
        // below apply.
        if(!db.isInProgress())
        {
           try
            {
                // check the connection by querying the version table
                Statement stat = pc.createStatement();
                db.executeQuery(stat, "SecPKIDBVersion");
                stat.close();
            }
            catch (SQLException e)
            {
                // A failed query marks the connection as rejected; the else branch at the end
                // closes it.
                chosen = null;
                Logger.trace(() -> "Connection " + pc + " failed after fetching from Pool and will no longer be used. Exception: " + e.getMessage());
            }
        }
        long t2 = System.nanoTime();
        Logger.trace(() ->"Checking for the presence of Version table took " + (t2 - t1) / 1E6
                + " miliseconds.");

        
        if (null != chosen)
        {

            final long ageMillis = pc.getAgeMillis();
            Logger.trace(() ->"Connection " + pc + " Age: " + ageMillis / 1000);

            // nextStatementId() is called on every validation, and its result is compared with
            // maxCheckCounter below.
            final int checkCounter = pc.nextStatementId();
            Logger.trace(() ->"Connection " + pc  + " Check Counter: " + checkCounter);

            final long ageIdle = pc.getIdleTime();
            Logger.trace(() ->"Connection " + pc  + " Age Idle: " + ageIdle);

            // Seconds are compared with integer division: with maxIdleTime 300, an idle time of
            // 300999 ms gives 300 and is kept, while 301000 ms gives 301 and is closed. An idle
            // time of 0 or less is never closed here.
            if (ageIdle > 0 && ageIdle / 1000 > this.maxIdleTime)
            {
                try
                {
                    closeConnection(" ( ageIdle = " + (ageIdle / 1000) + " Seconds)", pc);
                    chosen = null;
                }
                catch (SQLException e)
                {
                    chosen = null;
                    Logger.error("ERROR: SecConnectionPool \"" + this.poolName + "\": " + e.getMessage());
                }
            }
            else if (this.maxAge > 0 && ageMillis / 1000 > this.maxAge)
            {
                try
                {
                    closeConnection(" ( age = " + (ageMillis / 1000) + " Seconds)", pc);
                    chosen = null;
                }
                catch (SQLException e)
                {
                    chosen = null;
                    Logger.error("ERROR: SecConnectionPool \"" + this.poolName + "\": " + e.getMessage());
                }
            }
            else if (this.maxCheckCounter > 0 && checkCounter > this.maxCheckCounter)
            {
                try
                {
                    closeConnection(" ( checkCounter = " + checkCounter +")", pc);
                    chosen = null;
                }
                catch (SQLException e)
                {
                    chosen = null;
                    Logger.info("ERROR: SecConnectionPool \"" + this.poolName + "\": " + e.getMessage());
                }
            }
            else
            {
    
                try
                {
                    // Reached only when all limits pass; a connection found closed is dropped from
                    // every set and uncounted, without another close call.
                    if (chosen.isClosed())
                    {
                        // pooled connection was closed. Throw it away ...
                        Logger.trace(() ->"SecConnectionPool \"" + this.poolName + "\": remove from pool already closed Connection: " + pc.getConnectionId());
                        discardConnection(pc, true);
                        activeCount--;
                        chosen = null;
                    }
                }
                catch (java.sql.SQLException e)
                {
                    chosen = null;
                    Logger.error("SecConnectionPool \"" + this.poolName + "\": " + e.getMessage());
                }
            }
        }
        else
        {
            try
            {
                // Closes the connection whose test query failed; an error from closing is only
                // logged and null is still returned.
                closeConnection("Checking for the presence of Version table failed.", pc);
            }
            catch (SQLException e)
            {
                Logger.error("ERROR: SecConnectionPool \"" + this.poolName + "\": " + e.getMessage());
            }
        }
        return chosen;
    }

    
    


    /**
     * Creates a new database connection. Does not add the new connection to the pool!
     * 
     * @return the newly created connection object.
     * @throws SQLException
     *             when creation of the connection is not possible.
     */
    final Connection createConnection(final AbstractDatabase db) throws SQLException
    {
        // The elapsed time covers building the properties, db.configureProperties and the
        // DriverManager call.
        long start = System.currentTimeMillis();
        PropertyUtil dbProperties = buildProperties(db, this.userName, this.password);
        // db may add or change driver properties for this pool after the credentials are set.
        db.configureProperties(this.settings, this.poolName, dbProperties);
        Connection conn = DriverManager.getConnection(this.url, dbProperties);
        long millis = System.currentTimeMillis() - start;
        Logger.trace(() -> "SecConnectionPool \"" + poolName + "\": Created the new connection \"" + conn.toString() + "\" in " + millis + " milli seconds.");
       
        // Log level rises with creation time: 40 ms logs nothing extra, 80 ms logs at trace, 200
        // ms at info and 600 ms as a warning.
        if (millis > 500)
        {
            Logger.warn(() -> describeCreationTime(millis));
        }
        else if (millis > 150)
        {
            Logger.info(() -> describeCreationTime(millis));
        }
        else if (millis > 50)
        {
            Logger.trace(() -> describeCreationTime(millis));
        }
        return conn;
    }

    
    private final String describeCreationTime(long millis)
    {
        return "It took the JDBC driver " + millis + " milli seconds to create a new database connection.";
    }

    
    /**
     * Creates a new database connection. Does not add the new connection to the pool!
     * 
     * @return the newly created connection object.
     * @throws SQLException
     *             when creation of the connection is not possible.
     */
    public Connection createConnectionForUser(final String sUrl, final AbstractDatabase db, final String user, final String passwd)
            throws SQLException
    {
        // The connection uses the given URL and credentials and is not counted, queued or tracked
        // by this pool.
        PropertyUtil dbProperties = buildProperties(db, user, passwd);
        db.configureProperties(this.settings, this.poolName, dbProperties);
        Connection conn = DriverManager.getConnection(sUrl, dbProperties);
        Logger.debug(() -> "SecConnectionPool \"" + poolName + "\": Created a new connection for user '" + user + "': " + conn.toString());
        return conn;
    }

    
    /**
     * A null user or password becomes an empty string with a warning when db allows it, and throws
     * SQLException otherwise; the user is checked before the password.
     */
    private static PropertyUtil buildProperties(AbstractDatabase db, String user, String passwd) throws SQLException
    {
        PropertyUtil props = new PropertyUtil();
        if (user != null)
        {
            props.setProperty("user", user);
        }
        else
        {
            if (!db.allowsEmptyUser())
            {
                throw new java.sql.SQLException("Database Username not set in properties.");
            }
            // only warn, do not throw an exception here
            Logger.warn("Database Username not set in properties. Setting Username to an empty string." + db.getSettingsSummary());

            props.setProperty("user", "");

        }
        
        if (passwd != null)
        {
            props.setProperty("password", passwd);
        }
        else
        {
            if (!db.allowsEmptyPassword())
            {
                throw new java.sql.SQLException("Database Password not set in properties.");
            }
            // only warn, do not throw an exception here
            Logger.warn("Database Password not set in properties. Setting Password to an empty string." + db.getSettingsSummary());
            props.setProperty("password", "");
        }
        return props;
    }
    

   
    /**
     * Only a connection still in the leased set goes back into the idle queue, after a rollback. A
     * duplicate return of a queued connection is logged and ignored, any other unleased or
     * non-reusable connection is closed, and null throws NullPointerException.
     */
    public synchronized void returnConnection(PooledConnection pc) throws SQLException
    {
        if (pc != null)
        {
            // Called before any check, so it also runs for connections that end up being closed or
            // ignored.
            pc.markUsed();
            
            if (pc.isReusable())
            {
                if (!this.leasedConnections.remove(pc))
                {
                    if (this.queuedConnections.contains(pc))
                    {
                        Logger.warn("SecConnectionPool \"" + this.poolName + "\": Duplicate return ignored for already queued Connection "
                                + pc.getConnectionId());
                        logDuplicateEntry("Duplicate return of already queued connection", pc);
                        return;
                    }
                    // Neither leased nor queued, so the pool closes it for good and does not queue
                    // it again.
                    closeConnection("Connection was returned but is not marked as leased", pc);
                    return;
                }
                Logger.trace(() -> "SecConnectionPool \"" + this.poolName + "\": rollback pending statements before Return to pool Connection: " + pc.getConnectionId());
                // Rolled back before re-queuing so the next borrower does not inherit uncommitted
                // work. If rollback throws, the connection is closed instead of being queued.
                try
                {
                    pc.rollback();
                }
                catch (SQLException e)
                {
                    try
                    {
                        closeConnection("Rollback failed on return", pc);
                    }
                    catch (SQLException closeError)
                    {
                        e.addSuppressed(closeError);
                    }
                    throw e;
                }

                // false should not occur right after removal from the leased set, but if it does
                // the connection is left out of both sets.
                if (this.enqueueIdle(pc))
                {
                    if (tracing)
                    {
                        traceEvent(pc, "returned");
                        Logger.trace(() ->"SecConnectionPool \"" + this.poolName + "\": Return to pool Connection: " + pc.getConnectionId());
                        Logger.trace(() ->"SecConnectionPool \"" + this.poolName + "\": Active Connection: Count: " + this.activeCount);
                        traceSessionCount();
                        Logger.warn(new Exception("Origin of Close Pooled Connection"), " - Return to Pool");
                    }
                    // Wakes callers waiting in getConnection3 so they can take this idle
                    // connection.
                    notifyAll();
                }
                else
                {
                    Logger.warn("SecConnectionPool \"" + this.poolName + "\": Duplicate return ignored for Connection " + pc.getConnectionId());
                    logDuplicateEntry("Duplicate return of pooled connection", pc);
                    return;
                }
            }
            else
            {
                // Covers connections marked not reusable, for example by rollbackConnection after
                // a failed rollback.
                this.closeConnection("Connection no longer reusable", pc);
            }
        }
        else
        {       
            // Always throws here, because pc is null in this branch.
            Objects.requireNonNull(pc, "Cannot close pooled database connection. Connection is null.");
        }
    }
    

    
    /**
     * Removes the connection from every set before looking at its physical state, so it is never
     * handed out again even if closing fails. A connection that is already closed is not counted
     * down a second time.
     */
    public synchronized void closeConnection(String reason, PooledConnection pc) throws SQLException
    {
        Objects.requireNonNull(pc, "Cannot close database connection final. Connection is null.");
        
        Logger.trace(() ->"SecConnectionPool \"" + this.poolName + "\": Connection final close: " + pc.getConnectionId() + " Reason: " + reason);
        
        // true also removes it from allConnections, so connectionIterator no longer returns it.
        discardConnection(pc, true);



        Connection jdbcConn = pc.getPhysicalConnection();
        // An already closed physical connection returns early without lowering activeCount, which
        // keeps a double close from counting the same connection twice.
        if (jdbcConn.isClosed())
        {
            Logger.warn("SecConnectionPool \"" + this.poolName + "\": ignoring duplicate final close for already closed Connection " + pc.getConnectionId());
            notifyAll();
            return;
        }
        activeCount--;
        if (tracing)
        {
            traceEvent(pc, "returned");
            Logger.trace(() ->"SecConnectionPool \"" + this.poolName + "\": Active Connection: Count: " + this.activeCount);
            traceSessionCount();
            Logger.warn(new Exception("Origin of Connection"), " final close");
        }
        
        String dbtype = this.settings.getDatabaseType(this.poolName);
        if (!dbtype.isEmpty() || dbtype.startsWith("db2"))
        {
            pc.rollback();
        }
        
        // With autoReset on, the wrapper's open statements are closed before the physical
        // connection.
        if (this.autoReset)
        {
        	pc.closeStatements();
        }
        
        jdbcConn.close();
        // The freed slot lets a waiting getConnection3 call create a new connection.
        notifyAll();
    }
    
    
    /**
     * Logs the number of sessions the database reports for the pool user.
     */
    private final void traceSessionCount()
    {
        // Opens a separate connection with the trace user's credentials, counts the v$session rows
        // for the pool's user name in upper case, and logs the count at trace level. Errors are
        // only traced, and nothing happens when no trace user is configured.
        String dbtype = this.settings.getDatabaseType(this.poolName);
        if (!dbtype.isEmpty() || dbtype.equals("oracle"))
        {
            String secondUser = this.settings.getTraceUser(this.poolName);
            if (!secondUser.isEmpty())
            {
                String secondPassword = this.settings.getTracePassword(this.poolName);
                String sessionUser = this.userName.toUpperCase();
                String dbstatement = "select count(*) from v$session where username = ?";
                try
                {
                    PropertyUtil props = new PropertyUtil();
                    props.setProperty("user", secondUser);
                    props.setProperty("password", secondPassword);
                    String driverUrl = this.url;  
                    // The count is read through a connection of its own, not one taken from the
                    // pool.
                    Connection conn = DriverManager.getConnection(driverUrl, props);
                    try
                    {
                    // This wrapper is not added to any pool set and does not change activeCount;
                    // the finally block closes its physical connection.
                    PooledConnection tracePc = new PooledConnection(conn, this, this.createdCount, true); 
                    PreparedStatement stat = tracePc.prepareStatement(dbstatement);
                    stat.setString(1, sessionUser);
                    ResultSet rs = stat.executeQuery();
                    if (rs.next())
                    {
                        int count = rs.getInt(1);
                        Logger.trace(() -> "Database reports " + count + " Connections for User \"" + this.userName + "\".");
                    }
                    stat.close();
                    }
                    finally
                    {
                        conn.close();
                    }
                }
                catch (java.sql.SQLException e)
                {
                    Logger.trace(() -> "*** Pool Tracing Error *** with Statement \""
                            + dbstatement + "\" and User \"" + secondUser + "\": " + e.getMessage());
                }
            }


        }
    }
    
    
    /**
     * A failed rollback marks the connection as not reusable, so a later returnConnection closes
     * it instead of queuing it, and the error is rethrown.
     */
    public synchronized void rollbackConnection(PooledConnection pc) throws SQLException
    {
        try
        {
            pc.getPhysicalConnection().rollback();
        }
        catch (SQLException e)
        {
            pc.setReusable(false);
            if (tracing)
            {
                Logger.trace(() ->"SecConnectionPool \"" + this.poolName + "\": Error in rollback Connection " + pc.getConnectionId());
                Logger.trace(() ->"SecConnectionPool \"" + this.poolName + "\": Active Connections: " + this.activeCount);
            }
            throw e;
        }
    }
    
    

    public int getMaxConnections()
    {
        return this.maxConnections;
    }

    public int getIdleCount()
    {
        return this.idleConnections.size();
    }
    
    
    public int getActiveCount()
    {
        return activeCount;
    }

    
    public int getPendingRequests()
    {
        return this.pendingRequests;
    }

    /**
     * Removes a connection from the idle queue and returns it for use.
     * @return connection or {@code null} when queue is empty
     */
    @Nullable
    private final PooledConnection pollIdleConnection()
    {
        // Removes the head from the deque and from queuedConnections together, so the two never
        // get out of step.
        if (this.idleConnections.isEmpty())
        {
            return null;
        }
        PooledConnection connection = this.idleConnections.removeFirst();
        this.queuedConnections.remove(connection);
        return connection;
    }
    
    

    /**
     * Adds a connection to the idle queue if it is not already present.
     * @param entry the connection that should wait for reuse
     */
    private final boolean enqueueIdle(@NotNull PooledConnection entry)
    {
        Objects.requireNonNull(entry, "Cannot add connection to queue. Connection is null.");

        // Returns false and leaves the deque alone when the connection is already queued; returns
        // true once it is appended at the tail.
        if (!this.queuedConnections.add(entry))
        {
            return false;
        }
        this.idleConnections.addLast(entry);
        return true;
    }

    /**
     * Marks a connection as leased. Returns true if the connection had not been marked before.
     */
    private final boolean markLeased(@NotNull PooledConnection entry)
    {
        Objects.requireNonNull(entry, "Cannot mark database connection as leased. Connection is null.");

        return this.leasedConnections.add(entry);
    }

    /**
     * Removes a connection from the idle queue and the leased set, and if requested
     * also from the set of all connections of this pool.
     */
    private final void discardConnection(@NotNull PooledConnection entry, boolean closePhysical)
    {
        Objects.requireNonNull(entry, "Cannot remove connection from queue. Connection is null.");
        // Loops until no copy is left in the deque, since LinkedList.remove drops only the first
        // occurrence.
        while (this.idleConnections.remove(entry)) { }
        this.queuedConnections.remove(entry);
        this.leasedConnections.remove(entry);
        // false is used only by removeClosedConnections, whose iterator removes the entry from
        // allConnections itself.
        if (closePhysical)
        {
            this.allConnections.remove(entry);
        }
    }
    
    

    /**
     * Logs an error with a new Exception so the stack of the caller that caused the duplicate is
     * kept, together with the connection's tag, id and last lease time.
     */
    private static void logDuplicateEntry(@NotNull String reason, @NotNull PooledConnection entry)
    {
        Objects.requireNonNull(reason, "Cannot log connection pool origin. Reason is null.");
        Objects.requireNonNull(entry, "Cannot log connection pool origin. conn is null.");

        // Unlike createDateFormat, this pattern includes milliseconds.
        SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss:SSS");
        Logger.error("There was a duplicated connection pool entry, which indicates a programming error in Thread \"" + entry.getTag() + "\" using \""
                + entry.getConnectionId() + "\" Fetched: " + df.format(entry.getLastReturnTime()), new Exception(reason));
    }
    
 

   
    public void enableTracing()
    {
        this.tracing = true;
    }
    
    
    /**
     * Returns "{" then for each connection id "id=" followed by its events joined by newlines and
     * a newline, then "}". ConcurrentHashMap gives no order among ids.
     */
    public synchronized String dumpTraceLog()
    {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Deque<String>> entry : traceLog.entrySet())
        {
            sb.append(entry.getKey()).append('=').append(String.join("\n", entry.getValue())).append('\n');
        }
        return sb.append('}').toString();
    }
    
    
    final void traceEvent(PooledConnection pc, String event)
    {
    	Date now;
    	// A "created" event is stamped with the connection's creation time; every other event uses
    	// the current time.
    	if ("created".equals(event))
    	{
    		now = new Date(pc.createdTime);
    	}
    	else
    	{
    		now = new Date(System.currentTimeMillis());
    	}
    	
    	// Each connection's list is created on its first event, and later events are appended in
    	// the order they happen.
    	this.traceLog.computeIfAbsent(pc.getConnectionId(), id -> new LinkedList<>()).addLast(event + " " + createDateFormat().format(now));	
    }
    
    
    
    public boolean getTracing()
    {
        return this.tracing;
    }
    
    
    /**
     * Second precision, used by describeConnectionsInUse and traceEvent; a new instance is
     * returned on every call.
     */
    private static SimpleDateFormat createDateFormat()
    {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    }

    
    
}
