package welroren.secsignerext;

import welroren.secsignersigg.SecSigner;
import welroren.secsignersigg.SecSignerException;

/**
 * An implementation of {@link AuthSigner} that employs {@link SecSigner}. 
 */

public class SecSignerAuthSigner implements AuthSigner {

    /**
     * The {@link SecSigner} object.
     */
    private SecSigner signer;
    
    /**
     * The certificates.
     */
    private Certificate2[] authCerts;
    
    /**
     * Constructs the signer using {@link SecSigner}.
     * 
     * @param signer    The {@link SecSigner} object.
     * 
     * @throws ServiceException    In case of processing error.
     */
    
    public SecSignerAuthSigner(SecSigner signer) throws ServiceException {
		this.signer = signer;
		// The array always holds exactly one certificate.
		this.authCerts = new Certificate2[1];
		try {
			this.authCerts[0] = 
				new Certificate2(this.signer.getAuthCert());
		} catch(Exception ex) {
			String m = "Could not parse SecSigner's auth cert: " + 
																ex.getMessage();
			Logger.notice(m);
			// An unparsable certificate aborts construction.
			throw new ServiceException(m, ex);
		}
    }
    
    /**
     * Returns the array containing only the certificate of the signer.
     * 
     * @return    The array with the certificate of the signer.
     */
    
    @Override
    public Certificate2[] getAuthCertificates() {
            // The internal array itself is returned, so changes by a caller affect this signer.
            return this.authCerts;
    }
    
    /**
     * Signs the input with the SecSigner's private key using {@link 
     * SecSigner#signWithAuthKey(byte[])}.
     * 
     * @param cn        Ignored.
     *
     * @param data    The data to be signed.
     * 
     * @param digest    The digest algorithm to use, ignored.
     * 
     * @param highSec    Ignored.
     * 
     * @param usePin    Ignored.
     * 
     * @return   The signature, byte array encoded.
     * 
     * @throws ServiceException    In case of signing error.
     */
    
    @Override
    public byte[] signWithAuthKey(byte[] cn, byte[] data, Digest digest,
                                  boolean highSec, boolean usePin)
                        throws ServiceException {
        try {
            // Only the data is passed on. All other parameters are ignored.
            return this.signer.signWithAuthKey(data);
        } catch(SecSignerException sse) {
            // The signer's status code is kept in the ServiceException.
            throw new ServiceException(sse.getStatus(), sse.getMessage(), sse);
        }
    }

	/**
	 * Checks whether certificate is valid.
	 *
	 * @return True if valid.
	 */

	@Override
	public boolean isAuthCertValid() {
		Certificate2 r = getAuthCertificates()[0];
		// Valid here means only that getValidity() returns non-null.
		return null != r.getValidity();
	}
}
