package welroren.secsignerext;

/**
 * A signature card under the German signature law (SigG), with PIN/PUK limits and the first
 * setting of its PINs.
 */
public interface SignatureCard {

	boolean isExtendedLengthSupported();

	boolean isPinEnabledForSignature();

	int getPinMinLength();

	int getPinMaxLength();

	int getPukMinLength();

	int getPukMaxLength();

	void initSigPinAndPuk(byte[] pin, byte[] puk) throws ServiceException;

	void initSigPin() throws ServiceException;

	void initCardPinAndPuk(byte[] pin, byte[] puk) throws ServiceException;

	void initCardPin() throws ServiceException;

	boolean isPinRequired();

	int getMaxDataLength();

	boolean isCardOs5();
}
