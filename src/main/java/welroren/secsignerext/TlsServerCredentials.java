package welroren.secsignerext;

import java.security.PrivateKey;

/**
 * The certificate chain and private key a TLS server authenticates with.
 */
public interface TlsServerCredentials {

    /** Returns the chain, the server certificate first. */
    Certificate2[] getCertificateChain();

    PrivateKey getPrivateKey();
}
