/*
 * Hands the Digest base class the SHA-224 algorithm name and its dotted identifier.
 */
package welroren.secsignerext;

/**
 * The SHA-224 digest.
 */
public class Sha224Digest extends Digest {

    public Sha224Digest() {
        super("SHA-224", "2.16.840.1.101.3.4.2.4");
    }
}
