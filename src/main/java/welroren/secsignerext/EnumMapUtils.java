package welroren.secsignerext;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

/**
 * Builds lookup maps over enum constants.
 */
public final class EnumMapUtils {

    private EnumMapUtils() {
    }

    /**
     * @return the constants keyed by the given property
     * @throws IllegalStateException if two constants have the same key
     */
    @NotNull
    public static <K, E> Map<K, E> indexBy(@NotNull E[] values, @NotNull Function<? super E, ? extends K> key) {
        return Stream.of(values).collect(Collectors.toMap(key, Function.identity()));
    }
}
