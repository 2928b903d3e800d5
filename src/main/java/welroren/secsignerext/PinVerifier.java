package welroren.secsignerext;

/**
 * A card that reports the state of its PIN (first) and PUK (second) and their retry counters.
 */
public interface PinVerifier {

	boolean isPinBlockedNow() throws ApduException, ServiceException;

	boolean isFirstPinBlocked() throws ApduException, ServiceException;

	boolean isSecondPinBlocked() throws ApduException, ServiceException;

	boolean isSecondPinUnblocked() throws ApduException, ServiceException;

	int getPinRetries() throws ApduException, ServiceException;

	int getPukRetries() throws ApduException, ServiceException;

	int getRetryLimit();
}
