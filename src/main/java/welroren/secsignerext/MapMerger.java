package welroren.secsignerext;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Joins maps.
 */
public final class MapMerger {

	private MapMerger() {
	}

	/** @return a new map with the entries of both; those of the second win */
	@NotNull
	public static <K, V> Map<K, V> merge(@Nullable Map<? extends K, ? extends V> first, @Nullable Map<? extends K, ? extends V> second) {
		Map<K, V> merged = new HashMap<>();
		if (first != null) merged.putAll(first);
		if (second != null) merged.putAll(second);
		return merged;
	}

	/** @return a new map with the non-null entries of both; those of the first win */
	@NotNull
	public static <K, V> Map<K, V> mergeSilent(@Nullable Map<? extends K, ? extends V> first, @Nullable Map<? extends K, ? extends V> second) {
		Map<K, V> merged = new HashMap<>();
		if (second != null) second.forEach((k, v) -> { if (k != null && v != null) merged.put(k, v); });
		if (first != null) first.forEach((k, v) -> { if (k != null && v != null) merged.put(k, v); });
		return merged;
	}
}
