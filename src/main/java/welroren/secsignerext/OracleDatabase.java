/*
 * Adapts the shared database layer to Oracle. Connections come from an
 * OracleConnectionPoolDataSource built from the settings for one connection ID, with Oracle Net
 * security properties added. Each session's current schema is then set to the configured schema,
 * which the constructor requires to equal the login user. Values pass between Java objects and
 * Oracle driver types in two directions: setTypedParameter and setNullParameter bind them by a
 * numeric type code, and setAttributeValue converts driver results back through reflection.
 * Batched writes use the driver's update batching: executeBatchRow arms and queues rows, and
 * sendPendingBatch flushes whatever is left. Failures are classified by the ORA- code in the
 * exception message, and generated keys come from per-table sequences.
 */
package welroren.secsignerext;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

import javax.sql.ConnectionPoolDataSource;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.pool.OracleConnectionPoolDataSource;
import oracle.sql.DATE;
import oracle.sql.NUMBER;
import oracle.sql.TIMESTAMPTZ;

import welroren.common.PropertyUtil;

public class OracleDatabase extends AbstractDatabase
{

  /** Set once readScriptStatement has read a PL/SQL block. */
  private boolean plSqlBlockFound;

  protected OracleDatabase (ServerSettings props, RequestContext session, String connId, String alwaysNull) throws SQLException, MalformedURLException, IOException
  {

    // validateSchemaUser is static so it can run inside the super call, which means a mismatched
    // schema and user fails before the base class is built. The true it returns is only reached
    // when the check passes.
    super (props, session, connId, alwaysNull, validateSchemaUser (props, connId));

  }

  /**
   * Reads schema and user for connId and throws SQLException if either is null or if they differ
   * ignoring case. For example, "signer" and "SIGNER" pass, while "signer" and "admin" throw.
   */
  private static boolean validateSchemaUser (ServerSettings props, String connId) throws SQLException
  {

    String schema = props.getJdbcSchema (connId);

    if (null == schema)
      throw new SQLException ("Could not get the Oracle schema. Check properties file.");

    String user = props.getJdbcUser (connId);

    if (null == user)
      throw new SQLException ("Could not get the Oracle user. Check properties file.");

    if (!user.equalsIgnoreCase (schema))
      throw new SQLException ("The configured Oracle database user \"" + user + "\" is not identical to the configured schema \"" + schema + "\" for connection ID \"" + connId
                              + "\".");

    return true;

  }


  /**
   * Reports the configured JDBC URL of this connection as the database type string.
   */
  public String getDbType ()
  {

    return getSettings ().getJdbcUrl (getConnectionId ());

  }


  /**
   * With an auto-increment column, the value list opens with the expression from
   * getNextValueExpression so the key is the first value. Otherwise the list opens with a bare
   * parenthesis.
   */
  public String getValuesPrefix (Entity entity, String quotedCommaSeparatedFields, boolean hasAutoInc)
  {

    if (hasAutoInc)
      return "(" + getNextValueExpression (entity, quotedCommaSeparatedFields, true) + ",";
    else
      return "(";

  }

  /**
   * When enclosed is true, appends the quoted schema, the given attribute name and ".NEXTVAL,".
   * When it is false, only "(" is returned.
   */
  public String getNextValueExpression (Entity entity, String autoIncAttr, boolean enclosed)
  {

    String result = "(";

    String schema = quoteIdentifier (getSettings ().getJdbcSchema (getConnectionId ()));

    if (enclosed)
      result += schema + "." + autoIncAttr + ".NEXTVAL,";

    return result;

  }


  /**
   * Expects params[0] to hold an oracle.sql.BLOB and replaces it with the byte content before
   * calling the setter. The returned value is the BLOB length, or 0 if the length could not be
   * read.
   */
  public int readBlobAttribute (Object obj, Method attrSetter, Object[] params, Connection conn)
  {

    // post process BLOB-Attributes
    oracle.sql.BLOB blob = (oracle.sql.BLOB) params[0];
    byte[] data = null;
    int result = 0;

    try
    {

      // BLOB positions in getBytes start at 1, and the length is narrowed to int, so the content
      // is read in one call.
      result = (int) blob.length ();
      logJdbc ("-- BLOB length: " + result, 2, Logger.DEBUG);

      // An empty BLOB leaves data null, so the setter receives null rather than an empty array.
      if (result > 0)
      {

        data = new byte[result];
        data = blob.getBytes (1, result);

      }

    }
    catch (Exception e)
    {

      Logger.error (e);

    }

    // Even if reading failed, params[0] is overwritten with null so the setter never sees the
    // driver object.
    params[0] = data;

    try
    {

      // A failed setter call is logged at info level and not rethrown, so the caller still gets
      // the length.
      attrSetter.invoke (obj, params);

    }
    catch (Exception e)
    {

      Logger.info ("Error on setting LOB-attribute: " + attrSetter.getName () + " in " + obj.getClass ().getName ());

    }

    return result;

  }


  /**
   * Delegates to the base insert and only changes how a missing sequence is reported. ORA-02289
   * becomes a ServiceException that names resultFastFwdStmt as the sequence. Every other
   * SQLException is rethrown unchanged.
   */
  @Override public long executeInsert (Object origObj, PreparedStatement stmt, String sqlString, String resultColumnName, String resultFastFwdStmt, Connection conn)
    throws SQLException, ServiceException
  {

    try
    {

      return super.executeInsert (origObj, stmt, sqlString, resultColumnName, resultFastFwdStmt, conn);

    }
    catch (SQLException e)
    {

      if (e.getMessage ().contains ("ORA-02289"))
      { // ORA-02289 is sequence does not exist...

        String msg = "Sequence " + resultFastFwdStmt + " is missing in Oracle database.";
        throw new ServiceException (msg, e);

      }

      throw e;

    }

  }

