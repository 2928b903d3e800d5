package welroren.secsignerext;

/**
 * The credentials a TLS client authenticates with: its certificate chain and a signing function.
 */
public interface TlsCredentials {

	/** Returns the chain, the client certificate first. */
	Certificate2[] getCertificateChain() throws TlsException;

	/** Signs the TLS signature input, hashed with the digest or (without one) as it is. */
	byte[] sign(byte[] tlsSignatureInput, Digest digestUsed, boolean withDigestInfo) throws TlsException;

	boolean hasEllipticCurveKey() throws TlsException;
}
