package welroren.secsignerext;

/**
 * Adds nothing to VersionedMessage beyond exposing its version constructor.
 */
public class SecSignRequestBase extends VersionedMessage {

    public SecSignRequestBase(int majorVersion, int minorVersion) {
        super(majorVersion, minorVersion);
    }
}
