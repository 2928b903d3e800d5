package welroren.mail;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The host and port of an SMTP server, read from a "host[:port]" setting; port 25 if none is given.
 */
public final class SmtpHostPort {

	@NotNull
	private final String hostName;
	private final int port;

	public SmtpHostPort(@NotNull String hostName, int port) {
		this.hostName = hostName;
		this.port = port;
	}

	/** @return the server of the "host[:port]" value, or null for an empty value */
	@Nullable
	public static SmtpHostPort parse(@Nullable String value) {
		if (value == null || value.isBlank()) {
			return null;
		}
		int colon = value.lastIndexOf(':');
		return colon < 0 ? new SmtpHostPort(value.trim(), 25)
				: new SmtpHostPort(value.substring(0, colon).trim(), Integer.parseInt(value.substring(colon + 1).trim()));
	}

	@NotNull
	public String getHostName() {
		return hostName;
	}

	public int getPort() {
		return port;
	}

	@Override
	public String toString() {
		return hostName + ":" + port;
	}
}
