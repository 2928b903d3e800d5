package welroren.secsignerext;

/**
 * A card reader that takes PINs on its own PIN pad, so the PIN never passes the host.
 */
public interface SecurePinCard {

	/** Prepares the reader's PIN pad for the card's PIN commands. */
	void initialise() throws ServiceException;

	/** true when the PIN pad is ready to take the PIN. */
	boolean isSecure();
}
