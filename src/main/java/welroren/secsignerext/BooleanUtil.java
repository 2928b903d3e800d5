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

    /** @return a test that holds where the flag the getter reads is set to true */
    public static <T> java.util.function.Predicate<T> isTrueFor(java.util.function.Function<T, Boolean> getter) {
        return t -> isTrue(getter.apply(t));
    }

    /**
     * @return a test that holds for the first element of each key the getter reads, so a stream
     *         filtered with it keeps one element per key; it remembers the keys it has seen
     */
    public static <T> java.util.function.Predicate<T> distinctBy(java.util.function.Function<T, ?> getter) {
        java.util.Set<Object> seen = java.util.concurrent.ConcurrentHashMap.newKeySet();
        return t -> seen.add(java.util.Optional.ofNullable(getter.apply(t)));
    }

    /** @return true if the flag is false or not set */
    public static boolean isNotTrue(Boolean value) {
        return !isTrue(value);
    }

    /** @return true if the flag is true or not set */
    public static boolean isNotFalse(Boolean value) {
        return !isFalse(value);
    }

    /** @return both flags joined by and; a flag that is not set leaves the other one standing */
    public static Boolean combine(Boolean a, Boolean b) {
        return a == null ? b : b == null ? a : Boolean.valueOf(a && b);
    }

    /** @return the value as stored in a setting row, or null if not set */
    public static String toSettingValue(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    /** @return true if the number is set and greater than the limit */
    public static boolean isGreaterThan(Number value, long limit) {
        return value != null && value.longValue() > limit;
    }

    /** @return true if both values are null or equal */
    public static boolean isEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }

    /** @return the value, or the default if the value is null */
    public static <T> T valueOrDefault(T value, T defaultValue) {
        return value != null ? value : defaultValue;
    }

    /** @return the value, or the supplier's value if the value is null */
    public static <T> T orElseGet(T value, java.util.function.Supplier<? extends T> other) {
        return value != null ? value : other.get();
    }

    /**
     * Converts a value, as read from JSON, a map or another bean, to the given type: numbers
     * between number types, strings to numbers, booleans, enums and dates (epoch millis), numbers
     * and booleans to strings.
     * @return the converted value; the value itself if it has the type already or no rule fits
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static <T> T convert(Object value, Class<T> type) {
        if (value == null) {
            return type == boolean.class ? (T) Boolean.FALSE : null;
        }
        if (type.isInstance(value) || type == Object.class) {
            return (T) value;
        }
        final String text = value.toString().trim();
        final Object result;
        if (type == String.class) {
            result = value instanceof java.util.Date ? Long.toString(((java.util.Date) value).getTime()) : value.toString();
        } else if (type == Boolean.class || type == boolean.class) {
            result = value instanceof Number ? ((Number) value).intValue() != 0 : Boolean.parseBoolean(text) || "1".equals(text);
        } else if (text.isEmpty() && !type.isPrimitive()) {
            result = null;
        } else if (type == Long.class || type == long.class) {
            result = value instanceof Number ? ((Number) value).longValue() : Long.valueOf(new java.math.BigDecimal(text).longValueExact());
        } else if (type == Integer.class || type == int.class) {
            result = value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(new java.math.BigDecimal(text).intValueExact());
        } else if (type == Short.class || type == short.class) {
            result = value instanceof Number ? ((Number) value).shortValue() : Short.valueOf(text);
        } else if (type == Double.class || type == double.class) {
            result = value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(text);
        } else if (type == Float.class || type == float.class) {
            result = value instanceof Number ? ((Number) value).floatValue() : Float.valueOf(text);
        } else if (type == java.math.BigDecimal.class) {
            result = new java.math.BigDecimal(text);
        } else if (type.isEnum()) {
            result = Enum.valueOf((Class<Enum>) type, text);
        } else if (java.util.Date.class.isAssignableFrom(type) && value instanceof Number) {
            long millis = ((Number) value).longValue();
            result = type == java.sql.Timestamp.class ? new java.sql.Timestamp(millis) : new java.util.Date(millis);
        } else {
            result = value;
        }
        return (T) result;
    }

    /**
     * Calls the bean getter of the named property (or the method of that name) on the object.
     * @return its value converted to the return type, or null if there is no such getter
     */
    public static <T> T invokeGetter(Object obj, String property, Class<T> returnType)
            throws IllegalAccessException, java.lang.reflect.InvocationTargetException {
        final java.lang.reflect.Method getter = AccessorUtils.findGetter(obj, property);
        return getter == null ? null : convert(getter.invoke(obj), returnType);
    }

    /**
     * @return the bean's getter values keyed by property name in lower case ("orgid"), without the ignored
     *         properties (compared case-insensitively) and, if asked, without null values
     */
    public static java.util.Map<String, Object> toMap(Object bean, boolean ignoreNulls, String... ignored) {
        final java.util.Map<String, Object> map = new java.util.HashMap<>();
        for (java.util.Map.Entry<String, java.lang.reflect.Method> e : AccessorUtils.getGetterMethods(bean).entrySet()) {
            if (java.util.Arrays.stream(ignored).anyMatch(e.getKey()::equalsIgnoreCase)) {
                continue;
            }
            try {
                final Object value = e.getValue().invoke(bean);
                if (value != null || !ignoreNulls) {
                    map.put(e.getKey(), value);
                }
            } catch (IllegalAccessException | java.lang.reflect.InvocationTargetException ex) {
                throw new IllegalStateException("Cannot read " + e.getKey() + " of " + bean.getClass().getName(), ex);
            }
        }
        return map;
    }

    /** @return true if every value is null or empty */
    public static boolean allEmpty(String... values) {
        return java.util.Arrays.stream(values).allMatch(v -> v == null || v.isEmpty());
    }
}
