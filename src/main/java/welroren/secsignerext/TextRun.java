/*
 * Holds the glyphs drawn with one font, in drawing order. PageTextIndex concatenates their text
 * when it builds searchable page text, and release drops the glyph list, the font and the cached
 * text.
 */
package welroren.secsignerext;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class TextRun {
    private PdfFont font;
    private List<TextGlyph> glyphs = new ArrayList<>();
    private String cachedText;

    TextRun(PdfFont font) {
        this.font = font;
    }

    final void addGlyph(TextGlyph glyph) {
        glyphs.add(glyph);
        cachedText = null; // Invalidate cache
    }

    final String getText() {
        if (cachedText == null) {
            // Each glyph's full text is joined, so multi-character glyphs appear whole. addGlyph
            // clears the cache, so it is rebuilt on the next call.
            cachedText = glyphs.stream()
                    .map(String::valueOf)
                    .collect(Collectors.joining());
        }
        return cachedText;
    }

    public List<TextGlyph> getGlyphs() {
        return glyphs;
    }

    @Override
    public String toString() {
        return getText();
    }

    public void release() {
        glyphs = CollectionUtil.dispose(glyphs);
        font = null;
        cachedText = null;
    }
}
