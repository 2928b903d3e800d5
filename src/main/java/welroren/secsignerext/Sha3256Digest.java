/*
 * Hands the Digest base class the SHA3-256 algorithm name and its dotted identifier.
 */
package welroren.secsignerext;

/**
 * The SHA3-256 digest.
 */
public class Sha3256Digest extends Digest {

    public Sha3256Digest() {
        super("SHA3-256", "2.16.840.1.101.3.4.2.8");
    }
}
