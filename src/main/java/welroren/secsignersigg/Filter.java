package welroren.secsignersigg;

import org.jetbrains.annotations.NotNull;

import welroren.secsignerext.FilterResult;

/**
 * A filter step that accepts, modifies or rejects a value.
 */
public interface Filter<T> {

    @NotNull
    FilterResult<T> apply(@NotNull FilterMode mode, @NotNull T input);
}
