package welroren.secsignerext;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.jetbrains.annotations.Nullable;

/**
 * Thread-safe cache of values by id that can also be searched by value.
 */
public class BidiLookupCache<V> {
    private final TreeMap<Long, V> values = new TreeMap<>();
    private final Map<V, Long> ids = new HashMap<>();

    public synchronized void put(Long id, V value) {
        V old = values.put(id, value);
        if (old != null) ids.remove(old);
        if (value != null) ids.put(value, id);
    }

    @Nullable
    public synchronized Long getId(@Nullable V value) {
        return value == null ? null : ids.get(value);
    }

    @Nullable
    public synchronized V getValue(@Nullable Long id) {
        return id == null ? null : values.get(id);
    }

    /** @return the lowest cached id, or null when the cache is empty */
    @Nullable
    public synchronized Long firstId() {
        return values.isEmpty() ? null : values.firstKey();
    }

    public synchronized void clear() {
        values.clear();
        ids.clear();
    }
}
