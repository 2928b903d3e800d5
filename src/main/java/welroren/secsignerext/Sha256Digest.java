/*
 * Hands the Digest base class the SHA-256 algorithm name and its dotted identifier.
 */
package welroren.secsignerext;

/**
 * The SHA-256 digest.
 */
public class Sha256Digest extends Digest {

    public Sha256Digest() {
        super("SHA-256", "2.16.840.1.101.3.4.2.1");
    }
}
