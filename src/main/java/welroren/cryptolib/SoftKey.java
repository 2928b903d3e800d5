package welroren.cryptolib;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.ParseException;

import welroren.secsignerext.Certificate2;

/**
 * A private key held in software, with the certificate chain of its public key.
 */
public class SoftKey {

    private final PrivateKey privateKey;

    private final Certificate2[] certificates;

    /**
     * @param encodedPrivateKey the PKCS#8 encoded private key (RSA or EC)
     * @param certs the DER encoded certificates, the key's own certificate first
     * @throws IllegalArgumentException if the key or a certificate cannot be read
     */
    public SoftKey(byte[] encodedPrivateKey, byte[][] certs) {
        certificates = new Certificate2[certs.length];
        try {
            for (int i = 0; i < certs.length; i++) {
                certificates[i] = new Certificate2(certs[i]);
            }
            String algorithm = certificates.length > 0 ? certificates[0].getPublicKeyInfo().getAlgorithmName() : "RSA";
            privateKey = KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(encodedPrivateKey));
        } catch (GeneralSecurityException | ParseException e) {
            throw new IllegalArgumentException("Unreadable key or certificate: " + e.getMessage(), e);
        }
    }

    public SoftKey(PrivateKey privateKey, Certificate2[] certificates) {
        this.privateKey = privateKey;
        this.certificates = certificates.clone();
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    /** Returns the certificate chain, the key's own certificate first. */
    public Certificate2[] getCertificates() {
        return certificates.clone();
    }
}
