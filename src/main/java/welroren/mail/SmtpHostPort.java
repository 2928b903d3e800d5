package welroren.mail;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An SMTP server: host and port, read from a "host[:port]" setting (port 25 if none is given), and
 * optionally the login, whether TLS is used, the timeout in milliseconds and the number of retries.
 */
public final class SmtpHostPort {

	/** The SMTP port when none is given. */
	public static final int DEFAULT_PORT = 25;

	@NotNull
	private final String hostName;
	private final int port;
	@Nullable
	private final String authUserName;
	@Nullable
	private final String authPassword;
	/** the code of the login method (AuthMethod), null for none */
	@Nullable
	private final Integer authMethod;
	private final boolean tls;
	@Nullable
	private final Integer timeout;
	@Nullable
	private final Integer retries;

	public SmtpHostPort(@NotNull String hostName, int port) {
		this(hostName, port, null, null, null, false, null, null);
	}

	public SmtpHostPort(@NotNull String hostName, int port, @Nullable String authUserName, @Nullable String authPassword,
			@Nullable Integer authMethod, @Nullable Boolean tls, @Nullable Integer timeout, @Nullable Integer retries) {
		this.hostName = hostName;
		this.port = port;
		this.authUserName = authUserName;
		this.authPassword = authPassword;
		this.authMethod = authMethod;
		this.tls = Boolean.TRUE.equals(tls);
		this.timeout = timeout;
		this.retries = retries;
	}

	/** @return the server of the "host[:port]" value, or null for an empty value */
	@Nullable
	public static SmtpHostPort parse(@Nullable String value) {
		if (value == null || value.isBlank()) {
			return null;
		}
		int colon = value.lastIndexOf(':');
		return colon < 0 ? new SmtpHostPort(value.trim(), DEFAULT_PORT)
				: new SmtpHostPort(value.substring(0, colon).trim(), Integer.parseInt(value.substring(colon + 1).trim()));
	}

	@NotNull
	public String getHostName() {
		return hostName;
	}

	public int getPort() {
		return port;
	}

	@Nullable
	public String getAuthUserName() {
		return authUserName;
	}

	@Nullable
	public String getAuthPassword() {
		return authPassword;
	}

	@Nullable
	public Integer getAuthMethod() {
		return authMethod;
	}

	public boolean isTls() {
		return tls;
	}

	/** @return whether TLS is started on the plain connection (STARTTLS), as this client uses TLS */
	public boolean isStartTlsToBeUsed() {
		return tls;
	}

	/** @return whether the connection stays unencrypted */
	public boolean isSendPlainTextOnly() {
		return !tls;
	}

	@Nullable
	public Integer getTimeout() {
		return timeout;
	}

	@Nullable
	public Integer getRetries() {
		return retries;
	}

	@Override
	public String toString() {
		return hostName + ":" + port;
	}
}