  /**
   * Binds o at position idx according to the type code. Oracle-specific setters need the driver
   * statement, so a PooledPreparedStatement wrapper is unwrapped through getDelegate. Codes
   * without a case go to setObject.
   */
  public void setTypedParameter (PreparedStatement prepStmt, int idx, Object o, int type) throws SQLException
  {

    OraclePreparedStatement s;

    switch (type)
    {

      // java.util.Date, stored as TIMESTAMPTZ
      case 5:

        // The Date becomes a Timestamp with the same epoch milliseconds, and then a TIMESTAMPTZ
        // built on the statement's connection so a time zone is stored with the value.
        Date aux = (Date) o;
        logJdbc (() -> "-- creating java sql Timestamp for Date: " + aux.getTime (), 2, Logger.DEBUG);
        Timestamp ts = new java.sql.Timestamp (aux.getTime ());
        logJdbc (() -> "-- creating oracle sql TIMESTAMPTZ for java sql Timestamp: " + ts, 2, Logger.DEBUG);
        TIMESTAMPTZ tstz = new TIMESTAMPTZ (prepStmt.getConnection (), ts);

        // Any statement that is not a driver statement is assumed to be a PooledPreparedStatement,
        // and its delegate must be an OraclePreparedStatement.
        if (prepStmt instanceof OraclePreparedStatement)
        {

          s = (OraclePreparedStatement) prepStmt;

        }
        else
        {

          s = (OraclePreparedStatement) ((PooledPreparedStatement) prepStmt).getDelegate ();

        }

        logJdbc (() -> {
          try
          {

            return "-- setting TIMESTAMPTZ with oracle sql TIMESTAMPTZ with date: " + tstz.dateValue (prepStmt.getConnection ()) + " " + tstz.getTimeZone ();

          }
          catch (SQLException e)
          {

            return e.toString ();
          }
        }, 2, Logger.DEBUG);

        // setTIMESTAMPTZ exists only on OraclePreparedStatement, which is why the unwrapping above
        // is needed.
        s.setTIMESTAMPTZ (idx, tstz);
        break;


      // byte array
      case 6:

        byte[] data = (byte[]) o;
        // The stream length is passed so the driver knows how many bytes to read from the array.
        prepStmt.setBinaryStream (idx, new ByteArrayInputStream (data), data.length);
        break;


      // number, stored as Oracle NUMBER
      case 7:

        // Both branches return directly instead of breaking, and the effect is the same because
        // nothing follows the switch.
        NUMBER number = new NUMBER (o);

        if (prepStmt instanceof OraclePreparedStatement)
        {

          ((OraclePreparedStatement) prepStmt).setNUMBER (idx, number);
          return;

        }
        else
        {

          s = (OraclePreparedStatement) ((PooledPreparedStatement) prepStmt).getDelegate ();
          s.setNUMBER (idx, number);
          return;

        }
      case 8:
        prepStmt.setBigDecimal (idx, (BigDecimal) o);
        break;

      // binary value, stored as Base64 string
      case 12:
        // Binary values are stored as a Base64 string. setAttributeValue decodes them back when
        // the setter takes SortableBytes.
        byte[] dummy = ((BinaryValue) o).getBytes ();
        String encoded = new String (Base64Codec.encode (dummy, false), StandardCharsets.UTF_8);
        logJdbc (() -> "setObject Base64 encoding byte array col=" + idx + ", in=" + HexUtil.toHex (dummy) + ", out=" + encoded, 2, Logger.DEBUG);
        prepStmt.setString (idx, encoded);
        break;

      case 200:
        // Enum-like business types are stored by their numeric id, and BoTypeEnum.fromValue
        // restores them on read.
        prepStmt.setLong (idx, ((BoTypeEnum) o).getId ().longValue ());
        break;

      default:
        prepStmt.setObject (idx, o);

    }

  }

  /**
   * Chooses the SQL type for setNull from the same type codes that setTypedParameter uses. Codes
   * with no case fall back to JAVA_OBJECT.
   */
  public void setNullParameter (PreparedStatement prepStmt, int idx, int type) throws SQLException
  {

    // call setNull with correct type param according to setTypedParameter method

    switch (type)
    {

      // Codes 2, 9 and 10 share INTEGER, and codes 4 and 12 share VARCHAR because Base64 binary
      // values are stored as strings.
      case 2:
      case 9:
      case 10:
        prepStmt.setNull (idx, Types.INTEGER);
        break;

      case 3:
        prepStmt.setNull (idx, Types.DOUBLE);
        break;

      case 4:
      case 12:
        prepStmt.setNull (idx, Types.VARCHAR);
        break;

      // Code 5 values are bound as TIMESTAMPTZ when present, but a null uses the DATE type.
      case 5:
        prepStmt.setNull (idx, Types.DATE);
        break;

      case 6:
        prepStmt.setNull (idx, Types.BLOB);
        break;

      case 13:
        prepStmt.setNull (idx, Types.TIMESTAMP);
        break;

      case 14:
        prepStmt.setNull (idx, Types.BIGINT);
        break;

      default:
        prepStmt.setNull (idx, Types.JAVA_OBJECT);

    }

  }

