package welroren.secsignerext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.List;
import java.lang.reflect.Array;

/**
 * Helpers for collections.
 */
public final class CollectionUtil {

    private CollectionUtil() {
    }

    /**
     * @return a modifiable list of the elements
     */
    public static <T> List<T> toList(T[] elements) {
        return new ArrayList<>(Arrays.asList(elements));
    }

    /** @return a modifiable list of the numbers */
    public static List<Integer> toList(int[] elements) {
        return Arrays.stream(elements).boxed().collect(java.util.stream.Collectors.toList());
    }

    /** @return a modifiable set of the elements */
    public static <T> java.util.Set<T> toSet(T[] elements) {
        return new java.util.HashSet<>(Arrays.asList(elements));
    }

    /** @return the elements of the first collection that the second one also holds */
    public static <T> java.util.Set<T> intersection(Collection<T> first, Collection<T> second) {
        java.util.Set<T> result = new java.util.HashSet<>(first);
        result.retainAll(second);
        return result;
    }

    /** @return the elements of the first collection that the second one does not hold */
    public static <T> java.util.Set<T> difference(Collection<T> first, Collection<T> second) {
        java.util.Set<T> result = new java.util.HashSet<>(first);
        result.removeAll(second);
        return result;
    }

    /** @return a modifiable copy of the list */
    public static <T> List<T> copyOf(List<T> list) {
        return new ArrayList<>(list);
    }

    /** @return a new list of the elements of both lists, in order */
    public static <T> List<T> concat(List<T> first, List<T> second) {
        List<T> result = new ArrayList<>(first);
        result.addAll(second);
        return result;
    }

    /** @return the last element, or null for an empty list */
    public static <T> T last(List<T> list) {
        return list == null || list.isEmpty() ? null : list.get(list.size() - 1);
    }

    /**
     * @return the elements in an array of the first element's class (Object[] if empty)
     */
    @SuppressWarnings("unchecked")
    public static <T> T[] toArray(List<T> list) {
        return list.toArray((T[]) Array.newInstance(list.isEmpty() ? Object.class : list.get(0).getClass(), 0));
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

    /** Releases each element with the given action, then empties the collection. */
    public static <T> void releaseEach(Collection<T> collection, java.util.function.Consumer<? super T> release) {
        if (collection != null) {
            collection.forEach(release);
            collection.clear();
        }
    }

    /** @return the list, or an empty list for null */
    public static <T> List<T> emptyIfNull(List<T> list) {
        return list == null ? java.util.Collections.emptyList() : list;
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }

    /** @return the number of elements, 0 for null */
    public static int size(Collection<?> collection) {
        return collection == null ? 0 : collection.size();
    }

    /** @return the first element, or null for an empty or null collection */
    public static <T> T getFirst(Collection<T> list) {
        return isEmpty(list) ? null : list.iterator().next();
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

    /** @return a modifiable list holding the given items in order. */
    public static <T> java.util.List<T> asList(T[] items) {
        return new java.util.ArrayList<>(java.util.Arrays.asList(items));
    }

    /** @return a modifiable list of the elements */
    @SafeVarargs
    public static <T> java.util.List<T> listOf(T... elements) {
        return new java.util.ArrayList<>(java.util.Arrays.asList(elements));
    }

    /** @return a modifiable set of the elements, in their order */
    @SafeVarargs
    public static <T> java.util.Set<T> asSet(T... elements) {
        return new java.util.LinkedHashSet<>(java.util.Arrays.asList(elements));
    }

	/** @return the elements of the first collection that match an element of the second */
	public static <A, B> List<A> intersection(Collection<A> first, Collection<B> second, java.util.function.BiPredicate<A, B> same) {
		List<A> result = new java.util.ArrayList<>();
		for (A a : first) {
			if (second.stream().anyMatch(b -> same.test(a, b))) {
				result.add(a);
			}
		}
		return result;
	}

	/** @return the elements of both lists in order, an element whose key was already taken left out */
	public static <T, K> List<T> mergeByKey(Collection<T> first, Collection<T> second, java.util.function.Function<? super T, K> key) {
		java.util.Map<K, T> merged = new java.util.LinkedHashMap<>();
		first.forEach(item -> merged.putIfAbsent(key.apply(item), item));
		second.forEach(item -> merged.putIfAbsent(key.apply(item), item));
		return new java.util.ArrayList<>(merged.values());
	}

	/** @return the elements of both lists, sorted by the comparator if there is one */
	public static <T> List<T> merge(Collection<T> first, Collection<T> second, java.util.Comparator<? super T> order) {
		List<T> merged = new java.util.ArrayList<>(first);
		merged.addAll(second);
		if (order != null) {
			merged.sort(order);
		}
		return merged;
	}

	/** @return the elements of both lists as {@link #mergeByKey} keeps them, sorted by the comparator if there is one */
	public static <T, K> List<T> merge(Collection<T> first, Collection<T> second, java.util.function.Function<? super T, K> key,
			java.util.Comparator<? super T> order) {
		return merge(mergeByKey(first, second, key), java.util.Collections.emptyList(), order);
	}

    /** @return a copy of the map whose lists are copies too, so changing one leaves the other as it was */
    public static <K, V> Map<K, List<V>> deepCopy(Map<K, List<V>> map) {
        Map<K, List<V>> copy = new java.util.LinkedHashMap<>();
        map.forEach((key, values) -> copy.put(key, values == null ? null : new ArrayList<>(values)));
        return copy;
    }
}
