/*
 * Parses the bfchar and bfrange sections of a ToUnicode CMap into two maps: code to text for
 * lookup, and single character back to code for map. The constructor reads the bytes as ISO-8859-1
 * so each byte stays one char for the regexes. It then walks each section's hex tokens in order: a
 * start code, an end code for ranges, and then the destination.
 */
package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The character map of a font's /ToUnicode CMap (bfchar and bfrange entries): character code to
 * text, and text character back to code.
 */
public class CharMapper {

    /**
     * The backreference makes a section end with the keyword it began with, and DOTALL lets a
     * section span lines.
     */
    private static final Pattern SECTION = Pattern.compile("begin(bfchar|bfrange)(.*?)end\\1", Pattern.DOTALL);
    private static final Pattern HEX = Pattern.compile("<([0-9A-Fa-f]*)>|\\[|\\]");

    private final Map<Integer, String> toText = new HashMap<>();
    private final Map<Character, Integer> toCode = new HashMap<>();

    public CharMapper(byte[] cmap) {
        Matcher section = SECTION.matcher(new String(cmap, StandardCharsets.ISO_8859_1));
        while (section.find()) {
            Matcher m = HEX.matcher(section.group(2));
            boolean range = "bfrange".equals(section.group(1));
            while (m.find()) {
                if (m.group(1) == null)
                    continue;
                // The leading "0" lets an empty token parse as 0 instead of failing.
                int lo = Integer.parseInt("0" + m.group(1), 16);
                int hi = lo;
                if (range) {
                    if (!m.find() || m.group(1) == null)
                        break;
                    hi = Integer.parseInt("0" + m.group(1), 16);
                }
                if (!m.find())
                    break;
                if (m.group(1) != null) {
                    String dst = text(m.group(1));
                    // One destination string for a range increments its last char per code: <01>
                    // <03> <0041> maps 1, 2 and 3 to "A", "B" and "C". The 65536 cap bounds huge
                    // ranges.
                    for (int code = lo; code <= hi && code - lo < 65536; code++)
                        put(code, dst.isEmpty() ? dst : dst.substring(0, dst.length() - 1)
                                + (char) (dst.charAt(dst.length() - 1) + code - lo));
                } else {
                    for (int code = lo; code <= hi && m.find() && m.group(1) != null; code++)
                        put(code, text(m.group(1)));
                }
            }
        }
    }

    private static String text(String hex) {
        // An odd-length token gets a trailing zero nibble so it decodes to whole bytes.
        byte[] b = HexUtil.decode(hex.length() % 2 == 0 ? hex : hex + "0");
        return new String(b, StandardCharsets.UTF_16BE);
    }

    private void put(int code, String text) {
        toText.put(code, text);
        // Only single-char texts map back, and the first code seen for a char keeps it.
        if (text.length() == 1)
            toCode.putIfAbsent(text.charAt(0), code);
    }

    /**
     * @return the text of the character code, or null if the map has none
     */
    public String lookup(int code) {
        return toText.get(code);
    }

    /**
     * @return the character code that shows the character, or the character itself
     */
    public int map(char c) {
        Integer code = toCode.get(c);
        return code == null ? c : code;
    }
}
