/*
 * Hands the Digest base class the SHA-512 algorithm name and its dotted identifier.
 */
package welroren.secsignerext;

/**
 * The SHA-512 digest.
 */
public class Sha512Digest extends Digest {

    public Sha512Digest() {
        super("SHA-512", "2.16.840.1.101.3.4.2.3");
    }
}
