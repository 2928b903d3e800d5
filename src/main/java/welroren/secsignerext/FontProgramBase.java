package welroren.secsignerext;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.io.ByteArrayInputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base of embedded font programs. The program is loaded as a Java font where Java reads its
 * format (TrueType, Type 1); otherwise the Java stand-in font of the font's name draws the glyphs.
 * Outlines are given in glyph space (1000 units per em, y up).
 */
public abstract class FontProgramBase extends EmbeddedFont {

    protected static final FontRenderContext FRC = new FontRenderContext(null, true, true);
    /** Suffix names after a value in a font dictionary */
    private static final List<String> SUFFIXES = Arrays.asList("readonly", "noaccess", "executeonly", "def", "ND", "|-");

    protected boolean outlineFont;
    /** The font file format, e.g. /CIDFontType0 for a CID-keyed Type 1 program */
    protected PdfName subtype;
    protected byte[] clearText;
    protected byte[] encryptedText;
    /** The Java font drawing the glyphs, at size 1000 */
    protected Font program;

    protected FontProgramBase(FontType fontType, PdfName format, byte[] fontData) {
        super(fontType, format, fontData);
        this.subtype = format;
    }

    @Override
    protected void initialize(PdfFont font) throws ParseException {
        parse(font);
    }

    /**
     * Loads the program as a Java font, or takes the stand-in font of the font's name.
     */
    protected void parse(PdfFont font) throws ParseException {
        int format = fontType == FontType.TRUETYPE || fontType == FontType.CIDTYPE2 ? Font.TRUETYPE_FONT
                : fontType == FontType.TYPE1 ? Font.TYPE1_FONT : -1;
        if (format >= 0 && fontData != null) {
            try {
                program = Font.createFont(format, new ByteArrayInputStream(fontData)).deriveFont(1000f);
                embedded = true;
                return;
            } catch (Exception e) {
                Logger.warn("Embedded font program of " + font.getFontName() + " cannot be read: " + e.getMessage());
            }
        }
        program = FontFactory.getFont(font.getFontName(), 1000);
    }

    /**
     * @param text the text of the character, drawn with the Java font
     */
    @Override
    public Area getGlyphOutline(int code, String text, String glyphName, boolean hasGlyphNames) {
        if (program == null || text == null || text.isEmpty())
            return null;
        return outline(program.createGlyphVector(FRC, text));
    }

    /** @return the outline of the glyphs, turned to glyph space (y up) */
    protected static Area outline(GlyphVector glyphs) {
        Area area = new Area(glyphs.getOutline());
        area.transform(AffineTransform.getScaleInstance(1, -1));
        return area;
    }

    /**
     * Reads the value of a dictionary entry: a single token, or a procedure or array with its
     * brackets; the suffix (readonly, def...) is skipped unless a dict or array constructor follows.
     */
    protected List<PostScriptToken> readEntryValue(PostScriptParser parser) throws ParseException {
        List<PostScriptToken> value = readValue(parser);
        PostScriptToken next = parser.peek();
        if (next != null && !(next.getKind() == PostScriptToken.NAME && ("dict".equals(next.getText()) || "array".equals(next.getText()))))
            skipValueSuffix(parser);
        return value;
    }

    /**
     * Reads one value: a token, or all tokens up to the bracket closing the opening one.
     */
    protected List<PostScriptToken> readValue(PostScriptParser parser) throws ParseException {
        List<PostScriptToken> tokens = new ArrayList<>();
        int depth = 0;
        do {
            PostScriptToken t = parser.peek();
            if (t == null)
                throw new ParseException("PostScript value not closed", parser.getPosition());
            parser.read(t.getKind());
            tokens.add(t);
            if (t.getKind() == PostScriptToken.DELIMITER)
                depth += "[{<<".contains(t.getText()) ? 1 : -1;
        } while (depth > 0);
        return tokens;
    }

    /** Skips readonly, noaccess, def and the like after a value */
    protected void skipValueSuffix(PostScriptParser parser) throws ParseException {
        PostScriptToken t;
        while ((t = parser.peek()) != null && t.getKind() == PostScriptToken.NAME && SUFFIXES.contains(t.getText()))
            parser.read(PostScriptToken.NAME);
    }

    /**
     * Type 1 decryption (eexec key 55665, charstrings 4330).
     * @return the plain bytes without the first skip bytes
     */
    protected static byte[] decrypt(byte[] cipher, int key, int skip) {
        int r = key;
        byte[] plain = new byte[Math.max(0, cipher.length - skip)];
        for (int i = 0; i < cipher.length; i++) {
            int c = cipher[i] & 0xff;
            if (i >= skip)
                plain[i - skip] = (byte) (c ^ (r >> 8));
            r = ((c + r) * 52845 + 22719) & 0xffff;
        }
        return plain;
    }

    /** @return the bytes of hex text, whitespace skipped */
    protected static byte[] hexToBinary(byte[] hex) {
        StringBuilder sb = new StringBuilder();
        for (byte b : hex)
            if (Character.digit(b, 16) >= 0)
                sb.append((char) b);
        if (sb.length() % 2 != 0)
            sb.append('0');
        return HexUtil.decode(sb.toString());
    }

    /** @return true unless the first four bytes are hex digits (then the data is hex text) */
    protected static boolean isBinary(byte[] data) {
        for (int i = 0; i < Math.min(4, data.length); i++)
            if (Character.digit(data[i], 16) < 0)
                return true;
        return false;
    }
}
