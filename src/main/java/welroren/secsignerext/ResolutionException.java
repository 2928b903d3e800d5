package welroren.secsignerext;

/**
 * A dependency cannot be resolved: no instance is registered and none can be built.
 */
public class ResolutionException extends Exception {

	private static final long serialVersionUID = 20260101001L;

	public ResolutionException(String message) {
		super(message);
	}

	public ResolutionException(String message, Throwable cause) {
		super(message, cause);
	}
}
