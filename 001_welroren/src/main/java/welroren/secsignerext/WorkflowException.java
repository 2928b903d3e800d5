package welroren.secsignerext;

/**
 * Error of the signature portal and the REST layer, carrying the HTTP status to answer with.
 */
public class WorkflowException extends Exception {

	private static final long serialVersionUID = 1L;

	/** HTTP status code; 500 when none is given. */
	private final int httpStatus;

	public WorkflowException(String msg) {
		this(msg, 500, (Throwable) null);
	}

	public WorkflowException(String msg, int httpStatus) {
		this(msg, httpStatus, (Throwable) null);
	}

	/**
	 * A refused OAuth request: the OAuth error code ({@link OAuthRequestException}) and the client's
	 * state are kept in an OAuthRequestException as cause; answered with 500 for server_error (6),
	 * else 400.
	 */
	public WorkflowException(String msg, int oauthError, String state) {
		this(msg, oauthError, state, null);
	}

	public WorkflowException(String msg, int oauthError, String state, Throwable cause) {
		this(msg, oauthError == 6 ? 500 : 400, new OAuthRequestException(msg, oauthError, null, state, cause));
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
