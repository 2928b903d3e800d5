package welroren.secsignerext;

/**
 * A failure of the portal's chat service that callers can't handle, such as a failed membership
 * query inside a cache lookup.
 */
public class ChatException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ChatException(String message, Throwable cause) {
		super(message, cause);
	}
}
