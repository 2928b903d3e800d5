package welroren.secsignerext;

/**
 * A card reader with the token or card in it, reached over PC/SC, CT-API or PKCS#11.
 */
public abstract class CardKeyInfo {

	private static volatile boolean searchCanceled;

	/** Asks a running card reader search to stop after its current library. */
	public static void cancelSearch() {
		searchCanceled = true;
	}

	protected static boolean isSearchCanceled() {
		return searchCanceled;
	}

	public abstract boolean isCardPresent() throws ServiceException;

	public abstract void reset();

	public abstract String getReaderName();

	/** The card's answer to reset, null when the reader doesn't give one. */
	public abstract byte[] getAtr();

	/** Sends the APDU and returns the answer with its status word. */
	public abstract byte[] sendApdu(byte[] apdu) throws ServiceException;

	public abstract String getFirmwareVersion();
}
