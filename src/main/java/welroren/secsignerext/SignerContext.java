package welroren.secsignerext;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The settings of the SecSigner signing client when it runs in this JVM: its HTTP session and
 * retries, its JAR and the certificates it trusts besides the Java trust store. A context made
 * becomes the current one; on the server there is none.
 */
public class SignerContext {

	@Nullable
	private static volatile SignerContext current;

	private final CmpSession session;
	private final int retries;
	private final int retryDelay;
	private final IconSource jarSource;
	private final List<byte[]> trustedCertificates;

	public SignerContext(@NotNull CmpSession session, int retries, int retryDelay, @Nullable IconSource jarSource, @Nullable List<byte[]> trustedCertificates) {
		this.session = session;
		this.retries = retries;
		this.retryDelay = retryDelay;
		this.jarSource = jarSource;
		this.trustedCertificates = trustedCertificates;
		current = this;
	}

	/** @return the current context, or null when no signing client runs here */
	@Nullable
	public static SignerContext getInstance() {
		return current;
	}

	public CmpSession getSession() {
		return session;
	}

	public int getRetries() {
		return retries;
	}

	public int getRetryDelay() {
		return retryDelay;
	}

	/** @return the client's JAR, or null */
	@Nullable
	public IconSource getJarSource() {
		return jarSource;
	}

	/** @return DER certificates trusted as anchors besides the Java trust store, or null */
	@Nullable
	public List<byte[]> getTrustedCertificates() {
		return trustedCertificates;
	}
}
