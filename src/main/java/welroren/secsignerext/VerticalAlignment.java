package welroren.secsignerext;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * Vertical placement of an automatic signature relative to its keyword.
 */
public enum VerticalAlignment {
    /** The signature stands above the keyword, its lower edge on the keyword's top. */
    TOP,
    /** The signature is centred on the keyword. */
    CENTER,
    /** The signature stands below the keyword, its upper edge on the keyword's bottom. */
    BOTTOM;

    /**
     * Reads a stored y alignment: the constant name, "above", "middle" or "below", in any case.
     * A null or unknown name gives TOP.
     */
    public static VerticalAlignment fromName(@Nullable String name) {
        if (name == null) {
            return TOP;
        }
        switch (name.trim().toLowerCase(Locale.ROOT)) {
            case "center":
            case "centre":
            case "middle":
                return CENTER;
            case "bottom":
            case "below":
                return BOTTOM;
            default:
                return TOP;
        }
    }
}
