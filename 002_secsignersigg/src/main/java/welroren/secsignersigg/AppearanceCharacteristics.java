package welroren.secsignersigg;

import java.text.ParseException;
import java.util.Map;

public class AppearanceCharacteristics {

    private Float lineHeight;
    private Integer flags;
    private Integer structParent;
    private Float borderWidth;
    private Float horizontalOffset;
    private Float verticalOffset;
    private PdfFont parentDictionary;
    private Float fontSize;

    /**
     * Reads the optional appearance entries from parent. Each absent entry leaves its field null.
     * Numbers are narrowed to float.
     */
    public AppearanceCharacteristics(final PdfDictionary parent, final Map<Integer, PdfFont> fonts, final PdfParser parser) throws ParseException {
        final PdfNumber lh = parent.get(PdfKey.LINE_HEIGHT, PdfNumber.class);
        if (lh != null) {
            this.lineHeight = (float) lh.getValue();
        }
        final PdfInteger flags = parent.get(PdfKey.FLAGS, PdfInteger.class);
        if (flags != null) {
            this.flags = flags.getValue();
        }
        final PdfInteger structParent = parent.get(PdfKey.STRUCT_PARENT, PdfInteger.class);
        if (structParent != null) {
            this.structParent = structParent.getValue();
        }
        final PdfNumber borderWidth = parent.get(PdfKey.BORDER_WIDTH, PdfNumber.class);
        if (borderWidth != null) {
            this.borderWidth = (float) borderWidth.getValue();
        }
        final PdfNumber horizontalOffset = parent.get(PdfKey.HORIZONTAL_OFFSET, PdfNumber.class);
        if (horizontalOffset != null) {
            this.horizontalOffset = (float) horizontalOffset.getValue();
        }
        final PdfNumber verticalOffset = parent.get(PdfKey.VERTICAL_OFFSET, PdfNumber.class);
        if (verticalOffset != null) {
            this.verticalOffset = (float) verticalOffset.getValue();
        }
        // Array aus Schriftreferenz und Schriftgröße
        final PdfArray font = parent.get(PdfKey.FONT, PdfArray.class);
        if (font != null) {
            final PdfObject fontTyp = font.get(0);
            // Only an indirect reference that resolves to a dictionary is parsed as a font.
            if (fontTyp instanceof PdfReference) {
                final PdfDictionary fontDict = font.get(0, PdfDictionary.class);
                if (fontDict != null) {
                    final Integer objNr = fontTyp.getObjectNumber();
                    // fonts is the caller's cache, keyed by object number, and is filled here.
                    // Callers sharing the map therefore parse each referenced font only once.
                    if (!fonts.containsKey(objNr)) {
                        final PdfFont newFont = new PdfFont(parser, fontDict);
                        fonts.put(objNr, newFont);
                        this.parentDictionary = newFont;
                    }
                }
            }
            // The size is read even when the font entry is not a reference or is already cached.
            final PdfNumber fontSize = font.get(1, PdfNumber.class);
            if (fontSize != null) {
                this.fontSize = (float) fontSize.getValue();
            }
        }
    }

    /**
     * Like the other getters, returns null when the entry was missing from the dictionary.
     */
    final Float getLineHeight() {
        return this.lineHeight;
    }

    final Integer getFlags() {
        return this.flags;
    }

    final Integer getStructParent() {
        return this.structParent;
    }

    final Float getBorderWidth() {
        return this.borderWidth;
    }

    final Float getHorizontalOffset() {
        return this.horizontalOffset;
    }

    final Float getVerticalOffset() {
        return this.verticalOffset;
    }

    final PdfFont getParentDictionary() {
        return this.parentDictionary;
    }

    final Float getFontSize() {
        return this.fontSize;
    }
}
