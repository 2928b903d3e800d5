package welroren.secsignerext;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.text.ParseException;

/**
 * The standard PDF fonts: font dictionaries for written documents, and Java fonts and widths
 * standing in for fonts that are not embedded.
 */
public final class FontFactory {

    private static final FontRenderContext FRC = new FontRenderContext(null, true, true);

    /**
     * A standard font that written documents refer to by name.
     */
    public enum FontSource {
        HELVETICA("Helvetica"), HELVETICA_BOLD("Helvetica-Bold"), HELVETICA_OBLIQUE("Helvetica-Oblique"),
        TIMES_ROMAN("Times-Roman"), TIMES_BOLD("Times-Bold"), COURIER("Courier");

        private final String name;

        FontSource(String name) {
            this.name = name;
        }

        /** The PDF base font name */
        public String getName() {
            return name;
        }
    }

    private FontFactory() {
    }

    /**
     * @return a Type1 font dictionary for the standard font, named by key
     */
    public static PdfDictionary createFontDictionary(FontSource source, PdfName key, PdfDocument document) throws ParseException {
        return standardFont(source.getName(), key.getName(), document);
    }

    public static PdfDictionary createRegularFont(String name, PdfDocument document) {
        return standardFont(FontSource.HELVETICA.getName(), name, document);
    }

    public static PdfDictionary createBoldFont(String name, PdfDocument document) {
        return standardFont(FontSource.HELVETICA_BOLD.getName(), name, document);
    }

    public static PdfDictionary createItalicFont(String name, PdfDocument document) {
        return standardFont(FontSource.HELVETICA_OBLIQUE.getName(), name, document);
    }

    private static PdfDictionary standardFont(String baseFont, String name, PdfDocument document) {
        PdfDictionary font = new PdfDictionary(document);
        font.put(PdfName.TYPE, PdfName.FONT);
        font.put(PdfName.SUBTYPE, new PdfName("Type1"));
        font.put(PdfName.NAME, new PdfName(name));
        font.put(PdfName.BASE_FONT, new PdfName(baseFont));
        font.put(PdfName.ENCODING, new PdfName("WinAnsiEncoding"));
        return font;
    }

    /**
     * @return the Java font standing in for a PDF font name (family, bold and italic read from the
     * name), of the given size
     */
    public static Font getFont(String pdfFontName, int size) {
        String n = pdfFontName == null ? "" : pdfFontName.toLowerCase();
        int style = (n.contains("bold") ? Font.BOLD : 0) | (n.contains("italic") || n.contains("oblique") ? Font.ITALIC : 0);
        String family = n.contains("courier") || n.contains("mono") ? Font.MONOSPACED
                : n.contains("times") || n.contains("serif") && !n.contains("sans") || n.contains("georgia") ? Font.SERIF
                : n.contains("zapf") || n.contains("symbol") ? pdfFontName : Font.SANS_SERIF;
        return new Font(family, style, size);
    }

    /**
     * @return the advance width of the character in em (text space units / 1000), or -1 if the
     * font has no glyph for it
     */
    public static float getCharWidth(String pdfFontName, int javaStyle, int code) {
        Font font = getFont(pdfFontName, 1000).deriveFont(javaStyle);
        if (!font.canDisplay(code))
            return -1;
        return (float) font.getStringBounds(new String(Character.toChars(code)), FRC).getWidth() / 1000f;
    }

    /**
     * @return the width of the text in Helvetica (bold) of the given size
     */
    public static float getStringWidth(float fontSize, String text, boolean bold) {
        Font font = getFont(bold ? "Helvetica-Bold" : "Helvetica", 1000);
        return (float) font.getStringBounds(text, FRC).getWidth() * fontSize / 1000f;
    }
}
