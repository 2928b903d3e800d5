/*
 * Holds an immutable modulus and public exponent pair, set once in the constructor and only read
 * afterwards.
 */
package welroren.secsignerext;

import java.math.BigInteger;

/**
 * An RSA public key: modulus and public exponent.
 */
public class CertificateRequestParams {

    private final BigInteger modulus;

    private final BigInteger publicExponent;

    /**
     * Both values are stored unchecked, so null or non-positive numbers pass through.
     */
    public CertificateRequestParams(BigInteger modulus, BigInteger publicExponent) {
        this.modulus = modulus;
        this.publicExponent = publicExponent;
    }

    public BigInteger getModulus() {
        return modulus;
    }

    public BigInteger getPublicExponent() {
        return publicExponent;
    }
}
