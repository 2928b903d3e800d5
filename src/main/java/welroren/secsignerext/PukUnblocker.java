package welroren.secsignerext;

/**
 * A card whose blocked signature PIN is unblocked with the PUK.
 */
public interface PukUnblocker {

	void unblockSignPin(byte[] puk, byte[] newPin) throws ApduException, ServiceException;
}
