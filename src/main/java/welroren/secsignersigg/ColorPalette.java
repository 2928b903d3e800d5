/*
 * Shared colour constants; as interface fields they are implicitly public, static and final.
 */
package welroren.secsignersigg;

import java.awt.Color;

public interface ColorPalette {
        Color backgroundColor = new Color(241, 245, 245);
        Color borderColor = new Color(209, 221, 223);
        Color accentColor = new Color(104, 143, 149);
}