  /**
   * Converts the driver value in objArray[0] to what setter m expects and then invokes m on obj.
   * It runs in three stages: date and time driver types by class name, then SortableBytes and
   * BoTypeEnum targets by parameter type, then a BigDecimal narrowing. objArray[0] must not be
   * null because its class is read first.
   */
  public void setAttributeValue (Method m, Object obj, Object[] objArray, Connection conn)
  {

    Class<?>[] parmCl;

    logJdbc (() -> "setAttribute: " + m.getName () + " : " + objArray[0].getClass () + " = " + objArray[0], 2, Logger.DEBUG);

    // A switch on the class name handles the oracle.sql types without needing instanceof checks
    // for each one.
    String className = objArray[0].getClass ().getName ();
    parmCl = m.getParameterTypes ();

    switch (className)
    {

      case "oracle.sql.DATE":
        logJdbc (() -> "setAttribute converting oracle.sql.DATE to java.sql.Date " + m.getName (), 2, Logger.DEBUG);

        oracle.sql.DATE oracleDate = (oracle.sql.DATE) objArray[0];

        try
        {
          Class<? extends DATE> oracleDateClass = oracleDate.getClass ();
          // The raw bytes are fetched and converted through reflection with getBytes followed by a
          // toDate or toTimestamp call that takes those bytes.
          Method getBytes = oracleDateClass.getMethod ("getBytes");
          byte[] bytes = null;

          try
          {

            bytes = (byte[]) getBytes.invoke (oracleDate);

          }
          catch (Exception e)
          {

            // If the bytes cannot be read, the value becomes null and the conversion step is
            // skipped.
            objArray[0] = null;

          }

          if (bytes != null)
          {
            // For DATE, toDate turns the raw bytes into a java.sql.Date whatever the setter's
            // parameter type is.
            Method dateCast = oracleDateClass.getMethod ("toDate", byte[].class);
            objArray[0] = dateCast.invoke (oracleDate, bytes);

          }
        }
        catch (Exception e)
        {

          logJdbc ("Oracle DATE conversion failed." + e.getMessage (), 0, 0);
          Logger.error (e);

        }
        break;

      case "oracle.sql.TIMESTAMP":

        logJdbc (() -> "setAttribute converting oracle.sql.TIMESTAMP to java.sql.Date " + m.getName (), 2, Logger.DEBUG);

        Object oracleTimeStamp = objArray[0];

        try
        {

          Class<?> oracleTimeStampClass = oracleTimeStamp.getClass ();
          Method getBytes = oracleTimeStampClass.getMethod ("getBytes");
          byte[] bytes = null;

          try
          {

            bytes = (byte[]) getBytes.invoke (oracleTimeStamp);

          }
          catch (Exception e)
          {

            objArray[0] = null;

          }

          if (bytes != null)
          {

            // For TIMESTAMP, both branches call toTimestamp, so the result is a java.sql.Timestamp
            // for any parameter type.
            if (parmCl[0].equals (Timestamp.class))
            {

              Method cast = oracleTimeStampClass.getMethod ("toTimestamp", byte[].class);

              objArray[0] = cast.invoke (oracleTimeStamp, bytes);

            }
            else
            {

              Method cast = oracleTimeStampClass.getMethod ("toTimestamp", byte[].class);

              objArray[0] = cast.invoke (oracleTimeStamp, bytes);

            }

          }

        }
        catch (Exception e)
        {

          logJdbc (() -> "Oracle TIMESTAMP conversion failed." + e.getMessage (), 0, 0);
          Logger.error (e);

        }
        break;

      case "oracle.sql.TIMESTAMPTZ":

        logJdbc (() -> "setAttribute converting oracle.sql.TIMESTAMPTZ to java.sql.Timestamp " + m.getName (), 2, Logger.DEBUG);

        Object oracleTimeStampTZ = objArray[0];

        try
        {

          Class<?> oracleTimeStampTZClass = oracleTimeStampTZ.getClass ();
          Method getBytes = oracleTimeStampTZClass.getMethod ("getBytes");
          byte[] bytes = null;

          try
          {

            bytes = (byte[]) getBytes.invoke (oracleTimeStampTZ);

          }
          catch (Exception e)
          {

            objArray[0] = null;

          }

          if (bytes != null)
          {

            // TIMESTAMPTZ conversion needs conn as well as the bytes. A java.util.Date setter gets
            // toDate, and any other setter gets toTimestamp.
            if (parmCl[0].equals (Timestamp.class))
            {

              Method cast = oracleTimeStampTZClass.getMethod ("toTimestamp", Connection.class, byte[].class);

              objArray[0] = cast.invoke (oracleTimeStampTZ, conn, bytes);

            }
            else if (parmCl[0].equals (Date.class))
            {

              // The exact class Date.class is required here, so a setter that takes Timestamp
              // matches the earlier branch and not this one.
              Method cast = oracleTimeStampTZClass.getMethod ("toDate", Connection.class, byte[].class);

              objArray[0] = cast.invoke (oracleTimeStampTZ, conn, bytes);

            }
            else
            {

              Method cast = oracleTimeStampTZClass.getMethod ("toTimestamp", Connection.class, byte[].class);

              objArray[0] = cast.invoke (oracleTimeStampTZ, conn, bytes);

            }

          }
        }
        catch (Exception e)
        {

          logJdbc ("() -> Oracle TIMESTAMPTZ conversion failed." + e.getMessage (), 0, 0);
          Logger.error (e);

        }
        break;

    }

    // This runs after the switch, so it sees the string read from the column. Base64 text is
    // decoded and wrapped, which reverses code 12 in setTypedParameter.
    if (parmCl[0] == SortableBytes.class)
    {

      // Base64 string to SortableBytes
      logJdbc (() -> "setAttribute Base64 decoding byte array " + m.getName (), 2, Logger.DEBUG);
      byte[] dummy = Base64Codec.decode ((String) objArray[0]);

      objArray[0] = new SortableBytes (dummy);

    }
    else if (BoTypeEnum.class.isAssignableFrom (parmCl[0]))
    {
      // convert the stored value to the BoTypeEnum on read

      objArray[0] = BoTypeEnum.fromValue (BooleanUtil.convert (objArray[0], Integer.class), parmCl[0]);

    }

    // check if conversion is needed for current ora driver
    String paramTypeKey = parmCl[0].getName ();
    // num only decides which log lines are written. Both branches below invoke the setter with the
    // same array.
    int num = 0;

    if (paramTypeKey.equals ("java.lang.String"))
    {

      logJdbc ("-- trying String...", 2, Logger.DEBUG);
      num = 1;

    }
    else if (paramTypeKey.equals ("java.util.Date"))
    {

      logJdbc ("-- trying converted Date...", 2, Logger.DEBUG);
      num = 1;

    }
    else
    {

      logJdbc ("-- trying BigInt/BigDecimal...", 2, Logger.DEBUG);

      // For other parameter types, a BigDecimal from a NUMBER column is converted to the parameter
      // type. For example, a BigDecimal 5 for a setter taking Integer becomes Integer 5.
      if (objArray[0] instanceof BigDecimal)
      {

        objArray[0] = BooleanUtil.convert (objArray[0], parmCl[0]);
        num = 1;

      }

    }

    // Setter failures are logged and swallowed in both branches, so one bad attribute does not
    // stop the rest of the row from being filled.
    if (num != 0)
    {

      try
      {

        m.invoke (obj, objArray);

      }
      catch (Exception e)
      {

        logJdbc ("***** setAttribute conversion success but failed invoke", 0, 0);
        Logger.error (e);

      }

    }
    else
    {

      // This is the fallback path, where the value is passed as it is and the reflective call may
      // still succeed if the types already fit.
      logJdbc ("***** Missing setAttribute conversion for paramType=" + paramTypeKey + " with objArray[0]=" + objArray[0].getClass ().getName (), 2, Logger.ALERT);

      try
      {

        logJdbc ("***** Trying implicit conversion", 2, Logger.ALERT);
        m.invoke (obj, objArray);

      }
      catch (Exception e)
      {

        logJdbc ("***** Conversion not found and failed invoke", 0, 0);
        Logger.error (e);

      }

    }

  }


