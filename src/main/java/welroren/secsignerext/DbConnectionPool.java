package welroren.secsignerext;

import java.sql.SQLException;

/**
 * Something that lends pooled database connections.
 */
public interface DbConnectionPool {

	/**
	 * @return a connection, to be given back with {@link PooledConnection#returnToPool()}
	 */
	PooledConnection borrowConnection() throws SQLException;
}
