package welroren.secsignerext;

/**
 * A failure of a user-facing service call (sending a mail or SMS, issuing a certificate, a
 * licence limit) with a numeric error code that callers map to their own status codes.
 */
public class MailException extends Exception {

	private static final long serialVersionUID = 20260101001L;

	private final int errorCode;

	public MailException(String msg, int errorCode) {
		super(msg);
		this.errorCode = errorCode;
	}

	public MailException(String msg, int errorCode, Throwable cause) {
		super(msg, cause);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