  /**
   * Uses the driver's own update batching instead of addBatch. Row 0 sets the batch size to n, and
   * each later executeUpdate queues the row. The driver sends the rows once n are queued, and
   * sendPendingBatch flushes any rest.
   */
  protected void executeBatchRow (PreparedStatement prepStmt, int i, int n) throws SQLException
  {

    OraclePreparedStatement s;

    if (prepStmt instanceof OraclePreparedStatement)
    {

      s = (OraclePreparedStatement) prepStmt;

    }
    else
    {

      s = (OraclePreparedStatement) ((PooledPreparedStatement) prepStmt).getDelegate ();

    }

    // The batch size is set only on the first row, so a caller must number the rows starting from
    // 0 for each batch.
    if (i == 0)
    {

      try
      {

        s.setExecuteBatch (n);

      }
      catch (SQLException e)
      {

        logJdbc ("JDBC: setExecuteBatch failed. i = 0 n = " + n, 0, 0);
        throw e;

      }

    }

    try
    {

      // Under update batching, the count reported for a queued row can differ from the rows that
      // were actually written.
      int effectedRows = s.executeUpdate ();
      logJdbc ("JDBC: Add Batch executed. Effected " + effectedRows + " rows.", 1, Logger.DEBUG);

    }
    catch (SQLException e)
    {

      logJdbc ("JDBC: AddBatch failed. i = " + i + " n = " + n, 0, 0);
      throw e;

    }

  }

  protected void releaseStatement (PreparedStatement prepStmt)
  {
  }

  /**
   * Calls sendBatch to push rows that are still queued after the last executeBatchRow, and returns
   * the count the driver reports.
   */
  protected long sendPendingBatch (PreparedStatement prepStmt, String sqlText, int heapsize) throws SQLException
  {

    OraclePreparedStatement s;

    if (prepStmt instanceof OraclePreparedStatement)
    {

      s = (OraclePreparedStatement) ((PooledPreparedStatement) prepStmt).getDelegate ();

    }
    else
    {

      s = (OraclePreparedStatement) ((PooledPreparedStatement) prepStmt).getDelegate ();

    }

    try
    {

      // Errors are logged and rethrown so the caller can decide whether to roll back.
      int result = s.sendBatch ();
      logJdbc ("JDBC: query executed = Batch sent", 0, Logger.DEBUG);
      return result;

    }
    catch (SQLException e)
    {

      logJdbc ("JDBC: Batch send failed", 0, 0);
      throw e;

    }

  }


  /**
   * Reads the version banner from V_$VERSION and logs the NLS parameters. Any exception becomes a
   * warning and the method returns null, or the last banner read before the failure.
   */
  @Override protected String getDatabaseVersion ()
  {

    String dbEngineVersion = null;

    try
    {

      Connection c = getPooledConnection ();
      try (java.sql.Statement dbStmt = c.createStatement ())
      {

      ResultSet rs = dbStmt.executeQuery ("select * from SYS.V_$VERSION");
      ResultSetMetaData md = rs.getMetaData ();

      // BANNER is the default column, and the loop below switches to BANNER_FULL when the view has
      // that column.
      String fieldName = "BANNER";
      int size = md.getColumnCount ();

      // use BANNER_FULL if the view provides it
      for (int i = 0; i < size; i++)
      {

        if (md.getColumnName (i + 1).equalsIgnoreCase ("BANNER_FULL"))
        {

          fieldName = "BANNER_FULL";
          break;

        }

      }

      // When the view has several rows, the value of the last row is kept and every row is logged.
      while (rs.next ())
      {

        dbEngineVersion = rs.getString (fieldName);
        Logger.info ("DB " + super.getConnectionId () + " connected: " + dbEngineVersion);

      }

      // This logs every NLS name and value pair, which include the character set settings of the
      // database.
      ResultSet rs2 = dbStmt.executeQuery ("select * from v$nls_parameters");

      while (rs2.next ())
      {

        Logger.info ("DB " + super.getConnectionId () + " encoding " + rs2.getString (1) + ": " + rs2.getString (2));

      }

      rs2.close ();
      dbStmt.close ();
      }
      finally
      {
        // The connection is always returned to the pool, even when a query throws.
        releaseConnection (c);
      }

    }
    catch (Exception e)
    {

      Logger.info ("WARNING: " + e.getMessage ());

    }

    return dbEngineVersion;

  }


