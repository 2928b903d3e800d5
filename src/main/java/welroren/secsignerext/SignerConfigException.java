package welroren.secsignerext;

/**
 * Unchecked failure while writing a signer configuration: the update did not hit exactly one row.
 */
public class SignerConfigException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public SignerConfigException(String message) {
		super(message);
	}

	public SignerConfigException(String message, Throwable cause) {
		super(message, cause);
	}
}
