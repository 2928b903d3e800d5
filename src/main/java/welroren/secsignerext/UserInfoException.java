package welroren.secsignerext;

/**
 * A refused request at the OpenID Connect UserInfo endpoint. The error code is the 1-based number of
 * the bearer token error (RFC 6750, 3.1): 1 invalid_request (HTTP 400), 2 invalid_token (HTTP 401).
 */
public class UserInfoException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int errorCode;

	public UserInfoException(String message, int errorCode) {
		this(message, errorCode, null);
	}

	public UserInfoException(String message, int errorCode, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	/** The bearer token error name of the code. */
	public String getError() {
		return errorCode == 1 ? "invalid_request" : "invalid_token";
	}

	/** The HTTP status of the error answer. */
	public int getErrorPage() {
		return errorCode == 1 ? 400 : 401;
	}
}
