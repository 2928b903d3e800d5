package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The connection settings outgoing HTTP requests are sent with: the proxy, if one is set.
 */
public class CmpSession {

	private final String proxyHost;

	private final int proxyPort;

	private final String proxyCredentials;

	/** The key the client authenticates TLS connections with, if any. */
	private ClientAuthenticator callback;

	/** Settings that take the proxy of the request's server settings. */
	public CmpSession(@NotNull RequestContext context) {
		this.proxyHost = context.getProxyHost();
		this.proxyPort = context.getProxyPort();
		this.proxyCredentials = context.getProxyCredentials();
	}

	/**
	 * Settings for direct connections. The JDK client makes its own TLS randomness, so the random
	 * source is not needed.
	 */
	public CmpSession(@NotNull SecureRandomSource random) {
		this.proxyHost = null;
		this.proxyPort = 0;
		this.proxyCredentials = null;
	}

	@Nullable
	public String getProxyHost() {
		return proxyHost;
	}

	public int getProxyPort() {
		return proxyPort;
	}

	@Nullable
	public String getProxyCredentials() {
		return proxyCredentials;
	}

	/** Sets the key the client authenticates TLS connections with. */
	public void setCallback(@Nullable ClientAuthenticator callback) {
		this.callback = callback;
	}
}
