package welroren.secsignerext;

/**
 * Helpers for strings.
 */
public final class TextUtil {

    private TextUtil() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /** Returns true if the string is null or holds only white space. */
    public static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    /** Returns the string without leading white space. */
    public static String trimStart(String s) {
        return s.stripLeading();
    }
}
