/*
 * Adapts a ClientAuthenticator to TlsCredentials by delegating chain lookup, signing and the
 * key-type check. Each failure is rethrown as a TlsException that keeps the cause.
 */
package welroren.secsignerext;

public class TlsCredentialsAdapter implements TlsCredentials {
	
	private ClientAuthenticator signer;
	
	public TlsCredentialsAdapter(ClientAuthenticator s) {
		signer = s;
	}
	
	/** @see welroren.secsignerext.TlsCredentials#getCertificateChain() */
	@Override
	public Certificate2[] getCertificateChain() throws TlsException {
		try {
			return signer.getCertificateChain();
			
		} catch (Exception e) {
			throw new TlsException(e.getMessage(), e);
		}
	}

	/** @see welroren.secsignerext.TlsCredentials#sign(byte[], welroren.secsignerext.Digest, boolean) */
	@Override
	public byte[] sign(byte[] tlsSignatureInput, Digest digestUsed, boolean withDigestInfo) throws TlsException {
		try {
			// With a digest, the authenticator gets both the raw input and its DigestInfo encoding
			// from RsaPaddingUtils. Without one, the raw input is passed for both.
			return signer.sign(tlsSignatureInput, (null == digestUsed ? tlsSignatureInput : RsaPaddingUtils.encodeDigestInfoFor(tlsSignatureInput, digestUsed)), digestUsed, withDigestInfo, false);			
		} catch (Exception e) {
			throw new TlsException("TLS signature failed: " + e.getMessage(), e);
		}
	}
	
	@Override
	public boolean hasEllipticCurveKey() throws TlsException {
		try {
			return signer.hasEllipticCurveKey();
		} catch (ServiceException e) {
			throw new TlsException("Could not check if the TLS client authenticator has an elliptic curve key." + e.getMessage(), e);
		}
	}
}
