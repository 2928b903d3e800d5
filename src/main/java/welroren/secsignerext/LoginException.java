package welroren.secsignerext;

/**
 * Failure of a login step that the user cannot pass, such as a missing group membership at the
 * identity provider, with its error code.
 */
public class LoginException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int errorCode;

	public LoginException(String message, int errorCode, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
