package welroren.secsignerext;

/**
 * Failure of an identity broker login or logout (OpenID Connect or SAML), with its error code.
 */
public class IdentityBrokerException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int errorCode;

	public IdentityBrokerException(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public IdentityBrokerException(String message, int errorCode, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
