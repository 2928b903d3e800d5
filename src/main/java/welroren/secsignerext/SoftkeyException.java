package welroren.secsignerext;

/**
 * A soft key (a key stored by the server, with its certificate) could not be created.
 */
public class SoftkeyException extends Exception {

	private static final long serialVersionUID = 1L;

	public SoftkeyException(String msg) {
		super(msg);
	}
}
