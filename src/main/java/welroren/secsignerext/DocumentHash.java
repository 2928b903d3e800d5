package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A document hash of an authentication session, with the signature the SecSign ID app makes of it
 * when the user approves the session.
 */
public class DocumentHash extends SessionEntry {

	private static final long serialVersionUID = 1L;

	private final byte[] hash;
	private final String algorithm;
	@Nullable
	private byte[] signature;

	/**
	 * @param algorithm the name of the hash algorithm, e.g. "SHA-256"
	 */
	public DocumentHash(@NotNull byte[] hash, @Nullable String algorithm) {
		this.hash = hash;
		this.algorithm = algorithm;
	}

	@NotNull
	public byte[] getHash() {
		return hash;
	}

	@Nullable
	public String getAlgorithm() {
		return algorithm;
	}

	/** @return the app's signature of the hash, or null while the session is not approved */
	@Nullable
	public byte[] getSignature() {
		return signature;
	}

	public void setSignature(@Nullable byte[] signature) {
		this.signature = signature;
	}
}
