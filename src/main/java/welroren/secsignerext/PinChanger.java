package welroren.secsignerext;

/**
 * A card whose PIN and PUK are changed together.
 */
public interface PinChanger {

	void changePinAndPuk(byte[] oldPin, byte[] newPin, byte[] newPuk) throws ApduException, ServiceException;

	void changePin(byte[] pin, byte[] puk) throws ServiceException;

	void unlockPin() throws ServiceException;
}
