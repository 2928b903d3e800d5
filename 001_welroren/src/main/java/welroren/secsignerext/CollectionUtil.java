package welroren.secsignerext;

import java.util.Collection;

/**
 * Helpers for collections.
 */
public final class CollectionUtil {

    private CollectionUtil() {
    }

    /**
     * Empties the collection so its elements can be freed.
     * @return null, to be assigned to the field that held the collection
     */
    public static <C extends Collection<?>> C dispose(C collection) {
        if (collection != null)
            collection.clear();
        return null;
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }

    /** @return the number of elements, 0 for null */
    public static int size(Collection<?> collection) {
        return collection == null ? 0 : collection.size();
    }

    /** @return the first element, or null for an empty or null list */
    public static <T> T getFirst(java.util.List<T> list) {
        return isEmpty(list) ? null : list.get(0);
    }

    /** Adds all elements of source to target; does nothing if either is null. */
    public static <T> void copyInto(Collection<? extends T> source, Collection<T> target) {
        if (source != null && target != null) {
            target.addAll(source);
        }
    }

    /** @return the elements' string forms joined by the separator; "" for null */
    public static String join(Collection<?> items, String separator) {
        return items == null ? "" : items.stream().map(String::valueOf).collect(java.util.stream.Collectors.joining(separator));
    }
}
