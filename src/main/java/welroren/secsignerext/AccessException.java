package welroren.secsignerext;

/**
 * The caller may not carry out the operation on the object it names.
 */
public class AccessException extends Exception {

	private static final long serialVersionUID = 1L;

	public AccessException(String msg) {
		super(msg);
	}
}
