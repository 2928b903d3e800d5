package welroren.secsignerext;

import java.awt.Color;

/**
 * Writes text into content streams glyph by glyph.
 */
public final class GlyphWriter {

    private GlyphWriter() {
    }

    /**
     * Lays the text out as comb text: one character centred in each of as many equal cells as the
     * text has characters, across the bounds inside the padding. The font size is the inner height,
     * kept between minFontSize and maxFontSize.
     *
     * @param fontName the font's resource name
     * @return the content stream operators
     */
    public static String createCombText(String text, FloatRectangle bounds, float padding, float minFontSize, float maxFontSize,
            String fontName, Color color) {
        int[] codes = text.codePoints().toArray();
        float innerHeight = bounds.height - 2 * padding;
        float fontSize = Math.max(minFontSize, Math.min(maxFontSize, innerHeight));
        float cellWidth = (bounds.width - 2 * padding) / codes.length;
        // the baseline sits a fifth of the font size above the bottom of the centred line
        float y = padding + (innerHeight - fontSize) / 2 + fontSize * 0.2F;
        StringBuilder sb = new StringBuilder("q\n").append(PdfColorFormatter.format(color)).append(" rg\nBT\n");
        sb.append('/').append(fontName).append(' ').append(fontSize).append(" Tf\n");
        for (int i = 0; i < codes.length; i++) {
            float width = FontFactory.getCharWidth(fontName, 0, codes[i]) * fontSize;
            float x = padding + i * cellWidth + (cellWidth - Math.max(width, 0)) / 2;
            sb.append("1 0 0 1 ").append(x).append(' ').append(y).append(" Tm\n(");
            if (codes[i] == '(' || codes[i] == ')' || codes[i] == '\\')
                sb.append('\\');
            sb.appendCodePoint(codes[i]).append(") Tj\n");
        }
        return sb.append("ET\nQ\n").toString();
    }
}
