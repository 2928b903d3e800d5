package welroren.secsignerext;

/**
 * Carries a checked exception through code that cannot throw it, such as a
 * {@link java.util.function.Function}.
 */
public class UncheckedWrapperException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public UncheckedWrapperException(Throwable cause) {
		super(cause);
	}
}
