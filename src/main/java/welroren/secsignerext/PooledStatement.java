/*
 * Forwards every Statement call to a driver statement while standing in for it toward callers.
 * getConnection names the PooledConnection rather than the driver's connection, and unwrap and
 * isWrapperFor test the wrapper before asking the driver. The connection field is protected so
 * that PooledPreparedStatement can give itself back to the connection on close. Beyond the two
 * final references no state is kept, so every answer about the statement's state comes from the
 * driver.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

import org.jetbrains.annotations.NotNull;

/**
 * A statement of a {@link PooledConnection}: passes every call to the driver's statement and
 * names the pooled connection as its connection.
 */
public class PooledStatement implements Statement {

	@NotNull
	protected final PooledConnection connection;
	/**
	 * The driver statement every call goes to; PooledPreparedStatement passes its
	 * PreparedStatement here as well.
	 */
	@NotNull
	private final Statement statement;

	public PooledStatement(@NotNull PooledConnection connection, @NotNull Statement statement) {
		this.connection = connection;
		this.statement = statement;
	}

	/** @return the driver's statement */
	@NotNull
	public Statement getDelegate() {
		return statement;
	}

	/**
	 * Closes the driver statement at once; PooledPreparedStatement overrides this to route cached
	 * statements to the connection instead.
	 */
	@Override public void close() throws SQLException { statement.close(); }
	/**
	 * Gives out the wrapper, so code that reaches the connection through a statement stays on the
	 * pooled connection and not on the driver's.
	 */
	@Override public Connection getConnection() { return connection; }
	/**
	 * Checks the wrapper first: unwrap(Statement.class) returns this object, not the driver
	 * statement. Only types the wrapper does not implement, such as a driver-specific interface,
	 * come from statement.unwrap.
	 */
	@Override public <T> T unwrap(Class<T> iface) throws SQLException { return iface.isInstance(this) ? iface.cast(this) : statement.unwrap(iface); }
	/**
	 * Agrees with unwrap: true when the wrapper itself is an instance of the type, otherwise
	 * whatever the driver answers.
	 */
	@Override public boolean isWrapperFor(Class<?> iface) throws SQLException { return iface.isInstance(this) || statement.isWrapperFor(iface); }
	/**
	 * From here each method passes its arguments to the driver statement and returns its result
	 * unchanged; result sets, warnings and generated keys are the driver's own objects.
	 */
	@Override public void addBatch(String a0) throws SQLException { statement.addBatch(a0); }
	@Override public void cancel() throws SQLException { statement.cancel(); }
	@Override public void clearBatch() throws SQLException { statement.clearBatch(); }
	@Override public void clearWarnings() throws SQLException { statement.clearWarnings(); }
	@Override public void closeOnCompletion() throws SQLException { statement.closeOnCompletion(); }
	@Override public boolean execute(String a0, int[] a1) throws SQLException { return statement.execute(a0, a1); }
	@Override public boolean execute(String a0, String[] a1) throws SQLException { return statement.execute(a0, a1); }
	@Override public boolean execute(String a0, int a1) throws SQLException { return statement.execute(a0, a1); }
	@Override public boolean execute(String a0) throws SQLException { return statement.execute(a0); }
	@Override public int[] executeBatch() throws SQLException { return statement.executeBatch(); }
	@Override public ResultSet executeQuery(String a0) throws SQLException { return statement.executeQuery(a0); }
	@Override public int executeUpdate(String a0, int[] a1) throws SQLException { return statement.executeUpdate(a0, a1); }
	@Override public int executeUpdate(String a0, String[] a1) throws SQLException { return statement.executeUpdate(a0, a1); }
	@Override public int executeUpdate(String a0, int a1) throws SQLException { return statement.executeUpdate(a0, a1); }
	@Override public int executeUpdate(String a0) throws SQLException { return statement.executeUpdate(a0); }
	@Override public int getFetchDirection() throws SQLException { return statement.getFetchDirection(); }
	@Override public int getFetchSize() throws SQLException { return statement.getFetchSize(); }
	@Override public ResultSet getGeneratedKeys() throws SQLException { return statement.getGeneratedKeys(); }
	@Override public int getMaxFieldSize() throws SQLException { return statement.getMaxFieldSize(); }
	@Override public int getMaxRows() throws SQLException { return statement.getMaxRows(); }
	@Override public boolean getMoreResults() throws SQLException { return statement.getMoreResults(); }
	@Override public boolean getMoreResults(int a0) throws SQLException { return statement.getMoreResults(a0); }
	@Override public int getQueryTimeout() throws SQLException { return statement.getQueryTimeout(); }
	@Override public ResultSet getResultSet() throws SQLException { return statement.getResultSet(); }
	@Override public int getResultSetConcurrency() throws SQLException { return statement.getResultSetConcurrency(); }
	@Override public int getResultSetHoldability() throws SQLException { return statement.getResultSetHoldability(); }
	@Override public int getResultSetType() throws SQLException { return statement.getResultSetType(); }
	@Override public int getUpdateCount() throws SQLException { return statement.getUpdateCount(); }
	@Override public SQLWarning getWarnings() throws SQLException { return statement.getWarnings(); }
	@Override public boolean isCloseOnCompletion() throws SQLException { return statement.isCloseOnCompletion(); }
	/**
	 * Reads the driver statement's state; the wrapper keeps no closed flag, so this is true only
	 * once the driver statement itself is closed.
	 */
	@Override public boolean isClosed() throws SQLException { return statement.isClosed(); }
	@Override public boolean isPoolable() throws SQLException { return statement.isPoolable(); }
	@Override public void setCursorName(String a0) throws SQLException { statement.setCursorName(a0); }
	@Override public void setEscapeProcessing(boolean a0) throws SQLException { statement.setEscapeProcessing(a0); }
	@Override public void setFetchDirection(int a0) throws SQLException { statement.setFetchDirection(a0); }
	@Override public void setFetchSize(int a0) throws SQLException { statement.setFetchSize(a0); }
	@Override public void setMaxFieldSize(int a0) throws SQLException { statement.setMaxFieldSize(a0); }
	@Override public void setMaxRows(int a0) throws SQLException { statement.setMaxRows(a0); }
	@Override public void setPoolable(boolean a0) throws SQLException { statement.setPoolable(a0); }
	@Override public void setQueryTimeout(int a0) throws SQLException { statement.setQueryTimeout(a0); }
}
