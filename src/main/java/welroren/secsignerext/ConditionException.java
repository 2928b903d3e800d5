package welroren.secsignerext;

/**
 * A query condition of a filter entity cannot be built.
 */
public class ConditionException extends ValidationException {

	private static final long serialVersionUID = 20260101001L;

	public ConditionException(String message) {
		super(message);
	}

	public ConditionException(String message, Throwable cause) {
		super(message);
		initCause(cause);
	}
}