  /**
   * ORA-03113 and ORA-03114 mean the connection to the server was lost or is not open. A null
   * exception or message counts as no communication error.
   */
  protected boolean isCommunicationError (Throwable e)
  {

    if (e == null || e.getMessage () == null)
      return false;

    return (e.getMessage ().contains ("ORA-03113") || e.getMessage ().contains ("ORA-03114"));

  }


  /**
   * ORA-00001 is Oracle's unique constraint violation. A null exception or a null message returns
   * false after logging.
   */
  @Override public boolean isUniqueViolation (Exception e)
  {

    if (null == e)
    {

      logJdbc ("UniqueRowViolation Test: NULL EXCEPTION", 0, Logger.INFO);

    }
    else
    {

      logJdbc ("UniqueRowViolation Test: SQLExc " + e, 0, Logger.INFO);

      if (null != e.getMessage ())
      {

        return e.getMessage ().contains ("ORA-00001");

      }

      logJdbc ("UniqueRowViolation Test: NULL MESSAGE EXCEPTION", 0, Logger.INFO);

    }

    return false;

  }


  /**
   * ORA-01017 means an invalid user name or password. e must not be null, and a null message gives
   * false.
   */
  @Override public boolean isInvalidCredentials (Exception e)
  {

    String msg = e.getMessage ();
    return msg != null && msg.contains ("ORA-01017");

  }


  /**
   * Builds the query that reads the key just issued by sequence identifier.
   */
  @Override protected String getIdentityQuery (String sequenceName, String identifier)
  {

    // CURRVAL is only defined after NEXTVAL has been called in the same session, so this query
    // must run on the connection that did the insert.
    return "SELECT " + identifier + ".CURRVAL FROM dual";

  }


  /**
   * Turns one script statement into executable text. SQL*Plus commands and schema switches become
   * "-- " comments, because the schema is set by prepareSession. PL/SQL blocks are extended with
   * the lines that follow.
   */
  protected String readScriptStatement (BufferedReader fileStream, Connection con, String sql, String nameFilter, boolean dontCare) throws IOException
  {

    // With dontCare set, the statement is returned unchanged and no lines are consumed from the
    // stream.
    boolean searchTerminator = false;

    if (dontCare)
      return sql;

    // Commands are matched on trimmed upper-case text, so "set echo on" and "SET ECHO ON" are both
    // turned into comments.
    String sqlUpper = sql.trim ().toUpperCase ();

    if (sqlUpper.startsWith ("SPOOL ") || sqlUpper.startsWith ("PROMPT ") || sqlUpper.startsWith ("SET ") || sqlUpper.equals ("/") || sqlUpper.startsWith ("QUIT")
        || sqlUpper.startsWith ("ALTER SESSION SET CURRENT_SCHEMA"))
    {

      sql = "-- " + sql;

    }
    else if (sqlUpper.startsWith ("DECLARE") || sqlUpper.startsWith ("BEGIN"))
    {

      // plSqlBlockFound stays true for the life of this object once any block has been seen,
      // because nothing here resets it.
      plSqlBlockFound = true;
      searchTerminator = true;

    }

    if (searchTerminator)
    {

      StringBuilder sb = new StringBuilder (sql);
      String line;

      // Lines are appended until end of file, a blank line, a line starting with "END;" or a line
      // starting with "/". For example, "BEGIN", "  x := 1;", "END;" gives "BEGIN\n  x :=
      // 1;\nEND;".
      do
      {

        line = fileStream.readLine ();

        // A "/" line ends the block but is not appended, while an "END;" line is appended before
        // the loop stops.
        if (null != line && !line.trim ().startsWith ("/"))
        {

          sb.append ("\n");
          sb.append (line);

        }

      }
      while (null != line && !line.trim ().equals ("") && !line.trim ().toUpperCase ().startsWith ("END;") && !line.trim ().toUpperCase ().startsWith ("/"));

      // The caller gets the whole block as one statement, and the lines read here are no longer in
      // the stream.
      sql = sb.toString ();

    }

    return sql;

  }

  /**
   * Points unqualified names at the configured schema for the session on con, and must run before
   * statements that use unqualified table names.
   */
  @Override public void prepareSession (Connection con) throws SQLException
  {

    // The schema is uppercased inside quotes, so "signer" becomes "SIGNER" and matches Oracle's
    // default uppercase identifiers.
    String sql = "ALTER SESSION SET CURRENT_SCHEMA = \"" + getSettings ().getJdbcSchema (getConnectionId ()).toUpperCase () + "\"";
    logJdbc (sql, 1, Logger.ERROR);

    // The statement SQL is logged at ERROR level, so it is visible even with quiet logging.
    java.sql.Statement s = con.createStatement ();
    s.execute (sql);
    s.close ();
  }

  /**
   * Builds the pooled data source from the URL, credentials and login timeout of this connection
   * ID.
   */
  @Override public ConnectionPoolDataSource createDataSource () throws SQLException
  {

    OracleConnectionPoolDataSource ds = new OracleConnectionPoolDataSource ();

    String dbUrl = getSettings ().getJdbcUrl (getConnectionId ());
    int timeOut = getSettings ().getLoginTimeout (getConnectionId ());
    String user;
    String pass;

    try
    {

      user = getSettings ().getJdbcUser (getConnectionId ());
      pass = getSettings ().getJdbcPassword (getConnectionId ());

    }
    catch (IOException e)
    {

      // The credential getters can throw IOException, which is wrapped so callers only handle
      // SQLException.
      throw new SQLException (e.getMessage (), e);

    }

    ds.setURL (dbUrl);
    ds.setUser (user);
    ds.setPassword (pass);
    ds.setLoginTimeout (timeOut);

    return ds;

  }

