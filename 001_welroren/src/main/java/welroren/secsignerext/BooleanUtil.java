package welroren.secsignerext;

import java.util.Objects;

/**
 * Null-safe tests of Boolean flags as read from entities and settings: null counts as not set.
 */
public final class BooleanUtil {

    private BooleanUtil() {
    }

    /** @return true only if the flag is set to true */
    public static boolean isTrue(Boolean value) {
        return Boolean.TRUE.equals(value);
    }

    /** @return true only if the flag is set to false */
    public static boolean isFalse(Boolean value) {
        return Boolean.FALSE.equals(value);
    }

    /** @return true if the flag is false or not set */
    public static boolean isNotTrue(Boolean value) {
        return !isTrue(value);
    }

    /** @return true if the flag is true or not set */
    public static boolean isNotFalse(Boolean value) {
        return !isFalse(value);
    }

    /** @return true if both values are null or equal */
    public static boolean isEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
