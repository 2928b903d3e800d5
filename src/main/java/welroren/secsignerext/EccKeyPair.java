/*
 * Holds a JDK key pair together with the EcCurve it was made on, so the public half can be handed
 * out as a CertificateProfile built from the curve and the point's x and y coordinates.
 */
package welroren.secsignerext;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.interfaces.ECPublicKey;

/**
 * An elliptic curve key pair on a named curve.
 */
public class EccKeyPair {

    private final KeyPair keyPair;

    private final EcCurve curve;

    public EccKeyPair(KeyPair keyPair, EcCurve curve) {
        this.keyPair = keyPair;
        this.curve = curve;
    }

    public CertificateProfile getPublicKey() {
        // The cast requires an EC public key; a key pair of any other kind throws
        // ClassCastException here.
        ECPublicKey pub = (ECPublicKey) keyPair.getPublic();
        return new CertificateProfile(curve, pub.getW().getAffineX(), pub.getW().getAffineY());
    }

    public PrivateKey getPrivateKey() {
        return keyPair.getPrivate();
    }

    public KeyPair getKeyPair() {
        return keyPair;
    }
}
