package welroren.secsignerext;

/**
 * Thrown when a yearly limit of the licence would be exceeded by the counted operation.
 */
public class LicenceExhaustedException extends Exception {

	private static final long serialVersionUID = 1L;

	public LicenceExhaustedException(String message) {
		super(message);
	}
}
