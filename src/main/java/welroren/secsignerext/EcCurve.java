package welroren.secsignerext;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;

/**
 * A named elliptic curve with its domain parameters from the JDK.
 */
public class EcCurve {

    private final String oid;

    private final ECParameterSpec params;

    /**
     * @param oid the dotted object identifier of the curve
     */
    public EcCurve(String oid) {
        this.oid = oid;
        try {
            AlgorithmParameters ap = AlgorithmParameters.getInstance("EC");
            ap.init(new ECGenParameterSpec(oid));
            this.params = ap.getParameterSpec(ECParameterSpec.class);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Unsupported elliptic curve " + oid, e);
        }
    }

    /** Returns the dotted object identifier of the curve. */
    public String getOid() {
        return oid;
    }

    /** Returns the DER encoding of the curve's object identifier. */
    public byte[] getOidBytes() {
        return ObjectIdentifier.of(oid).getEncoded();
    }

    /** Returns the order of the base point. */
    public BigInteger getOrder() {
        return params.getOrder();
    }

    public ECParameterSpec getParameterSpec() {
        return params;
    }
}
