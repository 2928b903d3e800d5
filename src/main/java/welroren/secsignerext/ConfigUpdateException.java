package welroren.secsignerext;

/**
 * Unchecked failure while updating configuration; carries SQL and validation failures out of
 * handlers.
 */
public class ConfigUpdateException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ConfigUpdateException(String message, Throwable cause) {
		super(message, cause);
	}
}
