package welroren.secsignerext;

/**
 * The curve NIST P-521.
 */
public class P521Curve extends EcCurve {

    public P521Curve() {
        super("1.3.132.0.35");
    }
}
