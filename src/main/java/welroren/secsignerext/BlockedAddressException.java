package welroren.secsignerext;

/**
 * Thrown when a client address is on the list of blocked addresses.
 */
public class BlockedAddressException extends Exception {

	private static final long serialVersionUID = 1L;

	public BlockedAddressException(String msg) {
		super(msg);
	}
}
