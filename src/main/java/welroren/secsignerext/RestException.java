package welroren.secsignerext;

/**
 * Error of a REST call, carrying the HTTP status to answer with (500 when none is given).
 */
public class RestException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final int httpStatus;

	public RestException(String msg) {
		this(msg, 500, null);
	}

	public RestException(String msg, int httpStatus) {
		this(msg, httpStatus, null);
	}

	public RestException(String msg, Throwable cause) {
		this(msg, 500, cause);
	}

	public RestException(String msg, int httpStatus, Throwable cause) {
		super(msg, cause);
		this.httpStatus = httpStatus;
	}

	public int getHttpStatus() {
		return httpStatus;
	}
}
