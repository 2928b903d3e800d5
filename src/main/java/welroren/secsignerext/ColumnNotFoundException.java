package welroren.secsignerext;

/**
 * A column named in a query is not an attribute of the entity.
 */
public class ColumnNotFoundException extends ValidationException {

	private static final long serialVersionUID = 20260101001L;

	public ColumnNotFoundException(String message) {
		super(message);
	}

	public ColumnNotFoundException(String message, Throwable cause) {
		super(message);
		initCause(cause);
	}
}
