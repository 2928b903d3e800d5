package welroren.secsignerext;

import java.security.PrivateKey;

import welroren.cryptolib.SoftKey;

/**
 * A TLS server key with its certificate chain and where it was loaded from.
 */
public class ServerKey {

    /** Names and passwords of the certificates of a chain in a key file, by position in the chain. */
    public interface AliasProvider {

        String getAlias(int certIndex);

        String getPassword(int certIndex);
    }

    private final SoftKey key;

    private final String sourceId;

    private final SecureRandomSource random;

    /**
     * @param key the key and chain
     * @param sourceId where the key came from, for log messages
     * @param random the random source for the key's signatures
     */
    public ServerKey(SoftKey key, String sourceId, SecureRandomSource random) {
        this.key = key;
        this.sourceId = sourceId;
        this.random = random;
    }

    /** Returns the server certificate. */
    public Certificate2 getCertificate() {
        return key.getCertificates()[0];
    }

    public Certificate2[] getCertificateChain() {
        return key.getCertificates();
    }

    public PrivateKey getPrivateKey() {
        return key.getPrivateKey();
    }

    public String getSourceId() {
        return sourceId;
    }

    public SecureRandomSource getRandom() {
        return random;
    }
}
