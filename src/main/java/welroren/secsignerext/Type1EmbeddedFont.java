package welroren.secsignerext;

import java.awt.Font;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.geom.Area;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Font class for CID-keyed Type1 fonts that are embedded in a PDF.
 */
public class Type1EmbeddedFont extends FontProgramBase {

    private Map<String, Object> topDict;
    /** The decrypted charstring data */
    private byte[] charStrings;
    private Font awtFont;

    public Type1EmbeddedFont(FontType fontType, PdfName type1Format, byte[] source) {
        super(fontType, type1Format, source);
        outlineFont = true;
    }

    @Override
    protected void parse(PdfFont dictionary) throws ParseException {
        // Only the CID_FONT_TYPE0 subtype takes the embedded path. Every other subtype uses the
        // base parser.
        if (PdfName.CID_FONT_TYPE0.equals(subtype)) {
            parseEmbeddedType1(dictionary);
        } else {
            super.parse(dictionary);
        }
    }

    /**
     * Parses the embedded font program: the clear text part up to %%BeginData holds the top
     * dictionary, the data between StartData and %%EndData holds the charstrings.
     *
     * @throws ParseException If there is an error parsing the Type1 font.
     */
    protected void parseEmbeddedType1(PdfFont dictionary) throws ParseException {
        // A non-null awtFont ends parsing after the top dictionary, because glyph outlines then
        // come from it.
        awtFont = FontFactory.getFont(dictionary.getFontName(), 1);

        final int segmentMarkerPosition = ByteArrays.indexOf(
                "%%BeginData".getBytes(StandardCharsets.UTF_8), fontData);
        // Without a %%BeginData marker, the font falls back to the base parser instead of failing.
        if (segmentMarkerPosition < 0) {
            Logger.info("Did not find binary or hex data part in font data following keyword %%BeginData");
            super.parse(dictionary);
            return;
        }
        // clearText stops just before the marker, and encryptedText starts at the marker itself.
        clearText = Arrays.copyOfRange(fontData, 0, segmentMarkerPosition);
        encryptedText = Arrays.copyOfRange(fontData, segmentMarkerPosition, fontData.length - 1);

        PostScriptParser interpreter = new PostScriptParser(clearText);

        // The clear text must open with these four tokens, in this order, before the top
        // dictionary.
        interpreter.read(PostScriptToken.LITERAL, "CIDInit");
        interpreter.read(PostScriptToken.LITERAL, "ProcSet");
        interpreter.read(PostScriptToken.NAME, "findresource");
        interpreter.read(PostScriptToken.NAME, "begin");

        topDict = parseTopDict(interpreter);

        if (awtFont != null) {
            // glyphs come from the AWT font, no need to parse charstrings
            return;
        }

        byte[] marker = "StartData".getBytes(StandardCharsets.UTF_8);
        int startMarker = ByteArrays.indexOf(marker, encryptedText);
        // The extra 1 skips one separator byte after the marker. With the 9-byte marker found at
        // 100, data starts at 110.
        int startData = startMarker + marker.length + 1;
        byte[] endMarker = "%%EndData".getBytes(StandardCharsets.UTF_8);
        int endData = ByteArrays.indexOf(endMarker, encryptedText);
        // Rejects a missing StartData, an end marker before the data start, and an end past the
        // font data. A missing marker reports offset 0.
        if (startMarker < 0 || endData < startData || endData > fontData.length) {
            throw new ParseException("Invalid StartData/%%EndData section in font data", Math.max(startMarker, 0));
        }
        byte[] source2 = Arrays.copyOfRange(encryptedText, startData, endData);

        charStrings = decryptCharStrings(topDict, source2);
    }

    /**
     * Uses the Private dictionary of the first FDArray entry that has one. Binary charstrings are
     * decrypted as they are; hex charstrings are converted to binary first. The lenIV of the
     * Private dictionary (4 if not given) is the number of leading bytes dropped.
     *
     * @return the decrypted charstring data
     */
    protected static byte[] decryptCharStrings(Map<String, Object> topDict, byte[] charStrings) {
        Map<String, Object> dict = null;
        List<Map<String, Object>> fdArray = (List<Map<String, Object>>) topDict.get("FDArray");
        if (fdArray != null) {
            for (Object obj : fdArray) {
                if (obj instanceof Map) {
                    Map<String, Object> map = (Map<String, Object>) obj;
                    if (map.containsKey("Private")) {
                        dict = (Map<String, Object>) map.get("Private");
                        break;
                    }
                }
            }
        }
        int lenIV = 4;
        if (dict != null && dict.get("lenIV") instanceof List) {
            lenIV = ((List<PostScriptToken>) dict.get("lenIV")).get(0).intValue();
        }
        if (isBinary(charStrings)) {
            return decrypt(charStrings, 55665, lenIV);
        } else {
            return decrypt(hexToBinary(charStrings), 55665, lenIV);
        }
    }

