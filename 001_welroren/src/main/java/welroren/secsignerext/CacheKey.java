package welroren.secsignerext;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Key of a cache entry made of several values; equal values give one shared key instance.
 */
public abstract class CacheKey {

	private static final Map<List<Object>, CacheKey> KEYS = new ConcurrentHashMap<>();

	/** @return the values that identify the key */
	protected abstract Object[] getKeyValues();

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
