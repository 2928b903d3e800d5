package welroren.secsignerext;

/**
 * The curve NIST P-256.
 */
public class P256Curve extends EcCurve {

    public P256Curve() {
        super("1.2.840.10045.3.1.7");
    }
}
