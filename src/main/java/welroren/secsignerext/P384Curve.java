package welroren.secsignerext;

/**
 * The curve NIST P-384.
 */
public class P384Curve extends EcCurve {

    public P384Curve() {
        super("1.3.132.0.34");
    }
}