  /**
   * Counts the tables owned by the connected user and returns true only when that count is below
   * 1.
   */
  @Override public boolean isDatabaseEmpty () throws SQLException
  {

    boolean empty = false;

    Connection con = getPooledConnection ();
    PreparedStatement ps = null;

    try
    {
    // Session preparation comes first, matching how other work on pooled connections is set up.
    prepareSession (con);

    // TABS is Oracle's synonym for USER_TABLES, so it counts the tables of the login user, who is
    // the schema user per the constructor.
    String sql = "SELECT COUNT(*) FROM TABS";
    ps = con.prepareStatement (sql);

    Logger.info ("JDBC in " + getConnectionId () + ": " + sql);
    ResultSet res = ps.executeQuery ();

    while (res.next ())
    {

      int n = res.getInt (1);
      Logger.info ("The database with connection ID " + getConnectionId () + " contains " + n + " tables.");

      // The flag is only set when the count is zero, so any existing table makes the database
      // count as not empty.
      if (n < 1)
        empty = true;

    }

    if (!empty)
    {

      Logger.info ("Even with \"autotablecreate=on\" no tables would be created.");

    }

    }
    finally
    {
      if (null != ps)
        ps.close ();
      releaseConnection (con);
    }

    return empty;

  }

  @Override public void createTables (Connection con)
  {

  }

  /**
   * Creates the configured user with the given tablespaces and grants it CONNECT, RESOURCE, CREATE
   * VIEW and UNLIMITED TABLESPACE, then activates all of its roles. A null user, password or
   * tablespace name throws IOException before any SQL runs.
   */
  public void createDatabaseUser (String defaultTableSpace, String temporaryTableSpace, Connection con) throws SQLException, IOException
  {

    String userName = getSettings ().getJdbcUser (getConnectionId ());
    String password = getSettings ().getJdbcPassword (getConnectionId ());

    if (null == userName)
      throw new IOException ("The configured database user to create is null.");

    if (null == password)
      throw new IOException ("The configured password of the database user to create is null.");

    if (null == defaultTableSpace)
      throw new IOException ("Missing the default table space name in the request.");

    // quoted identifiers: double any embedded quote
    defaultTableSpace = defaultTableSpace.toUpperCase ().replace ("\"", "\"\"");

    if (null == temporaryTableSpace)
      throw new IOException ("Missing the temporary table space name in the request.");

    temporaryTableSpace = temporaryTableSpace.toUpperCase ().replace ("\"", "\"\"");

    Logger.info ("Creating the Oracle database user '" + userName + "' with default table space '" + defaultTableSpace + "' and temporary tablespace '" + temporaryTableSpace + "'.");

    // Each step gets a fresh statement because the previous one is closed. The finally block
    // closes the last one, or the one that was open when a step failed.
    Statement s = con.createStatement ();

    try
    {

    // The password and tablespace names sit in double quotes, so the embedded quotes doubled above
    // keep each one a single literal. The user name is unquoted, so Oracle stores it in upper
    // case.
    String sql = "CREATE USER " + userName + " IDENTIFIED BY \"" + password + "\" DEFAULT TABLESPACE \"" + defaultTableSpace + "\" TEMPORARY TABLESPACE \"" + temporaryTableSpace
                 + "\" PROFILE DEFAULT ACCOUNT UNLOCK";
    Logger.info ("JDBC in " + getConnectionId () + ": " + sql);
    s.execute (sql);
    s.close ();

    s = con.createStatement ();

    sql = "GRANT CONNECT TO " + userName;
    Logger.info ("JDBC in " + getConnectionId () + ": " + sql);
    s.execute (sql);
    s.close ();

    s = con.createStatement ();
    sql = "GRANT RESOURCE TO " + userName;
    Logger.info ("JDBC in " + getConnectionId () + ": " + sql);
    s.execute (sql);
    s.close ();

    s = con.createStatement ();
    sql = "GRANT CREATE VIEW TO " + userName;
    Logger.info ("JDBC in " + getConnectionId () + ": " + sql);
    s.execute (sql);
    s.close ();

    s = con.createStatement ();
    sql = "GRANT UNLIMITED TABLESPACE TO " + userName;
    Logger.info ("JDBC in " + getConnectionId () + ": " + sql);
    s.execute (sql);
    s.close ();

    s = con.createStatement ();
    sql = "ALTER USER " + userName + " DEFAULT ROLE ALL";
    Logger.info ("JDBC in " + getConnectionId () + ": " + sql);
    s.execute (sql);
    s.close ();

    }
    finally
    {
      s.close ();
    }

  }

  public int getQueryTimeout ()
  {

    return 1000;
  }

  public String getDriverName ()
  {
    return "Oracle 10 or 11";
  }


  protected void configure (ServerSettings configOptions)
  {

  }


  /**
   * Builds the insert for the external data table, with the key taken from the sigExtDataId
   * sequence. For example, schema "S" gives insert into S."SIGEXTDATA" ( sigExtDataId, extData )
   * values ( sigExtDataId.NEXTVAL, ?).
   */
  @Override protected String buildInsertExtDataSql (String schema)
  {

    return "insert into " + schema + "." + quoteIdentifier ("SigExtData") + " ( sigExtDataId, extData ) values ( sigExtDataId.NEXTVAL, ?)";

  }


