/*
 * Hands the Digest base class the SHA3-512 algorithm name and its dotted identifier.
 */
package welroren.secsignerext;

/**
 * The SHA3-512 digest.
 */
public class Sha3512Digest extends Digest {

    public Sha3512Digest() {
        super("SHA3-512", "2.16.840.1.101.3.4.2.10");
    }
}
