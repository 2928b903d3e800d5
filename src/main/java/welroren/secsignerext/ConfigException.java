package welroren.secsignerext;

/**
 * A configuration, such as a signature unit or its password, does not allow the requested
 * operation.
 */
public class ConfigException extends ServiceException {

	private static final long serialVersionUID = 20260101001L;

	/** Whether the error makes the configuration unusable as a whole. */
	private final boolean fatal;

	public ConfigException(int errorCode, boolean fatal, String message) {
		super(errorCode, message);
		this.fatal = fatal;
	}

	public ConfigException(boolean fatal, String message) {
		this(0, fatal, message);
	}

	public ConfigException(boolean fatal, String message, Throwable cause) {
		super(message, cause);
		this.fatal = fatal;
	}

	public boolean isFatal() {
		return fatal;
	}
}
