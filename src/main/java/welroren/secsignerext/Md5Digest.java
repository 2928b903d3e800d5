/*
 * Binds the name MD5 and its object identifier to the Digest base.
 */
package welroren.secsignerext;

/**
 * The MD5 digest.
 */
public class Md5Digest extends Digest {

    public Md5Digest() {
        super("MD5", "1.2.840.113549.2.5");
    }
}
