package welroren.secsignersigg;

/**
 * The overall result of a SecSigner verification: STATUS_OK if every record's signature is valid,
 * else the status of the first record that failed.
 */
public class SecSignerVerifyResult {

	private final int status;

	public SecSignerVerifyResult(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}
}
