package welroren.secsignerext;

import java.awt.Color;

/**
 * Shared color palette for the dialogs.
 */
public interface ColorPalette {
    /**
     * Interface fields are implicitly public static final, so every dialog shares these instances.
     */
    Color lightBackground = new Color (241, 245, 245);
    Color borderColor = new Color (209, 221, 223);
    Color accentColor = new Color (104, 143, 149);
}
