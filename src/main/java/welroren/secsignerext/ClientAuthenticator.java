package welroren.secsignerext;

/**
 * A key with its certificate chain that authenticates a client, for example on a smartcard.
 */
public interface ClientAuthenticator {

	Certificate2[] getCertificateChain() throws ServiceException;

	/**
	 * Signs data.
	 *
	 * @param data the data or hash to be signed
	 * @param digestInfo the DigestInfo of the hash (equal to {@code data} when there is no digest)
	 * @param digest the digest used, or {@code null}
	 * @param withDigestInfo whether the DigestInfo is signed instead of the plain hash
	 * @param pss whether RSA-PSS is used
	 */
	byte[] sign(byte[] data, byte[] digestInfo, Digest digest, boolean withDigestInfo, boolean pss) throws ServiceException;

	boolean hasEllipticCurveKey() throws ServiceException;
}
