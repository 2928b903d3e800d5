/*
 * Wraps a JCA KeyPair and hands it out whole, as its private key, or as the RSA modulus and
 * exponent.
 */
package welroren.secsignerext;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.interfaces.RSAPublicKey;

/**
 * An RSA key pair.
 */
public class RsaKeyPair {

    private final KeyPair keyPair;

    public RsaKeyPair(KeyPair keyPair) {
        this.keyPair = keyPair;
    }

    public CertificateRequestParams getPublicKey() {
        // Throws ClassCastException when the pair holds a non-RSA public key.
        RSAPublicKey pub = (RSAPublicKey) keyPair.getPublic();
        return new CertificateRequestParams(pub.getModulus(), pub.getPublicExponent());
    }

    public PrivateKey getPrivateKey() {
        return keyPair.getPrivate();
    }

    public KeyPair getKeyPair() {
        return keyPair;
    }
}
