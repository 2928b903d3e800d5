package welroren.secsignerext;

import java.security.KeyPair;
import java.security.PrivateKey;

/**
 * A generated key pair with the certificates issued for it.
 */
public class KeyCertResult {

    private final KeyPair keyPair;

    private final Certificate2[] certificates;

    public KeyCertResult(RsaKeyPair keyPair, Certificate2[] certificates) {
        this(keyPair.getKeyPair(), certificates);
    }

    public KeyCertResult(EccKeyPair keyPair, Certificate2[] certificates) {
        this(keyPair.getKeyPair(), certificates);
    }

    private KeyCertResult(KeyPair keyPair, Certificate2[] certificates) {
        this.keyPair = keyPair;
        this.certificates = certificates;
    }

    public KeyPair getKeyPair() {
        return keyPair;
    }

    public PrivateKey getPrivateKey() {
        return keyPair.getPrivate();
    }

    /** Returns the certificate of the key, or null if none was issued. */
    public Certificate2 getCertificate() {
        return certificates == null || certificates.length == 0 ? null : certificates[0];
    }

    public Certificate2[] getCertificates() {
        return certificates;
    }
}
