package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A container for an optional string.
 */
public final class OptionalString {

    private final String value;

    private OptionalString(@Nullable String value) {
        this.value = value;
    }

    /**
     * Returns an empty {@link OptionalString}.
     *
     * @return an empty {@code OptionalString} instance
     */
    @NotNull
    public static OptionalString empty() {
        return new OptionalString(null);
    }

    /**
     * Returns an {@link OptionalString} with the specified non-null value.
     *
     * @param value the non-null value to be held in the {@code OptionalString}
     * @return an {@code OptionalString} with the value present
     */
    @NotNull
    public static OptionalString of(@NotNull String value) {
        // The argument is not checked, so of(null) gives an instance whose isEmpty() returns true,
        // the same as empty(). A null value is the only marker of absence.
        return new OptionalString(value);
    }

    /**
     * Returns {@code true} if there is no value present in the container, {@code false} otherwise.
     *
     * @return {@code true} if there is no value present in the container, {@code false} otherwise
     */
    public boolean isEmpty() {
        return value == null;
    }

    /**
     * If a value is present in the container, returns the value, otherwise return {@code null}.
     *
     * @return the string value or {@code null} if not present
     */
    @Nullable
    public String getValue() {
        return value;
    }
}
