package welroren.secsignerext;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up display texts by key in the resource bundle "texts".
 */
public final class TextLookup {

    private TextLookup() {
    }

    /** Returns the text for the key, or the fallback when there is none. */
    public static String getText(String key, String fallback) {
        try {
            return ResourceBundle.getBundle("texts").getString(key);
        } catch (MissingResourceException e) {
            return fallback;
        }
    }
}
