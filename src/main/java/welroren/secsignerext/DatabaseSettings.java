package welroren.secsignerext;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * The database connections of the server settings, for the pages that show them. The server has
 * one connection, its main database ({@link ServerMain#DATABASE_ID}).
 */
public final class DatabaseSettings {

	private DatabaseSettings() {
	}

	/**
	 * @return by connection ID, a map with the "name" (the connection ID), the "value" (its JDBC
	 *         URL) and "enabled" (true for a configured connection)
	 */
	@NotNull
	public static Map<String, Map<String, Object>> getConnections() {
		ServerSettings settings = RequestContext.getCurrent().getServerSettings();
		Map<String, Object> connection = new HashMap<>();
		connection.put("name", ServerMain.DATABASE_ID);
		connection.put("value", settings.getJdbcUrl(ServerMain.DATABASE_ID));
		connection.put("enabled", Boolean.TRUE);
		Map<String, Map<String, Object>> connections = new LinkedHashMap<>();
		connections.put(ServerMain.DATABASE_ID, connection);
		return connections;
	}
}
