package welroren.secsignerext;

/**
 * Error of the signature portal and the REST layer, carrying the HTTP status to answer with.
 */
public class WorkflowException extends Exception {

	private static final long serialVersionUID = 1L;

	/** HTTP status code; 500 when none is given. */
	private final int httpStatus;

	public WorkflowException(String msg) {
		this(msg, 500, null);
	}

	public WorkflowException(String msg, int httpStatus) {
		this(msg, httpStatus, null);
	}

	public WorkflowException(String msg, Throwable cause) {
		this(msg, 500, cause);
	}

	public WorkflowException(String msg, int httpStatus, Throwable cause) {
		super(msg, cause);
		this.httpStatus = httpStatus;
	}

	public int getHttpStatus() {
		return httpStatus;
	}
}
