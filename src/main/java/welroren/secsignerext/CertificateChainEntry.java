/*
 * Presents one ServerKey as TLS server credentials: each call forwards to the wrapped key for its
 * certificate chain or private key, and the entry keeps no copy.
 */
package welroren.secsignerext;

import java.security.PrivateKey;

/**
 * The TLS server credentials of one loaded server key.
 */
public class CertificateChainEntry implements TlsServerCredentials {

    private final ServerKey key;

    public CertificateChainEntry(ServerKey key) {
        this.key = key;
    }

    @Override
    public Certificate2[] getCertificateChain() {
        return key.getCertificateChain();
    }

    @Override
    public PrivateKey getPrivateKey() {
        return key.getPrivateKey();
    }
}
