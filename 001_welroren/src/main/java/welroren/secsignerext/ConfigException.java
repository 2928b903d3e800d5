package welroren.secsignerext;

/**
 * A configuration, such as a signature unit or its password, does not allow the requested
 * operation.
 */
public class ConfigException extends Exception {

	private static final long serialVersionUID = 20260101001L;

	/** Error code, 0 when none is given. */
	private final int errorCode;
	/** Whether the error makes the configuration unusable as a whole. */
	private final boolean fatal;

	public ConfigException(int errorCode, boolean fatal, String message) {
		super(message);
		this.errorCode = errorCode;
		this.fatal = fatal;
	}

	public ConfigException(boolean fatal, String message) {
		this(0, fatal, message);
	}

	public ConfigException(boolean fatal, String message, Throwable cause) {
		super(message, cause);
		this.errorCode = 0;
		this.fatal = fatal;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public boolean isFatal() {
		return fatal;
	}
}
