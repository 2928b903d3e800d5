package welroren.secsignersigg;

/**
 * A failure of the SecSigner, with its status code (one of the SecSigner STATUS_ values).
 */
public class SecSignerException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int status;

	public SecSignerException(int status, String msg) {
		super(msg);
		this.status = status;
	}

	public SecSignerException(int status, String msg, Throwable cause) {
		super(msg, cause);
		this.status = status;
	}

	public int getStatus() {
		return status;
	}
}
