package welroren.secsignerext;

import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;

/**
 * Generates elliptic curve key pairs on a named curve (those the JDK supports).
 */
public final class EccKeyPairGenerator {

    private final EcCurve curve;

    private EccKeyPairGenerator(EcCurve curve) {
        this.curve = curve;
    }

    /** @throws IllegalArgumentException if the JDK does not know the curve */
    public static EccKeyPairGenerator forCurve(ObjectIdentifier curveOid) {
        return new EccKeyPairGenerator(new EcCurve(curveOid.getOidString()));
    }

    public EccKeyPair generateKeyPair(RandomSource random) throws GeneralSecurityException {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
        gen.initialize(curve.getParameterSpec(), random);
        return new EccKeyPair(gen.generateKeyPair(), curve);
    }
}
