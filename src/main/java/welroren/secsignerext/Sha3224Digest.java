/*
 * Hands the Digest base class the SHA3-224 algorithm name and its dotted identifier.
 */
package welroren.secsignerext;

/**
 * The SHA3-224 digest.
 */
public class Sha3224Digest extends Digest {

    public Sha3224Digest() {
        super("SHA3-224", "2.16.840.1.101.3.4.2.7");
    }
}
