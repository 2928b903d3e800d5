/*
 * Text component preset with the palette's border colour as background, black text and the accent
 * colour as highlight.
 */
package welroren.secsignersigg;

import java.awt.Color;

public class ColoredLabel extends TextComponent {
    public ColoredLabel(String value) {
        super(value);
        setBackgroundColor(ColorPalette.borderColor);
        setTextColor(Color.black);
        setHighlightColor(ColorPalette.accentColor);
    }
}