  /**
   * Moves a table's key sequence forward so it is not behind the table's largest stored key. The
   * argument is a qualified table name rather than a schema, and SQL errors are logged and not
   * thrown.
   */
  protected void syncSequence (String schema, Connection con)
  {

    PreparedStatement ps = null;
    ResultSet res = null;

    try
    {

      long cc = 0L, mm = 0L;
      boolean maySeq = false;
      // Everything after the first dot is the table name. For example, "signer.WorkflowTemplate"
      // gives the sequence name "WorkflowTemplateID", which is looked up as "WORKFLOWTEMPLATEID".
      int z = schema.indexOf ('.');
      String autoIncName = schema.substring (z + 1) + "ID";
      // user_sequences only lists sequences owned by the connected user, so the sequence must
      // belong to that user.
      String sql = "select last_number from user_sequences where sequence_name = '" + autoIncName.toUpperCase () + "'";

      Logger.debug ("JDBC in " + getConnectionId () + ": " + sql);
      ps = con.prepareStatement (sql);

      res = ps.executeQuery (sql);

      // maySeq records whether the sequence exists. Without a row, nothing else runs.
      while (res.next ())
      {

        maySeq = true;
        cc = res.getLong (1);
        Logger.debug ("JDBC in " + getConnectionId () + ": last " + autoIncName + " = " + cc);

      }

      // The key column is assumed to have the same name as the sequence.
      if (maySeq)
      {

        // On an empty table max returns NULL, which getLong reads as 0, so no advance happens.
        sql = "select max(" + autoIncName + ") from " + schema;
        Logger.debug ("JDBC in " + getConnectionId () + ": " + sql);

        ps.close ();
        ps = con.prepareStatement (sql);
        res = ps.executeQuery (sql);

        while (res.next ())
        {

          mm = res.getLong (1);
          Logger.debug ("JDBC in " + getConnectionId () + ": max(" + autoIncName + ") = " + mm);

        }

        // An advance happens only when the sequence's last_number is below the largest key. For
        // example, cc 10 and mm 25 lead to nextval calls until the value reaches 25.
        if (cc < mm)
        {

          long ff = 0L;

          sql = "select " + autoIncName + ".nextval from dual";
          Logger.debug ("JDBC in " + getConnectionId () + ": " + sql);

          ps.close ();
          ps = con.prepareStatement (sql);

          Logger.info ("JDBC in " + getConnectionId () + ": will increase Sequence " + autoIncName + " from " + cc + " to " + mm);

          // The sequence moves forward by repeated nextval calls, one round trip each, until the
          // value returned is at least mm.
          do
          {

            res = ps.executeQuery (sql);

            while (res.next ())
            {

              ff = res.getLong (1);

            }

          }
          while (ff < mm);

          Logger.info ("JDBC in " + getConnectionId () + ": increased Sequence " + autoIncName + " to " + mm);

        }

      }

      // These closes are on the success path, and ps is closed again in finally for the error
      // path.
      res.close ();
      ps.close ();

    }
    catch (SQLException e)
    {

      Logger.error (e);

    }
    finally
    {

      try
      {

        if (null != ps)
          ps.close ();

      }
      catch (SQLException e)
      {

        Logger.error (e);

      }

    }

  }


  /**
   * Adds the Oracle Net encryption, checksum and authentication settings after the base
   * properties. Null or blank settings are skipped.
   */
  @Override public void configureProperties (ServerSettings config, String connId, PropertyUtil propertyUtil)
  {

    super.configureProperties (config, connId, propertyUtil);

    // Oracle Net encryption, checksum and authentication settings
    String enc_client = config.getEncryptionClient (connId);
    String enc_type = config.getEncryptionTypesClient (connId);
    String cks_client = config.getCryptoChecksumClient (connId);
    String cks_type = config.getCryptoChecksumTypesClient (connId);
    String auth_type = config.getAuthenticationServices (connId);

    if (null != enc_client && !enc_client.trim ().isEmpty ())
      propertyUtil.setProperty ("oracle.net.encryption_client", enc_client);

    // List-valued properties are wrapped in parentheses. For example, "AES256" is set as "( AES256
    // )".
    if (null != enc_type && !enc_type.trim ().isEmpty ())
      propertyUtil.setProperty ("oracle.net.encryption_types_client", "( " + enc_type + " )");

    if (null != cks_client && !cks_client.trim ().isEmpty ())
      propertyUtil.setProperty ("oracle.net.crypto_checksum_client", cks_client);

    if (null != cks_type && !cks_type.trim ().isEmpty ())
      propertyUtil.setProperty ("oracle.net.crypto_checksum_types_client", "( " + cks_type + " )");

    if (null != auth_type && !auth_type.trim ().isEmpty ())
      propertyUtil.setProperty ("oracle.net.authentication_services", "( " + auth_type + " )");

  }


  /**
   * conn must be the driver's OracleConnection for the casts to work, and both lines are logged at
   * ERROR level so they always appear.
   */
  public void logSslInfo (Connection conn) throws SQLException
  {

    logJdbc ("SSL Encryption algorithm: " + ((OracleConnection) conn).getEncryptionAlgorithmName (), 1, Logger.ERROR);
    logJdbc ("SSL Data integrity algorithm: " + ((OracleConnection) conn).getDataIntegrityAlgorithmName (), 1, Logger.ERROR);

  }

