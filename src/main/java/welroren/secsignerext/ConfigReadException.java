package welroren.secsignerext;

/**
 * Unchecked failure while reading an org's or tenant's configuration from the database.
 */
public class ConfigReadException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ConfigReadException(String message) {
		super(message);
	}

	public ConfigReadException(String message, Throwable cause) {
		super(message, cause);
	}
}
