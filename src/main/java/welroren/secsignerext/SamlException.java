package welroren.secsignerext;

/**
 * Failure of a SAML request handled by the server as SAML identity provider.
 */
public class SamlException extends Exception {

	private static final long serialVersionUID = 1L;

	public SamlException(String message) {
		super(message);
	}

	public SamlException(String message, Throwable cause) {
		super(message, cause);
	}
}
