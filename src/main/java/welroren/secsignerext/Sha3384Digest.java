/*
 * Hands the Digest base class the SHA3-384 algorithm name and its dotted identifier.
 */
package welroren.secsignerext;

/**
 * The SHA3-384 digest.
 */
public class Sha3384Digest extends Digest {

    public Sha3384Digest() {
        super("SHA3-384", "2.16.840.1.101.3.4.2.9");
    }
}
