/*
 * Declares what signing code needs from a smart card: signing with a PIN or a callback,
 * decryption, PIN checks and changes, unblocking and resetting PINs, reading certificates, and PIN
 * length limits. Every card operation can fail with ApduException or ServiceException. Only
 * authenticate has a default, and it reuses decrypt on the challenge.
 */
package welroren.secsignerext;

/**
 * A card holding signature, authentication and decryption keys with their PINs.
 */
public interface SignerCard {

	/**
	 * Takes the PIN as bytes, unlike signWithCallback, whose last parameter is a Digest instead of
	 * a PIN.
	 */
	byte[] signHash(byte[] dataOrHash, byte[] hashAlgOid, Digest digest, boolean externalDigest, byte[] pin) throws ApduException, ServiceException;

	byte[] signWithCallback(byte[] dataOrHash, byte[] hashAlgOid, Digest digest, boolean externalDigest, Digest algorithm) throws ApduException, ServiceException;

	byte[] decrypt(byte[] data) throws ApduException, ServiceException;

	void prepareSign(byte[] pin) throws ApduException, ServiceException;

	void verifyAuth(byte[] pin) throws ApduException, ServiceException;

	boolean verifyPin(Digest algorithm) throws ApduException, ServiceException;

	boolean isAuthenticated();

	byte[] readSignCertificate() throws ApduException, ServiceException;

	byte[] readAuthCertificate() throws ApduException, ServiceException;

	byte[] decryptPayload(byte[] encContent) throws ApduException, ServiceException;

	void changeSignPin(byte[] oldPin, byte[] newPin) throws ApduException, ServiceException;

	void changeAuthPin(byte[] oldPin, byte[] newPin) throws ApduException, ServiceException;

	void unblockAuthPin() throws ApduException, ServiceException;

	void resetAuthPin(byte[] puk, byte[] newPin) throws ApduException, ServiceException;

	void verifyPinSecure() throws ApduException, ServiceException;

	boolean hasPuk();

	boolean hasNoAuthPin();

	String getPinName();

	int getSignMinLen();

	int getSignMaxLen();

	int getAuthMinLen();

	int getAuthMaxLen();

	void verifySignPinDefault() throws ApduException, ServiceException;

	void unblockSignPin(byte[] puk, byte[] newPin) throws ApduException, ServiceException;

	void unblockSignPinSecure() throws ApduException, ServiceException;

	boolean hasSignPinUnblock();

	/** Internal authentication: the raw private key operation on the challenge. */
	default byte[] authenticate(byte[] challenge) throws ApduException, ServiceException {
		// Because this delegates to decrypt, a card whose internal authentication differs from its
		// decryption key operation must override this method.
		return decrypt(challenge);
	}
}