  protected boolean isVersionAllowed (String versionString)
  {

    int verMin = 12;
    int relaseMin = 1;
    int updMin = 0;
    int patchMin = 2;
    boolean versionOk = true;

    // For example, "Release 19.0.0.0.0 - Production" gives major 19, which is above 12 and
    // accepted at once.
    String trigger = "Release ";
    int idxOf = versionString.indexOf (trigger);

    if (idxOf == -1)
    {

      trigger = "Version ";
      idxOf = versionString.indexOf (trigger);

    }
    // The major number runs from just after the trigger word to the first dot.
    int idxDot1 = versionString.indexOf ('.', idxOf);
    if (idxOf != -1 | idxDot1 != -1)
    {

      // Integer.valueOf throws NumberFormatException if the text between the trigger and the dot
      // is not a number.
      int major = java.lang.Integer.valueOf (versionString.substring (idxOf + trigger.length (), idxDot1));

      if (major < verMin)
      {

        versionOk = false;

      }
      else if (major == verMin)
      {
        // ok, lets check one level further...
        int idxDot2 = versionString.indexOf ('.', idxDot1 + 1);

        if (idxDot2 != -1)
        {

          major = java.lang.Integer.valueOf (versionString.substring (idxDot1 + 1, idxDot2));

          if (major < relaseMin)
          {

            versionOk = false;

          }
          else if (major == relaseMin)
          {
            // ok, one more level down...

            int idxDot3 = versionString.indexOf ('.', idxDot2 + 1);
            major = java.lang.Integer.valueOf (versionString.substring (idxDot2 + 1, idxDot3));

            if (major < updMin)
            {

              versionOk = false;

            }
            else if (major == updMin)
            {
              // ok, yet one more level down...
              int idxSpc = versionString.indexOf (' ', idxDot3 + 1);
              // The patch field may be the last field before a space, so the space is used as its
              // end when there is no fourth dot.
              int idxDot4 = versionString.indexOf ('.', idxDot3 + 1);

              if (-1 == idxDot4)
                idxDot4 = idxSpc;

              major = java.lang.Integer.valueOf (versionString.substring (idxDot3 + 1, idxDot4));

              if (major < patchMin)
                versionOk = false;

            }

          }

        }

      }

    }

    // The warning text is fixed, and the numbers appended to it are the minimums checked above.
    if (!versionOk)
    {

      logJdbc ("Lowest Oracle Version supported is 12.2.0.3 (= 19c). Lowest Version that might still work is " + verMin +
               "." + relaseMin + "." + updMin + "." + patchMin, 0, 20);

    }

    return versionOk;

  }


  /**
   * Schema names are used exactly as given, with no case or quote changes.
   */
  protected String normalizeSchemaName (String connId, String rawName)
  {
    return rawName;
  }


  /** Advances the WorkflowTemplate key sequence past the highest stored key. */
  @Override protected void resetIdentityColumn () throws SQLException
  {

    // The connection is released after the sync, and because syncSequence logs its SQL errors
    // itself, release is reached even when the sync fails.
    Connection con = getPooledConnection ();
    // The table is passed as schema.WorkflowTemplate, and syncSequence derives the sequence name
    // WorkflowTemplateID from it.
    syncSequence (getSettings ().getJdbcSchema (getConnectionId ()) + ".WorkflowTemplate", con);
    releaseConnection (con);

  }


  /**
   * Backup and restore are not offered for this database, and recoverDatabase does nothing.
   */
  @Override protected boolean supportsBackup ()
  {
    return false;
  }


  @Override protected boolean prepareRestore (String[] backupUrls, String remoteAccessUrl)
  {
    return false;
  }


  @Override protected void recoverDatabase ()
  {
  }


  /** Unquoted names are stored in upper case, so the quoted name is upper-cased to match. */
  @Override public String quoteIdentifier (String name)
  {
    return quote (name.toUpperCase (), "\"", "\"");
  }


  @Override protected boolean supportsSchemas ()
  {
    return true;
  }


  /**
   * The service or SID at the end of the URL: "jdbc:oracle:thin:@//host:1521/ORCL" and
   * "jdbc:oracle:thin:@host:1521:ORCL" both give "ORCL".
   */
  @Override protected void parseDatabaseName (String dbUrl)
  {

    // Whichever of the last '/' or ':' comes later marks where the name starts, so both URL forms
    // are handled.
    int idx = Math.max (dbUrl.lastIndexOf ('/'), dbUrl.lastIndexOf (':'));
    databaseName = dbUrl.substring (idx + 1);

  }


  /** An administrator connects to the same service as the server. */
  @Override public String getJdbcUrlWithoutDatabaseName2 ()
  {
    return getSettings ().getJdbcUrl (getConnectionId ());
  }


  @Override public boolean isRemote ()
  {
    return true;
  }


  /**
   * Fixed type code and product name that identify this adapter to the shared layer.
   */
  @Override public int getDatabaseType ()
  {
    return 1;
  }


  @Override public String getProductName ()
  {
    return "Oracle";
  }


  /** Schema and user are equal (see the constructor). */
  @Override protected String getSchemaName (String schema, String user)
  {
    return schema;
  }


  /**
   * The extra name, user and connection arguments are not needed, because the prepared statement
   * is already bound to the schema.
   */
  @Override protected ResultSet fetchExtData (String dbName, String user, Connection conn, String hashKey, PreparedStatement pstmt, ResultSet rs) throws SQLException
  {
    return queryExtData (pstmt, hashKey);
  }


  @Override protected String getUrlSubprotocol (String dbNameOrJdbcUrl)
  {
    return "oracle";
  }


  @Override protected String getCatalogName ()
  {
    return "";
  }


  @Override protected String getDefaultSchema ()
  {
    // Upper-cased to match how Oracle stores unquoted schema names, in line with quoteIdentifier.
    return getSettings ().getJdbcSchema (getConnectionId ()).toUpperCase ();
  }


  /** Inserts a row whose only value is the next key of the table's sequence; value is ignored. */
  @Override protected String buildDefaultInsert (String tableName, String value)
  {
    // For example, table "Job" gives INSERT INTO JOB (JobId) VALUES (JobId.NEXTVAL), so the table
    // needs a sequence called JobId.
    return "INSERT INTO " + tableName.toUpperCase () + " (" + tableName + "Id) VALUES (" + tableName + "Id.NEXTVAL)";
  }
}
