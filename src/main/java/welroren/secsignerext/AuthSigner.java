package welroren.secsignerext;

/**
 * A signer holding an authentication key: its certificates and signatures made with that key.
 */
public interface AuthSigner {

	/** @return the certificates of the authentication key, its own certificate first */
	Certificate2[] getAuthCertificates();

	/**
	 * Signs the data with the authentication key.
	 *
	 * @param cn the name of the card reader or key holder, if the signer needs one
	 * @param digest the digest algorithm to sign with
	 * @param highSec whether the signature needs the secure (PIN pad) path
	 * @param usePin whether a PIN is to be entered
	 * @return the signature value
	 */
	byte[] signWithAuthKey(byte[] cn, byte[] data, Digest digest, boolean highSec, boolean usePin) throws ServiceException;

	/** @return whether the authentication certificate may be used now */
	boolean isAuthCertValid();
}
