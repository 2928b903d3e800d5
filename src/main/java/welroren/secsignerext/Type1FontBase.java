package welroren.secsignerext;

/**
 * Base of Type 1 font programs in compact (CFF) form; Java reads no CFF, so the stand-in font
 * draws their glyphs.
 */
public abstract class Type1FontBase extends FontProgramBase {

    protected Type1FontBase(FontType fontType, PdfName format, byte[] fontData) {
        super(fontType, format, fontData);
    }
}
