package welroren.secsignerext;

/**
 * Rows cannot be deleted because others still refer to them.
 */
public class DeleteException extends Exception {

	private static final long serialVersionUID = 20260101001L;

	public DeleteException(String message) {
		super(message);
	}

	public DeleteException(String message, Throwable cause) {
		super(message, cause);
	}
}
