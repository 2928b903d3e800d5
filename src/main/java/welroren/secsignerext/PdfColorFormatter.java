package welroren.secsignerext;

import java.awt.Color;
import java.util.Locale;

/**
 * Writes colours as PDF RGB operands ("r g b", components from 0 to 1).
 */
public final class PdfColorFormatter {

    private PdfColorFormatter() {
    }

    public static String format(Color color) {
        float[] c = color.getRGBColorComponents(null);
        return String.format(Locale.ROOT, "%.3f %.3f %.3f", c[0], c[1], c[2]);
    }
}
