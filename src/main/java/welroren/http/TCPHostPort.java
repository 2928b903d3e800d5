package welroren.http;

import org.jetbrains.annotations.NotNull;

/**
 * A host name and TCP port, written as "host:port".
 */
public record TCPHostPort(@NotNull String host, int port) {

	@Override
	public String toString() {
		return host + ":" + port;
	}
}
