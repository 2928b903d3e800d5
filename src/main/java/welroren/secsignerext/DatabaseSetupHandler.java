/*
 * Handles two database setup requests read from the session. The first creates the initial tables
 * and the first administrator using superuser credentials supplied by the caller. The second
 * creates tables from import scripts on one or more empty databases. Both methods validate the
 * request, look up each database by connection ID through the shared server context, and answer
 * through the inherited session with either a status 0 "OK" response or an error message built
 * from the exception. A nested runnable can end the process after a delay.
 */
package welroren.secsignerext;

import java.net.Socket;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * This class handles requests that affect the database.<br>
 */
public class DatabaseSetupHandler extends RequestHandlerBase
{
  /**
   * Waits for the configured delay and then shuts down SecPKI.
   */
  class ShutdownTask implements Runnable
  {

    /**
     * Milliseconds to wait before the process exits.
     */
    private int delayMillis;

    @Override
    public void run()
    {

      // Integer division truncates, so 2500 ms is logged as 2 seconds.
      Logger.debug("SecPKI will be shut down in " + (delayMillis / 1000) + " seconds.");

      try
      {
        // If the sleep is interrupted, the error is only logged and the exit follows at once.
        Thread.sleep(delayMillis);
      } catch (Exception exc)
      {
        Logger.error(exc);
      }
      System.exit(0);
    }
  }

  /**
   * The base constructor rejects a null context, session or socket.
   */
  public DatabaseSetupHandler(RequestContext owningServer, DbSessionConfig session, Socket socket)
  {
    super(owningServer, session, socket);
  }

  /**
   * Processes a reqCreateDatabaseUser.<br>
   * <br>
   * 
   * The reqCreateDatabaseUser asks SecPKI to create the initial tables of its
   * database and the first administrator account.
   */
  public void createDatabaseUser()
  {
    // Declared outside the try so the finally block can close whichever connections were opened
    // before a failure.
    Connection initialConnection = null;
    Connection secondConnection = null;

    try
    {
      // A request of another type fails the cast. That exception, like each validation failure
      // below, is caught and returned through sendError.
      CreateDbUserRequest request = (CreateDbUserRequest) getRequest();

      if (null == request)
        throw new ServiceException("ReqCreateDatabaseUser object missing in request.");

      String connectionId = request.getConnectionId();

      if (null == connectionId)
        throw new ServiceException("Database connection ID missing in ReqCreateDatabaseUser.");

      String dbAdminUserName = request.getUserName();

      if (null == dbAdminUserName)
        throw new ServiceException("Database administrator user name missing in ReqCreateDatabaseUser.");

      String dbAdminPassword = request.getPassword();

      if (null == dbAdminPassword)
        throw new ServiceException("Database administrator password missing in ReqCreateDatabaseUser.");

      Logger.debug("Will create the database user for connection ID " + connectionId + ".");

      // Connect to the targeted database using its super user's account, without
      // selecting the database.

      AbstractDatabase db = server.getDatabase(connectionId);

      // Setup continues only while the database still reports invalid credentials, so a database
      // that already has working credentials is refused.
      if (!db.hasInvalidCredentials())
        throw new ServiceException("The database with connection ID '" + connectionId + "' has a valid user name and password already.");

      initialConnection = db.openServerConnection(dbAdminUserName, dbAdminPassword);

      // Create the database tables.
      db.createTables(initialConnection);

      // Reopen the selected database, now with the super user's credentials.
      secondConnection = db.openDatabaseConnection(dbAdminUserName, dbAdminPassword);
      // With auto-commit off, the first administrator is written only by the explicit commit that
      // follows.
      secondConnection.setAutoCommit(false);

      db.createFirstAdmin(request.getFullName(), request.getOrgName(), secondConnection);

      secondConnection.commit();

      CreateDbUserResponse statusReport = new CreateDbUserResponse();
      statusReport.setStatusMsg("OK");
      statusReport.setStatusCode(0);

      Logger.info("Create database tables status: " + statusReport.getStatusCode() + " " + statusReport.getStatusMsg());

      sendResponse(statusReport, null);

    }
    catch (Exception err)
    {
      Logger.error(err);
      // The client gets the exception message; if getMessage returns null, the text reads "null".
      sendError("reqCreateDatabaseUser failed: " + err.getMessage());
    }
    finally
    {
      // Each connection is closed in its own try, so a failure on the first still lets the second
      // close.
      if (null != initialConnection)
      {
        try
        {
          initialConnection.close();
          Logger.debug("First admin database connection (without selected database) closed.");
        }
        catch (SQLException sqlErr)
        {
          Logger.error(sqlErr, "Could not close the first admin database connection (without selected database)");
        }
      }

      if (null != secondConnection)
      {
        try
        {
          secondConnection.close();
          Logger.debug("First admin database connection (without selected database) closed.");
        }
        catch (SQLException sqlErr)
        {
          Logger.error(sqlErr, "Could not close the first admin database connection (without selected database)");
        }
      }
    }
  }

  /**
   * Processes reqCreateDatabaseTables.<br>
   * <br>
   * 
   * reqCreateDatabaseTables asks SecPKI to create the database tables.
   */
  public void createDatabaseTables()
  {
    try
    {
      CreateDbTablesRequest request = (CreateDbTablesRequest) getRequest();

      if (null == request)
        throw new ServiceException("ReqCreateDatabaseTables object missing in request.");

      String[] connectionIds = request.getConnectionIds();

      // A null or empty ID array is rejected before any database is touched.
      if ((null == connectionIds) || (connectionIds.length < 1))
        throw new ServiceException("Database connection IDs missing in ReqCreateDatabaseTables.");

      for (String connectionId : connectionIds)
      {
        Logger.debug("Will create database tables for connection ID " + connectionId + ".");

        AbstractDatabase db = server.getDatabase(connectionId);

        // A database that already has tables stops the whole loop with an exception, and databases
        // earlier in the array keep the tables already created for them.
        if (!db.isDatabaseEmpty())
          throw new ServiceException("The database with connection ID '" + connectionId + "' contains tables already.");

        // Create the database tables from the import scripts.
        db.setInProgress(true);
        // The in-progress flag is set before the pooled connection is taken and cleared in the
        // finally, so it is reset even when the import fails.
        PooledConnection secPKI_ConnectionPool = db.getPooledConnection();
        try
        {
          db.importInitScripts(secPKI_ConnectionPool);
          // The commit runs only after the init scripts were imported; on an exception the
          // connection goes back to the pool without it.
          secPKI_ConnectionPool.commit();
        }
        finally
        {
          secPKI_ConnectionPool.returnToPool();
          db.setInProgress(false);
        }
      }

      CreateDbTablesResponse statusReport = new CreateDbTablesResponse();
      statusReport.setStatusMsg("OK");
      statusReport.setStatusCode(0);

      Logger.info("Create database tables status: " + statusReport.getStatusCode() + " " + statusReport.getStatusMsg());

      sendResponse(statusReport, null);

    }
    catch (Exception err)
    {
      Logger.error(err);
      sendError("reqCreateDatabaseTables failed: " + err.getMessage());
    }
    finally
    {
      // The session is closed after either the response or the error has been sent.
      closeSession();
    }
  }

}
