package welroren.secsignerext;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * Horizontal placement of an automatic signature relative to its keyword.
 */
public enum HorizontalAlignment {
    /** The signature starts at the left edge of the keyword. */
    START,
    /** The signature is centred on the keyword. */
    CENTER,
    /** The signature ends at the right edge of the keyword. */
    END;

    /**
     * Reads a stored x alignment: the constant name, "left", "middle" or "right", in any case.
     * A null or unknown name gives START.
     */
    public static HorizontalAlignment fromName(@Nullable String name) {
        if (name == null) {
            return START;
        }
        switch (name.trim().toLowerCase(Locale.ROOT)) {
            case "center":
            case "centre":
            case "middle":
                return CENTER;
            case "end":
            case "right":
                return END;
            default:
                return START;
        }
    }
}
