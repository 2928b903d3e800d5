package welroren.secsignerext;

/**
 * Metrics and glyph names of the standard Latin fonts: Helvetica advance widths and the glyph
 * names of the character codes 32 to 126 and 160 to 255.
 */
public final class FontWidths {

    /** Helvetica widths in 1/1000 em by character code; the last entry stands for all higher codes */
    public static final float[] WIDTHS = new float[128];

    private static final String NAMES = "space exclam quotedbl numbersign dollar percent ampersand quotesingle parenleft parenright "
            + "asterisk plus comma hyphen period slash zero one two three four five six seven eight nine colon semicolon less "
            + "equal greater question at A B C D E F G H I J K L M N O P Q R S T U V W X Y Z bracketleft backslash bracketright "
            + "asciicircum underscore grave a b c d e f g h i j k l m n o p q r s t u v w x y z braceleft bar braceright asciitilde";
    private static final String LATIN1 = "space exclamdown cent sterling currency yen brokenbar section dieresis copyright "
            + "ordfeminine guillemotleft logicalnot hyphen registered macron degree plusminus twosuperior threesuperior acute mu "
            + "paragraph periodcentered cedilla onesuperior ordmasculine guillemotright onequarter onehalf threequarters "
            + "questiondown Agrave Aacute Acircumflex Atilde Adieresis Aring AE Ccedilla Egrave Eacute Ecircumflex Edieresis "
            + "Igrave Iacute Icircumflex Idieresis Eth Ntilde Ograve Oacute Ocircumflex Otilde Odieresis multiply Oslash "
            + "Ugrave Uacute Ucircumflex Udieresis Yacute Thorn germandbls agrave aacute acircumflex atilde adieresis aring ae "
            + "ccedilla egrave eacute ecircumflex edieresis igrave iacute icircumflex idieresis eth ntilde ograve oacute "
            + "ocircumflex otilde odieresis divide oslash ugrave uacute ucircumflex udieresis yacute thorn ydieresis";
    private static final String[] GLYPHS = new String[256];

    static {
        int[] w = {278, 278, 355, 556, 556, 889, 667, 191, 333, 333, 389, 584, 278, 333, 278, 278, 556, 556, 556, 556, 556,
                556, 556, 556, 556, 556, 278, 278, 584, 584, 584, 556, 1015, 667, 667, 722, 722, 667, 611, 778, 722, 278, 500,
                667, 556, 833, 722, 778, 667, 778, 722, 667, 611, 722, 667, 944, 667, 667, 611, 278, 278, 278, 469, 556, 333,
                556, 556, 500, 556, 556, 278, 556, 556, 222, 222, 500, 222, 833, 556, 556, 556, 556, 333, 500, 278, 556, 500,
                722, 500, 500, 500, 334, 260, 334, 584, 556};
        for (int i = 0; i < w.length; i++)
            WIDTHS[32 + i] = w[i];
        WIDTHS[127] = 556;
        String[] n = NAMES.split(" ");
        System.arraycopy(n, 0, GLYPHS, 32, n.length);
        String[] l = LATIN1.split(" ");
        System.arraycopy(l, 0, GLYPHS, 160, l.length);
    }

    private FontWidths() {
    }

    /**
     * @return the text a glyph name stands for (uniXXXX, uXXXX[XX] or a Latin glyph name), or
     * null
     */
    public static String glyphNameToText(String glyph) {
        if (glyph == null)
            return null;
        try {
            if (glyph.startsWith("uni") && glyph.length() >= 7)
                return String.valueOf((char) Integer.parseInt(glyph.substring(3, 7), 16));
            if (glyph.startsWith("u") && glyph.length() >= 5 && glyph.length() <= 7)
                return new String(Character.toChars(Integer.parseInt(glyph.substring(1), 16)));
        } catch (NumberFormatException e) {
            // an ordinary glyph name starting with u
        }
        for (int i = 0; i < GLYPHS.length; i++)
            if (glyph.equals(GLYPHS[i]))
                return String.valueOf((char) i);
        return null;
    }

    /**
     * @return the glyph name of a character code in the Latin encodings, or null
     */
    public static String glyphNameForCode(int code, int encodingType) {
        return code >= 0 && code < GLYPHS.length ? GLYPHS[code] : null;
    }
}
