package welroren.secsignerext;

/**
 * Thrown when a mail header value cannot be parsed.
 */
public class HeaderParseException extends Exception {

	private static final long serialVersionUID = 1L;

	public HeaderParseException(String msg) {
		super(msg);
	}

	public HeaderParseException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
