package welroren.secsignerext;

/**
 * Error of a service or DAO call, with an optional error code (0 when none is given).
 */
public class ServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int errorCode;

	/** Tries left for the PIN the error is about, -1 when not known. */
	private int retriesLeft = -1;

	public ServiceException(String msg) {
		this(0, msg, null);
	}

	public ServiceException(String msg, Throwable cause) {
		this(0, msg, cause);
	}

	public ServiceException(int errorCode, String msg) {
		this(errorCode, msg, null);
	}

	public ServiceException(int errorCode, String msg, Throwable cause) {
		super(msg, cause);
		this.errorCode = errorCode;
	}

	/** An error about a PIN, with the tries the card has left for it. */
	public ServiceException(int errorCode, String msg, int retriesLeft) {
		this(errorCode, msg, (Throwable) null);
		this.retriesLeft = retriesLeft;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public int getRetriesLeft() {
		return retriesLeft;
	}
}
