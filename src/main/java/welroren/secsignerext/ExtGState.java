/*
 * Reads a PDF graphics-state parameter dictionary once, in the constructor, into nullable fields
 * that the getters then return unchanged. Numeric entries go through number(), which gives null
 * when getTyped finds no PdfNumber under the key. The font is shared through the caller's cache,
 * keyed by object number, so several states naming one font dictionary reuse one PdfFont.
 */
package welroren.secsignerext;

import java.text.ParseException;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * A graphics-state parameter dictionary (ExtGState resource): the line, alpha and font entries
 * the gs operator applies; an entry the dictionary lacks is null.
 */
public class ExtGState {

    @Nullable private final Float lineWidth, miterLimit, fillAlpha, strokeAlpha, fontSize;
    @Nullable private final Integer lineCap, lineJoin;
    @Nullable private PdfFont font;

    /**
     * @param fontCache fonts already read, by object number; a font read here is added
     */
    public ExtGState(PdfDictionary dict, Map<Integer, PdfFont> fontCache, PdfDocument document) throws ParseException {
        lineWidth = number(dict, "LW");
        miterLimit = number(dict, "ML");
        fillAlpha = number(dict, "ca");
        strokeAlpha = number(dict, "CA");
        // Cap and join styles are read as numbers and truncated by intValue, so 1.0 becomes 1 and
        // a missing key stays null.
        Float cap = number(dict, "LC"), join = number(dict, "LJ");
        lineCap = cap == null ? null : cap.intValue();
        lineJoin = join == null ? null : join.intValue();
        PdfArray fontEntry = dict.getTyped(new PdfName("Font"), PdfArray.class);
        // The Font entry is a pair of font reference and size; any other shape leaves both font
        // and fontSize null.
        if (fontEntry != null && fontEntry.size() == 2) {
            PdfDictionary fontDict = (PdfDictionary) document.resolveObject(fontEntry.get(0));
            // The cache is checked before building a PdfFont, so each font dictionary is parsed
            // only once.
            font = fontCache.get(fontDict.getObjectNumber());
            if (font == null) {
                font = new PdfFont(document, fontDict);
                fontCache.put(fontDict.getObjectNumber(), font);
            }
            fontSize = (float) ((PdfNumber) fontEntry.get(1)).doubleValue();
        } else {
            fontSize = null;
        }
    }

    @Nullable
    private static Float number(PdfDictionary dict, String key) throws ParseException {
        PdfNumber n = dict.getTyped(new PdfName(key), PdfNumber.class);
        return n == null ? null : (float) n.doubleValue();
    }

    @Nullable public Float getLineWidth() { return lineWidth; }
    @Nullable public Integer getLineCap() { return lineCap; }
    @Nullable public Integer getLineJoin() { return lineJoin; }
    @Nullable public Float getMiterLimit() { return miterLimit; }
    @Nullable public Float getFillAlpha() { return fillAlpha; }
    @Nullable public Float getStrokeAlpha() { return strokeAlpha; }
    @Nullable public Float getFontSize() { return fontSize; }
    @Nullable public PdfFont getFont() { return font; }
}
