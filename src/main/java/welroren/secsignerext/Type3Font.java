package welroren.secsignerext;

import java.awt.geom.Area;

/**
 * A Type 3 font: its glyphs are content streams (/CharProcs) drawn by the page renderer, so it
 * has no outlines of its own.
 */
public class Type3Font extends EmbeddedFont {

    public Type3Font(FontType fontType, PdfName format, byte[] fontData) {
        super(fontType, format, fontData);
    }

    @Override
    public Area getGlyphOutline(int code, String text, String glyphName, boolean hasGlyphNames) {
        return null;
    }
}
