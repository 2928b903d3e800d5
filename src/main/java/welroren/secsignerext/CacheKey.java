package welroren.secsignerext;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Key of a cache entry made of several values; equal values give one shared key instance.
 * Subclasses either pass a pair of values to the constructor or give their own values.
 *
 * @param <A> type of the first value of a pair key
 * @param <B> type of the second value of a pair key
 */
public abstract class CacheKey<A, B> {

	private static final Map<List<Object>, CacheKey> KEYS = new ConcurrentHashMap<>();

	private final A first;
	private final B second;

	protected CacheKey() {
		this(null, null);
	}

	protected CacheKey(A first, B second) {
		this.first = first;
		this.second = second;
	}

	/** @return the values that identify the key: the pair given to the constructor */
	protected Object[] getKeyValues() {
		return new Object[] { first, second };
	}

	/** @return the key of the two values for the creating call site, created by the supplier on first use */
	public static CacheKey getOrCreate(Object first, Object second, Supplier<? extends CacheKey> create) {
		return KEYS.computeIfAbsent(Arrays.asList(create.getClass(), first, second), k -> create.get());
	}

	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && Arrays.equals(getKeyValues(), ((CacheKey) o).getKeyValues());
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(getKeyValues());
	}
}
