package welroren.secsignerext;

import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

/**
 * The server sockets the process listens on, by the type of the server, so that they can be
 * found by type.
 */
public final class ServerSocketRegistry {

	private static final Map<ServerSocket, String> SOCKETS = new ConcurrentHashMap<>();

	private ServerSocketRegistry() {
	}

	public static void register(@NotNull ServerSocket socket, @NotNull String serverType) {
		SOCKETS.put(socket, serverType);
		Logger.debug(serverType + " listens on " + socket.getLocalSocketAddress());
	}

	/**
	 * @return the type of the server listening on the socket, or null
	 */
	public static String getServerType(@NotNull ServerSocket socket) {
		return SOCKETS.get(socket);
	}
}
