package welroren.secsignerext;

import java.awt.geom.Area;

/**
 * An embedded CID-keyed TrueType font program: glyphs are drawn by glyph index.
 */
public class CidType2Font extends TrueTypeFont {

    public CidType2Font(FontType fontType, PdfName format, byte[] fontData) {
        super(fontType, format, fontData);
    }

    /**
     * @param gid the glyph index
     */
    @Override
    public Area getGlyphOutline(int gid, String text, String glyphName, boolean hasGlyphNames) {
        if (embedded && gid < program.getNumGlyphs())
            return outline(program.createGlyphVector(FRC, new int[] {gid}));
        return super.getGlyphOutline(gid, text, glyphName, hasGlyphNames);
    }
}
