/*
 * Hands the Digest base class the SHA-1 algorithm name and its dotted identifier.
 */
package welroren.secsignerext;

/**
 * The SHA-1 digest.
 */
public class Sha1Digest extends Digest {

    public Sha1Digest() {
        super("SHA-1", "1.3.14.3.2.26");
    }
}