    /**
     * Parse the top dict in a Type1 font.
     *
     * @param interpreter that has tokenized the Type1 font.
     * @return the top dictionary of the font.
     * @throws ParseException If there is an error parsing the dictionary.
     */
    private final Map<String, Object> parseTopDict(PostScriptParser interpreter)
            throws ParseException {
        // The integer before 'dict' is the entry count passed on as the size limit.
        return parseDict(interpreter, interpreter.read(PostScriptToken.INTEGER).intValue());
    }

    /**
     * Parse a dictionary in a Type1 font.
     *
     * @param interpreter that has tokenized the Type1 font.
     * @return the dictionary read from the font.
     * @throws ParseException If there is an error parsing the dictionary.
     */
    private final Map<String, Object> parseDict(PostScriptParser interpreter, int size)
            throws ParseException {
        Map<String, Object> dict = new HashMap<>();

        interpreter.read(PostScriptToken.NAME, "dict");
        interpreter.read(PostScriptToken.NAME, "dup", true);
        interpreter.read(PostScriptToken.NAME, "begin");

        for (int i = 0; i < size && interpreter.peek() != null; i++) {
            PostScriptToken token = interpreter.peek();
            if (interpreter.peek() == null) {
                break;
            }
            PostScriptToken keyOrEnd = token;
            // A leading name other than 'end' is consumed before the key literal is read.
            if (keyOrEnd.getKind() == PostScriptToken.NAME && !keyOrEnd.getText().equals("end")) {
                interpreter.read(PostScriptToken.NAME);
                keyOrEnd = interpreter.peek();
            }
            if (keyOrEnd == null || keyOrEnd.getKind() == PostScriptToken.NAME
                    && keyOrEnd.getText().equals("end")) {
                break;
            }
            String key = interpreter.read(PostScriptToken.LITERAL).getText();
            List<PostScriptToken> operands = readEntryValue(interpreter);

            PostScriptToken next = interpreter.peek();
            // A nested dict or array uses its first operand as its size and is parsed recursively.
            if (next.getKind() == PostScriptToken.NAME && next.getText().equals("dict")) {
                dict.put(key, parseDict(interpreter, operands.get(0).intValue()));
            } else if (next.getKind() == PostScriptToken.NAME && next.getText().equals("array")) {
                dict.put(key, parseArray(interpreter, operands.get(0).intValue()));
            } else {
                dict.put(key, operands);
            }
        }
        // If input ends before 'end', the partly filled dictionary is returned instead of an
        // error.
        if (interpreter.peek() == null) {
            // premature end of font
            return dict;
        }

        interpreter.read(PostScriptToken.NAME, "end");
        // readonly and def are read with the true flag, and a null result for def is tolerated.
        interpreter.read(PostScriptToken.NAME, "readonly", true);
        if (interpreter.read(PostScriptToken.NAME, "def", true) == null) {
            // some fonts lack 'def' here
        }

        return dict;
    }

    /**
     * Parse an array in a Type1 font.
     *
     * @param interpreter that has tokenized the Type1 font.
     * @return The array in the Type1 font.
     * @throws ParseException If there is an error parsing the array.
     */
    private final List<Object> parseArray(PostScriptParser interpreter, int size)
            throws ParseException {
        List<Object> array = new ArrayList<>();
        interpreter.read(PostScriptToken.NAME, "array");

        for (int i = 0; i < size; i++) {
            interpreter.read(PostScriptToken.NAME, "dup");
            int index = interpreter.read(PostScriptToken.INTEGER).intValue();
            if (i != index) {
                throw new ParseException("Found object with index " + index
                        + " at array position " + i, interpreter.getPosition());
            }
            if (interpreter.peek() == null) {
                break;
            }
            List<PostScriptToken> operands = parseOperands(interpreter);

            PostScriptToken next = interpreter.peek();
            if (next.getKind() == PostScriptToken.NAME && next.getText().equals("dict")) {
                array.add(parseDict(interpreter, operands.get(0).intValue()));
            } else if (next.getKind() == PostScriptToken.NAME && next.getText().equals("array")) {
                array.add(parseArray(interpreter, operands.get(0).intValue()));
            } else {
                array.add(operands);
            }

            interpreter.read(PostScriptToken.NAME, "put");
        }

        interpreter.read(PostScriptToken.NAME, "def");
        return array;
    }

    /**
     * Reads one value and then skips the tokens that follow it.
     */
    private final List<PostScriptToken> parseOperands(PostScriptParser interpreter)
            throws ParseException {
        List<PostScriptToken> operands = readValue(interpreter);
        skipValueSuffix(interpreter);
        return operands;
    }

    @Override
    public Area getGlyphOutline(int encodingCode, String glyphName, String unicodes, boolean expertFont) {
        // Uses the base class unless both the top dictionary and the AWT font exist.
        if (topDict == null || awtFont == null) {
            return super.getGlyphOutline(encodingCode, glyphName, unicodes, expertFont);
        }
        // The glyph name is drawn as text with an identity transform, antialiasing and fractional
        // metrics.
        Shape sunShape = awtFont
                .createGlyphVector(new FontRenderContext(null, true, true), glyphName)
                .getOutline();
        return new Area(sunShape);
    }
}
