package welroren.secsignerext;

/**
 * Error of a service or DAO call, with an optional error code (0 when none is given).
 */
public class ServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int errorCode;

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

	public int getErrorCode() {
		return errorCode;
	}
}
