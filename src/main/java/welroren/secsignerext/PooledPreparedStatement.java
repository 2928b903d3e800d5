/*
 * Wraps a driver PreparedStatement for a PooledConnection. The constructor passes the same driver
 * statement to PooledStatement, so the inherited Statement calls and the PreparedStatement calls
 * declared here all reach one driver object. The cached flag, fixed at construction, decides what
 * close() does: it either gives the wrapper back to the connection under its key or closes the
 * driver statement. removeAndClose closes the driver statement whatever the flag says. Parameter
 * setters and execute methods forward unchanged, so this class adds only the close routing, the
 * key and a trace message.
 */
package welroren.secsignerext;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

import org.jetbrains.annotations.NotNull;

/**
 * A prepared statement of a {@link PooledConnection}. When statement caching was on at its
 * creation, close() hands it back to the connection's statement cache instead of closing it.
 */
public class PooledPreparedStatement extends PooledStatement implements PreparedStatement {

	/**
	 * Names this statement toward the connection: close() passes it with the wrapper to
	 * cacheStatement, and logFetched prints it.
	 */
	@NotNull
	private final PreparedStatementKey key;
	/**
	 * The driver statement, kept here with its PreparedStatement type; PooledStatement holds the
	 * very same object as its plain Statement.
	 */
	@NotNull
	private final PreparedStatement ps;
	/**
	 * Final, so close() makes the same choice every time it is called on this wrapper.
	 */
	private final boolean cached;

	public PooledPreparedStatement(@NotNull PooledConnection connection, @NotNull PreparedStatementKey key,
			@NotNull PreparedStatement ps, boolean cached) {
		// Passing ps up makes the inherited Statement methods, getConnection and unwrap act on the
		// same driver statement as the methods below.
		super(connection, ps);
		this.key = key;
		this.ps = ps;
		this.cached = cached;
	}

	/**
	 * Narrows the inherited getter's return type to PreparedStatement; the object is the same one
	 * the base class returns.
	 */
	@Override
	@NotNull
	public PreparedStatement getDelegate() {
		return ps;
	}

	/** Logs that the statement was taken from the cache. */
	void logFetched() {
		// A supplier is passed instead of a built string, so the message with the key is only
		// built if the Logger calls it.
		Logger.trace(() -> "SecPreparedStatement fetched from cache: " + key);
	}

	/** Closes the driver's statement for good. */
	void removeAndClose() throws SQLException {
		// Unlike close(), this ignores the cached flag, so any later call through this wrapper
		// reaches a closed driver statement.
		ps.close();
	}

	@Override
	public void close() throws SQLException {
		// With cached true the driver statement is not closed here; the wrapper and its key are
		// handed to the connection instead.
		if (cached) {
			connection.cacheStatement(key, this);
		} else {
			// An uncached statement ends here like a plain JDBC close, with nothing passed to the
			// connection.
			ps.close();
		}
	}

