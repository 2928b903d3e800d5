/*
 * Wraps raw font bytes as a Type1FontBase and marks the font as outline-based.
 */
package welroren.secsignerext;

public class CffEmbeddedFont extends Type1FontBase {
    public CffEmbeddedFont(FontType fontType, PdfName outlineFormat, byte[] fontBytes) {
        super(fontType, outlineFormat, fontBytes);

        outlineFont = true;
    }
}
