package welroren.secsignerext;

/**
 * Unchecked failure while copying configuration; carries SQL and validation failures out of
 * lambdas.
 */
public class ConfigCloneException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ConfigCloneException(String message) {
		super(message);
	}

	public ConfigCloneException(String message, Throwable cause) {
		super(message, cause);
	}
}
