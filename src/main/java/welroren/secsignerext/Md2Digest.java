/*
 * Binds the name MD2 and its object identifier to the Digest base.
 */
package welroren.secsignerext;

/**
 * The MD2 digest.
 */
public class Md2Digest extends Digest {

    public Md2Digest() {
        super("MD2", "1.2.840.113549.2.2");
    }
}
