package welroren.secsignerext;

/**
 * An embedded CID-keyed CFF font program; the stand-in font draws its glyphs.
 */
public class CidType0Font extends Type1FontBase {

    public CidType0Font(FontType fontType, PdfName format, byte[] fontData) {
        super(fontType, format, fontData);
        outlineFont = true;
    }
}