	/**
	 * Each PreparedStatement method from here on passes its arguments to ps unchanged and returns
	 * ps's result, so parameter binding, execution and every SQLException come straight from the
	 * driver.
	 */
	@Override public void addBatch() throws SQLException { ps.addBatch(); }
	@Override public void clearParameters() throws SQLException { ps.clearParameters(); }
	@Override public boolean execute() throws SQLException { return ps.execute(); }
	/**
	 * The ResultSet is the driver's own object, so its getStatement() gives the driver statement,
	 * not this wrapper.
	 */
	@Override public ResultSet executeQuery() throws SQLException { return ps.executeQuery(); }
	@Override public int executeUpdate() throws SQLException { return ps.executeUpdate(); }
	@Override public ResultSetMetaData getMetaData() throws SQLException { return ps.getMetaData(); }
	@Override public ParameterMetaData getParameterMetaData() throws SQLException { return ps.getParameterMetaData(); }
	@Override public void setArray(int a0, Array a1) throws SQLException { ps.setArray(a0, a1); }
	@Override public void setAsciiStream(int a0, InputStream a1, int a2) throws SQLException { ps.setAsciiStream(a0, a1, a2); }
	@Override public void setAsciiStream(int a0, InputStream a1, long a2) throws SQLException { ps.setAsciiStream(a0, a1, a2); }
	@Override public void setAsciiStream(int a0, InputStream a1) throws SQLException { ps.setAsciiStream(a0, a1); }
	@Override public void setBigDecimal(int a0, java.math.BigDecimal a1) throws SQLException { ps.setBigDecimal(a0, a1); }
	@Override public void setBinaryStream(int a0, InputStream a1, int a2) throws SQLException { ps.setBinaryStream(a0, a1, a2); }
	@Override public void setBinaryStream(int a0, InputStream a1, long a2) throws SQLException { ps.setBinaryStream(a0, a1, a2); }
	@Override public void setBinaryStream(int a0, InputStream a1) throws SQLException { ps.setBinaryStream(a0, a1); }
	@Override public void setBlob(int a0, InputStream a1, long a2) throws SQLException { ps.setBlob(a0, a1, a2); }
	@Override public void setBlob(int a0, InputStream a1) throws SQLException { ps.setBlob(a0, a1); }
	@Override public void setBlob(int a0, Blob a1) throws SQLException { ps.setBlob(a0, a1); }
	@Override public void setBoolean(int a0, boolean a1) throws SQLException { ps.setBoolean(a0, a1); }
	@Override public void setByte(int a0, byte a1) throws SQLException { ps.setByte(a0, a1); }
	@Override public void setBytes(int a0, byte[] a1) throws SQLException { ps.setBytes(a0, a1); }
	@Override public void setCharacterStream(int a0, Reader a1, int a2) throws SQLException { ps.setCharacterStream(a0, a1, a2); }
	@Override public void setCharacterStream(int a0, Reader a1, long a2) throws SQLException { ps.setCharacterStream(a0, a1, a2); }
	@Override public void setCharacterStream(int a0, Reader a1) throws SQLException { ps.setCharacterStream(a0, a1); }
	@Override public void setClob(int a0, Reader a1, long a2) throws SQLException { ps.setClob(a0, a1, a2); }
	@Override public void setClob(int a0, Reader a1) throws SQLException { ps.setClob(a0, a1); }
	@Override public void setClob(int a0, Clob a1) throws SQLException { ps.setClob(a0, a1); }
	@Override public void setDate(int a0, Date a1, Calendar a2) throws SQLException { ps.setDate(a0, a1, a2); }
	@Override public void setDate(int a0, Date a1) throws SQLException { ps.setDate(a0, a1); }
	@Override public void setDouble(int a0, double a1) throws SQLException { ps.setDouble(a0, a1); }
	@Override public void setFloat(int a0, float a1) throws SQLException { ps.setFloat(a0, a1); }
	@Override public void setInt(int a0, int a1) throws SQLException { ps.setInt(a0, a1); }
	@Override public void setLong(int a0, long a1) throws SQLException { ps.setLong(a0, a1); }
	@Override public void setNCharacterStream(int a0, Reader a1, long a2) throws SQLException { ps.setNCharacterStream(a0, a1, a2); }
	@Override public void setNCharacterStream(int a0, Reader a1) throws SQLException { ps.setNCharacterStream(a0, a1); }
	@Override public void setNClob(int a0, Reader a1, long a2) throws SQLException { ps.setNClob(a0, a1, a2); }
	@Override public void setNClob(int a0, Reader a1) throws SQLException { ps.setNClob(a0, a1); }
	@Override public void setNClob(int a0, NClob a1) throws SQLException { ps.setNClob(a0, a1); }
	@Override public void setNString(int a0, String a1) throws SQLException { ps.setNString(a0, a1); }
	@Override public void setNull(int a0, int a1, String a2) throws SQLException { ps.setNull(a0, a1, a2); }
	@Override public void setNull(int a0, int a1) throws SQLException { ps.setNull(a0, a1); }
	@Override public void setObject(int a0, Object a1, int a2, int a3) throws SQLException { ps.setObject(a0, a1, a2, a3); }
	@Override public void setObject(int a0, Object a1, int a2) throws SQLException { ps.setObject(a0, a1, a2); }
	@Override public void setObject(int a0, Object a1) throws SQLException { ps.setObject(a0, a1); }
	@Override public void setRef(int a0, Ref a1) throws SQLException { ps.setRef(a0, a1); }
	@Override public void setRowId(int a0, RowId a1) throws SQLException { ps.setRowId(a0, a1); }
	@Override public void setSQLXML(int a0, SQLXML a1) throws SQLException { ps.setSQLXML(a0, a1); }
	@Override public void setShort(int a0, short a1) throws SQLException { ps.setShort(a0, a1); }
	@Override public void setString(int a0, String a1) throws SQLException { ps.setString(a0, a1); }
	@Override public void setTime(int a0, Time a1, Calendar a2) throws SQLException { ps.setTime(a0, a1, a2); }
	@Override public void setTime(int a0, Time a1) throws SQLException { ps.setTime(a0, a1); }
	@Override public void setTimestamp(int a0, Timestamp a1, Calendar a2) throws SQLException { ps.setTimestamp(a0, a1, a2); }
	@Override public void setTimestamp(int a0, Timestamp a1) throws SQLException { ps.setTimestamp(a0, a1); }
	@Override public void setURL(int a0, URL a1) throws SQLException { ps.setURL(a0, a1); }
	@Override public void setUnicodeStream(int a0, InputStream a1, int a2) throws SQLException { ps.setUnicodeStream(a0, a1, a2); }
}
