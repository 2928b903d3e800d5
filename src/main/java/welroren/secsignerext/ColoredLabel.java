package welroren.secsignerext;

import java.awt.Color;

/**
 * Label variant that uses the shared palette colors.
 */
public class ColoredLabel
extends StyledLabel {
    public ColoredLabel(final String label) {
	super(label);
	// Text stays black; only the border and accent colors come from ColorPalette.
	setBorderColor(ColorPalette.borderColor);
        setTextColor(Color.black);
	setAccentColor(ColorPalette.accentColor);
    }
}
