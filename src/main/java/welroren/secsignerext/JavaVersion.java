package welroren.secsignerext;

/**
 * The version of the Java runtime the server runs on.
 */
public final class JavaVersion {

    private JavaVersion() {
    }

    /** The feature release number, e.g. 17 for Java 17. */
    public static int getMajorVersion() {
        return Runtime.version().feature();
    }
}
