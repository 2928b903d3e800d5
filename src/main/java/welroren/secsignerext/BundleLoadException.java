package welroren.secsignerext;

/**
 * A localisation bundle could not be loaded; unchecked so that it passes through a resource loader function.
 */
public class BundleLoadException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public BundleLoadException(Throwable cause) {
		super(cause);
	}
}
