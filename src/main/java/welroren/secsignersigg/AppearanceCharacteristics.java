/*
 * Turns the appearance entries of a PDF dictionary into nullable fields: line height, flags,
 * struct parent, border width, horizontal and vertical offsets, and a font array holding a font
 * reference and a size. Fonts are shared through a map the caller passes in, keyed by object
 * number, so every instance built with the same map reuses one PdfFont per referenced font object.
 */
package welroren.secsignersigg;

import java.text.ParseException;
import java.util.Map;

import welroren.secsignerext.PdfArray;
import welroren.secsignerext.PdfDictionary;
import welroren.secsignerext.PdfDocument;
import welroren.secsignerext.PdfFont;
import welroren.secsignerext.PdfInteger;
import welroren.secsignerext.PdfName;
import welroren.secsignerext.PdfNumber;
import welroren.secsignerext.PdfObject;
import welroren.secsignerext.PdfReference;

public class AppearanceCharacteristics {

    private Float lineHeight;
    private Integer flags;
    private Integer structParent;
    private Float borderWidth;
    private Float horizontalOffset;
    private Float verticalOffset;
    /**
     * Holds the font resolved from the first element of the font array, whatever the field name
     * suggests; stays null when that element is not a reference or yields no dictionary.
     */
    private PdfFont parentDictionary;
    private Float fontSize;

    /**
     * Every entry is optional: a field is set only when getTyped returns a value, so missing
     * entries leave it null. Numbers are read as double and narrowed to float.
     */
    public AppearanceCharacteristics(final PdfDictionary parent, final Map<Integer, PdfFont> fonts, final PdfDocument parser) throws ParseException {
        final PdfNumber lh = parent.getTyped(PdfName.LINE_HEIGHT, PdfNumber.class);
        if (lh != null) {
            this.lineHeight = (float) lh.doubleValue();
        }
        final PdfInteger flags = parent.getTyped(PdfName.FLAGS, PdfInteger.class);
        if (flags != null) {
            this.flags = flags.intValue();
        }
        final PdfInteger structParent = parent.getTyped(PdfName.STRUCT_PARENT, PdfInteger.class);
        if (structParent != null) {
            this.structParent = structParent.intValue();
        }
        final PdfNumber borderWidth = parent.getTyped(PdfName.BORDER_WIDTH, PdfNumber.class);
        if (borderWidth != null) {
            this.borderWidth = (float) borderWidth.doubleValue();
        }
        final PdfNumber horizontalOffset = parent.getTyped(PdfName.HORIZONTAL_OFFSET, PdfNumber.class);
        if (horizontalOffset != null) {
            this.horizontalOffset = (float) horizontalOffset.doubleValue();
        }
        final PdfNumber verticalOffset = parent.getTyped(PdfName.VERTICAL_OFFSET, PdfNumber.class);
        if (verticalOffset != null) {
            this.verticalOffset = (float) verticalOffset.doubleValue();
        }
        // Array aus Schriftreferenz und Schriftgröße
        final PdfArray font = parent.getTyped(PdfName.FONT, PdfArray.class);
        if (font != null) {
            // Only a reference is resolved here, because its object number is what keys the shared
            // font cache.
            final PdfObject fontTyp = font.get(0);
            if (fontTyp instanceof PdfReference) {
                final PdfDictionary fontDict = font.getTyped(0, PdfDictionary.class);
                if (fontDict != null) {
                    final Integer objNr = fontTyp.getObjectNumber();
                    // The first instance to meet a font object builds the PdfFont and stores it in
                    // the caller's map, and later ones reuse it; for example, font arrays [12 0 R
                    // 10] and [12 0 R 8] share the PdfFont for object 12 but keep sizes 10.0 and
                    // 8.0.
                    if (!fonts.containsKey(objNr)) {
                        final PdfFont newFont = new PdfFont(parser, fontDict);
                        fonts.put(objNr, newFont);
                        this.parentDictionary = newFont;
                    } else {
                        this.parentDictionary = fonts.get(objNr);
                    }
                }
            }
            // The size at index 1 is read even when index 0 is not a reference, so an instance can
            // have a size but no font.
            final PdfNumber fontSize = font.getTyped(1, PdfNumber.class);
            if (fontSize != null) {
                this.fontSize = (float) fontSize.doubleValue();
            }
        }
    }

    /**
     * Each getter is package-private and returns null when the entry was absent from the
     * dictionary.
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
