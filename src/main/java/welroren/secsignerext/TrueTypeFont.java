package welroren.secsignerext;

import java.awt.geom.Area;

/**
 * An embedded TrueType font program; symbolic fonts without text are drawn by character code.
 */
public class TrueTypeFont extends FontProgramBase {

    public TrueTypeFont(FontType fontType, PdfName format, byte[] fontData) {
        super(fontType, format, fontData);
        outlineFont = true;
    }

    @Override
    public Area getGlyphOutline(int code, String text, String glyphName, boolean hasGlyphNames) {
        if (program != null && symbolic && program.canDisplay(0xF000 + code))
            return outline(program.createGlyphVector(FRC, Character.toString((char) (0xF000 + code))));
        return super.getGlyphOutline(code, text, glyphName, hasGlyphNames);
    }
}
