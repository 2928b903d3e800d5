package welroren.secsignerext;

/**
 * Adds nothing to ConstructedElement beyond exposing its version constructor.
 */
public class SecSignRequestBase extends ConstructedElement {

    public SecSignRequestBase(int majorVersion, int minorVersion) {
        super(majorVersion, minorVersion);
    }
}
