package welroren.secsignerext;

/**
 * Error of the signature portal and the REST layer, carrying the HTTP status to answer with.
 */
public class WorkflowException extends Exception {

	private static final long serialVersionUID = 1L;

	/** HTTP status code; 500 when none is given. */
	private final int httpStatus;

	/** The kind of entity the error is about, e.g. "SecSign ID" for one not found; null if none. */
	private String entity;

	public WorkflowException(String msg) {
		this(msg, 500, (Throwable) null);
	}

	public WorkflowException(String msg, int httpStatus) {
		this(msg, httpStatus, (Throwable) null);
	}

	/**
	 * A refused request. A code from 100 on is the HTTP status to answer with, and the text names
	 * what was refused (the path or the parameter). A smaller code is an OAuth error code
	 * ({@link OAuthRequestException}) and the text the client's state, both kept in an
	 * OAuthRequestException as cause; answered with 500 for server_error (6), else 400.
	 */
	public WorkflowException(String msg, int code, String detail) {
		this(msg, code, detail, null);
	}

	public WorkflowException(String msg, int code, String detail, Throwable cause) {
		this(msg, code >= 100 ? code : code == 6 ? 500 : 400, code >= 100 ? cause : new OAuthRequestException(msg, code, null, detail, cause));
	}

	/**
	 * A refused request with an application message code (from 6500000 on) and the arguments of its
	 * message, such as the SecSign ID concerned; answered with 400, codes from 9000000 on (server
	 * faults) with 500.
	 */
	public WorkflowException(String msg, int messageCode, String[] messageArgs, Throwable cause) {
		this(msg + " (code " + messageCode + (messageArgs == null ? "" : ", " + String.join(", ", messageArgs)) + ")", messageCode >= 9000000 ? 500 : 400, cause);
	}

	/** Answered with the status of a WorkflowException cause, else 500. */
	public WorkflowException(String msg, Throwable cause) {
		this(msg, cause instanceof WorkflowException ? ((WorkflowException) cause).getHttpStatus() : 500, cause);
	}

	/** A status above 999 is an application message code, answered like in the constructor with message arguments. */
	public WorkflowException(String msg, int httpStatus, Throwable cause) {
		super(msg, cause);
		this.httpStatus = httpStatus < 1000 ? httpStatus : httpStatus >= 9000000 ? 500 : 400;
	}

	public int getHttpStatus() {
		return httpStatus;
	}

	/** The kind of entity the error is about, e.g. "SecSign ID" for one not found; empty if none. */
	public String getEntity() {
		return entity == null ? "" : entity;
	}

	public void setEntity(String entity) {
		this.entity = entity;
	}
}
