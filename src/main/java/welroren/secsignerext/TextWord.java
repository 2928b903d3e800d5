package welroren.secsignerext;

import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * A word of a page's text: its glyphs, bounded by their union, in the reading order of the first.
 */
public class TextWord extends PageElement {
    private final String text;

    public TextWord(String text, int line, List<TextGlyph> glyphs) {
        super(null, glyphs.isEmpty() ? -1 : glyphs.get(0).getOrder(), glyphs);
        this.text = text;
        this.line = line;
        Rectangle2D bounds = null;
        for (TextGlyph glyph : glyphs) {
            if (bounds == null) bounds = glyph.getBounds();
            else Rectangle2D.union(bounds, glyph.getBounds(), bounds);
        }
        setBounds(bounds);
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
