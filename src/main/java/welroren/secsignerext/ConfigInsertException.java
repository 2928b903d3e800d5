package welroren.secsignerext;

/**
 * Unchecked failure while inserting a new configuration instance.
 */
public class ConfigInsertException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ConfigInsertException(String message) {
		super(message);
	}
}
