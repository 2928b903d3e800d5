/*
 * Hands the Digest base class the SHA-384 algorithm name and its dotted identifier.
 */
package welroren.secsignerext;

/**
 * The SHA-384 digest.
 */
public class Sha384Digest extends Digest {

    public Sha384Digest() {
        super("SHA-384", "2.16.840.1.101.3.4.2.2");
    }
}
