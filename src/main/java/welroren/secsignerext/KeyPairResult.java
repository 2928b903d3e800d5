package welroren.secsignerext;

/**
 * The object handles of a key pair generated on a PKCS#11 token.
 */
public class KeyPairResult {

	public final long publicKeyHandle;
	public final long privateKeyHandle;

	public KeyPairResult(long publicKeyHandle, long privateKeyHandle) {
		this.publicKeyHandle = publicKeyHandle;
		this.privateKeyHandle = privateKeyHandle;
	}
}
