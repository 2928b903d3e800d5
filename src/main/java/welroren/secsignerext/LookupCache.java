package welroren.secsignerext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Thread-safe cache of values by id. A null value may be stored; containsId tells it apart from
 * an id that is not cached.
 */
public class LookupCache<V> {
    private final Map<Long, V> values = new TreeMap<>();

    public synchronized void put(@NotNull Long id, @Nullable V value) {
        values.put(id, value);
    }

    @Nullable
    public synchronized V get(@Nullable Long id) {
        return id == null ? null : values.get(id);
    }

    public synchronized boolean containsId(@Nullable Long id) {
        return id != null && values.containsKey(id);
    }

    public synchronized void clear() {
        values.clear();
    }

    /** @return a copy of the cached entries, ordered by id */
    @NotNull
    public synchronized List<Map.Entry<Long, V>> entries() {
        List<Map.Entry<Long, V>> copy = new ArrayList<>();
        values.forEach((k, v) -> copy.add(new java.util.AbstractMap.SimpleImmutableEntry<>(k, v)));
        return copy;
    }
}
