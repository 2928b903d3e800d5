package welroren.secsignerext;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

/**
 * Typed reads from the loosely typed maps of request parameters and JSON data. Where several keys
 * are given, the first key with a non-null value wins; a missing map or key reads as null.
 */
public final class MapUtil {

    private MapUtil() {
    }

    public static boolean isEmpty(@Nullable Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isNotEmpty(@Nullable Map<?, ?> map) {
        return !isEmpty(map);
    }

    /** @return a new modifiable map with the entries of both maps; on equal keys the second one's value wins */
    public static <K, V> Map<K, V> merge(Map<K, V> first, Map<K, V> second) {
        Map<K, V> merged = new java.util.LinkedHashMap<>(first);
        merged.putAll(second);
        return merged;
    }

    /** @return a new map with the entries of the map under the keys that it holds */
    public static <K, V> Map<K, V> subMap(Map<K, V> map, K[] keys) {
        Map<K, V> sub = new java.util.LinkedHashMap<>();
        for (K key : keys) {
            if (map.containsKey(key)) {
                sub.put(key, map.get(key));
            }
        }
        return sub;
    }

    /**
     * @return the entries of the map under the key, given as map or as JSON object text, with their
     *         values as text; empty if there is none
     * @throws WorkflowException (400) if the value is no JSON object
     */
    public static Map<String, String> extract(@Nullable Map<String, ?> map, String key) throws WorkflowException {
        Object value = get(map, key);
        Map<String, String> result = new java.util.LinkedHashMap<>();
        try {
            Map<?, ?> values = value instanceof Map ? (Map<?, ?>) value : value == null ? Map.of() : JsonParser.parse(value.toString()).toMap();
            values.forEach((k, v) -> result.put(String.valueOf(k), v == null ? null : v.toString()));
        } catch (JsonParseException e) {
            throw new WorkflowException("Parameter '" + key + "' is no JSON object: " + e.getMessage(), 400);
        }
        return result;
    }

    /** @return a modifiable shallow copy of the map, empty for null */
    public static <K, V> Map<K, V> copyMap(@Nullable Map<K, V> map) {
        return map == null ? new java.util.HashMap<>() : new java.util.HashMap<>(map);
    }

    /** @return a map from each key to the value at the same index, in the keys' order */
    public static <K, V> Map<K, V> fromArrays(K[] keys, V[] values) {
        Map<K, V> map = new java.util.LinkedHashMap<>();
        for (int i = 0; i < keys.length; i++) {
            map.put(keys[i], values[i]);
        }
        return map;
    }

    /** @return the value of the key; throws the supplied exception if the map has none */
    public static <K, V, X extends RuntimeException> V getOrThrow(@Nullable Map<K, V> map, K key, Supplier<X> error) {
        V value = map == null ? null : map.get(key);
        if (value == null) {
            throw error.get();
        }
        return value;
    }

    /** @return the value reached by following the keys through nested maps, or null where the path ends */
    @Nullable
    @SuppressWarnings("unchecked")
    public static <T> T getPath(@Nullable Map<?, ?> map, String... path) {
        Object value = map;
        for (String key : path) {
            if (!(value instanceof Map)) {
                return null;
            }
            value = ((Map<?, ?>) value).get(key);
        }
        return (T) value;
    }

    @Nullable
    public static Object get(@Nullable Map<?, ?> map, Object key) {
        return map == null ? null : map.get(key);
    }

    /** @return the value of the first given key that has one */
    @Nullable
    public static Object getValue(@Nullable Map<?, ?> map, String... keys) {
        if (map != null) {
            for (String key : keys) {
                Object value = map.get(key);
                if (value != null) {
                    return value;
                }
            }
        }
        return null;
    }

    /** @return the value of the key cast to the type; a ClassCastException if it has another type */
    @Nullable
    public static <T> T getValue(@Nullable Map<?, ?> map, String key, Class<T> type) {
        return type.cast(get(map, key));
    }

    @Nullable
    public static String getString(@Nullable Map<?, ?> map, String... keys) {
        Object value = getValue(map, keys);
        return value == null ? null : value.toString();
    }

    /** @return the value as Long; numbers are converted, text is parsed, blank text reads as null */
    @Nullable
    public static Long getLong(@Nullable Map<?, ?> map, String... keys) {
        Object value = getValue(map, keys);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || value.toString().isBlank() ? null : Long.valueOf(value.toString().trim());
    }

    @Nullable
    public static Integer getInteger(@Nullable Map<?, ?> map, String... keys) {
        Long value = getLong(map, keys);
        return value == null ? null : Integer.valueOf(Math.toIntExact(value));
    }

    /** @return the value as Boolean; text "true" or "1" and non-zero numbers are true */
    @Nullable
    public static Boolean getBoolean(@Nullable Map<?, ?> map, String... keys) {
        Object value = getValue(map, keys);
        if (value == null || value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String text = value.toString().trim();
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }

    /**
     * @return the value as Date; numbers are milliseconds, text is a date "yyyy-MM-dd", blank text
     *         reads as null
     * @throws java.text.ParseException if the text is no such date
     */
    @Nullable
    public static java.util.Date getDate(@Nullable Map<?, ?> map, String key) throws java.text.ParseException {
        Object value = get(map, key);
        if (value == null || value instanceof java.util.Date) {
            return (java.util.Date) value;
        }
        if (value instanceof Number) {
            return new java.util.Date(((Number) value).longValue());
        }
        if (value.toString().isBlank()) {
            return null;
        }
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd");
        format.setLenient(false);
        return format.parse(value.toString().trim());
    }

    /** @return true if the map holds all the keys, whatever their values */
    public static boolean hasKey(@Nullable Map<?, ?> map, String... keys) {
        if (map == null) {
            return false;
        }
        for (String key : keys) {
            if (!map.containsKey(key)) {
                return false;
            }
        }
        return true;
    }

    /** @return the map of each key to the value at its index, in key order */
    public static Map<String, String> zip(String[] keys, String[] values) {
        Map<String, String> map = new java.util.LinkedHashMap<>();
        for (int i = 0; i < keys.length; i++) {
            map.put(keys[i], values[i]);
        }
        return map;
    }

    /** @return true if the key holds a true value */
    public static boolean hasFlag(@Nullable Map<?, ?> map, String key) {
        return Boolean.TRUE.equals(getBoolean(map, key));
    }

    /** @return true if both maps hold a value under the key */
    public static boolean canCompare(@Nullable Map<?, ?> first, @Nullable Map<?, ?> second, String key) {
        return get(first, key) != null && get(second, key) != null;
    }

    /** @return the list under the key; a single value is wrapped in a list */
    @Nullable
    @SuppressWarnings("unchecked")
    public static <T> List<T> getList(@Nullable Map<?, ?> map, String key) {
        Object value = get(map, key);
        if (value == null || value instanceof List) {
            return (List<T>) value;
        }
        return value instanceof Collection ? List.copyOf((Collection<T>) value) : List.of((T) value);
    }

    /** @return the list under the key with each element cast to the type */
    @Nullable
    public static <T> List<T> getList(@Nullable Map<?, ?> map, String key, Class<T> type) {
        List<Object> list = getList(map, key);
        return list == null ? null : list.stream().map(type::cast).toList();
    }

    /** @return the list under the key with numbers and numeric text converted to Long */
    @Nullable
    public static List<Long> getLongList(@Nullable Map<?, ?> map, String key) {
        List<Object> list = getList(map, key);
        return list == null ? null : list.stream()
                .map(v -> v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim()))
                .toList();
    }

    /** @return the nested map under the key */
    @Nullable
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getMap(@Nullable Map<?, ?> map, String key) {
        return (Map<String, Object>) get(map, key);
    }

    /** Puts the entry into the map. @return the map */
    public static <K, V> Map<K, V> withEntry(Map<K, V> map, K key, V value) {
        map.put(key, value);
        return map;
    }

    /** @return a copy of the map in which the nested maps under the keys are replaced by their entries */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> unwrap(Map<String, Object> map, String[] keys) {
        Map<String, Object> result = new java.util.LinkedHashMap<>(map);
        for (String key : keys) {
            if (result.get(key) instanceof Map) {
                result.putAll((Map<String, Object>) result.remove(key));
            }
        }
        return result;
    }
}
