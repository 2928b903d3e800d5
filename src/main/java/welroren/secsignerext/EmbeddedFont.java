/*
 * Base for embedded font programs. create picks a subclass from the font type, copies the subset,
 * symbolic and encoding options onto it, and then calls initialize, which subclasses override to
 * read the font data. Type3 and OpenType share one subclass, as do the two CID Type 0 variants.
 */
package welroren.secsignerext;

import java.awt.geom.Area;
import java.text.ParseException;
import java.util.Map;

public abstract class EmbeddedFont
{
    protected FontType fontType;
    protected byte[] fontData;
    protected boolean embedded;
    protected int encodingType;
    protected String[] glyphNames;
    protected Map<Integer, String> glyphMap;
    protected PdfName fontDict;
    protected boolean preserveSubset;
    protected boolean symbolic;

    public static final EmbeddedFont create(final PdfFont font, final FontType fontType, final boolean preserveSubset, final int encodingType, final boolean symbolic, final PdfName fontDict, final byte[] fontData) throws ParseException {
        EmbeddedFont embeddedFont = null;
        // A font type with no case leaves the result null, so a warning is logged and null is
        // returned, and callers must check for it. A null type throws on the switch itself.
        switch (fontType) {
            case TRUETYPE: {
                embeddedFont = new TrueTypeFont(fontType, fontDict, fontData);
                break;
            }
            case CIDTYPE2: {
                embeddedFont = new CidType2Font(fontType, fontDict, fontData);
                break;
            }
            case TYPE1: {
                embeddedFont = new Type1EmbeddedFont(fontType, fontDict, fontData);
                break;
            }
            case TYPE1C: {
                embeddedFont = new CffEmbeddedFont(fontType, fontDict, fontData);
                break;
            }
            case CIDTYPE0:
            case CIDTYPE0C: {
                embeddedFont = new CidType0Font(fontType, fontDict, fontData);
                break;
            }
            case TYPE3:
            case OPENTYPE: {
                embeddedFont = new Type3Font(fontType, fontDict, fontData);
                break;
            }
        }
        if (embeddedFont == null) {
            Logger.warn("Could not read embedded font file data of type " + fontType);
        }
        else {
            // The options are set before initialize so the subclass sees them while it reads the
            // data.
            embeddedFont.preserveSubset = preserveSubset;
            embeddedFont.symbolic = symbolic;
            embeddedFont.encodingType = encodingType;
            embeddedFont.initialize(font);
        }
        return embeddedFont;
    }
    
    protected EmbeddedFont(final FontType fontType, final PdfName fontDict, final byte[] fontData) {
        // Encoding type 1 holds until create overwrites it, and with it isCidFont returns false.
        this.encodingType = 1;
        this.fontType = fontType;
        this.fontDict = fontDict;
        this.fontData = fontData;
    }
    
    /**
     * Called once by create after the options are set; the base version does nothing.
     */
    protected void initialize(final PdfFont fontDict) throws ParseException {
    }
    
    public FontType getType() {
        return this.fontType;
    }
    
    public boolean isEmbedded() {
        return this.embedded;
    }
    
    public boolean isCidFont() {
        return this.encodingType == 7 || this.encodingType == 8;
    }
    
    public abstract Area getGlyphOutline(final int p0, final String p1, final String p2, final boolean p3);
}
