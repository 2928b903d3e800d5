package welroren.secsignerext;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A thread-safe map of cached values. An entry may carry a time to live, after which it counts as
 * absent; entries put without one stay until removed or cleared. Null values are not cached.
 */
public class Cache<K, V>
{
	private static final class Slot<V>
	{
		final V value;

		final long expiresAt;

		Slot(V value, long expiresAt)
		{
			this.value = value;
			this.expiresAt = expiresAt;
		}
	}

	private final Map<K, Slot<V>> entries = new ConcurrentHashMap<>();

	/** Time to live of entries put without one, in ms; 0 for none. */
	private final long defaultTtlMillis;

	public Cache()
	{
		this(0);
	}

	public Cache(long defaultTtlMillis)
	{
		this.defaultTtlMillis = defaultTtlMillis;
	}

	/**
	 * @return the parts joined by "::", as a key for several values
	 */
	@NotNull
	public static String buildKey(@NotNull Object[] parts)
	{
		return Stream.of(parts).map(String::valueOf).collect(Collectors.joining("::"));
	}

	public boolean containsKey(@NotNull K key)
	{
		return get(key) != null;
	}

	/** @return the cached value, or null if there is none or it expired */
	@Nullable
	public V get(@NotNull K key)
	{
		Slot<V> slot = entries.get(key);
		if (slot == null)
		{
			return null;
		}
		if (slot.expiresAt > 0 && slot.expiresAt <= System.currentTimeMillis())
		{
			entries.remove(key, slot);
			return null;
		}
		return slot.value;
	}

	@NotNull
	public Optional<V> find(@NotNull K key)
	{
		return Optional.ofNullable(get(key));
	}

	/**
	 * @return the cached value, or the supplier's value, which is then cached
	 */
	public V getOrCompute(@NotNull K key, @NotNull Supplier<? extends V> supplier)
	{
		V value = get(key);
		return value != null ? value : put(key, supplier.get());
	}

	/**
	 * @return the cached value, or the supplier's value, which is then cached for ttlMillis
	 */
	public V getOrCompute(@NotNull K key, @NotNull Supplier<? extends V> supplier, long ttlMillis)
	{
		V value = get(key);
		return value != null ? value : put(key, supplier.get(), ttlMillis);
	}

	/** @return the value put */
	public V put(@NotNull K key, V value)
	{
		return put(key, value, defaultTtlMillis);
	}

	/**
	 * @param ttlMillis time to live in ms; 0 for none
	 * @return the value put
	 */
	public V put(@NotNull K key, V value, long ttlMillis)
	{
		if (value == null)
		{
			entries.remove(key);
		}
		else
		{
			entries.put(key, new Slot<>(value, ttlMillis > 0 ? System.currentTimeMillis() + ttlMillis : 0));
		}
		return value;
	}

	/** @return the value that was cached, or null */
	@Nullable
	public V remove(@NotNull K key)
	{
		Slot<V> slot = entries.remove(key);
		return slot == null ? null : slot.value;
	}

	public void clear()
	{
		entries.clear();
	}

	/** @return the cached values of those keys that have one */
	@NotNull
	public Set<V> getAll(@NotNull Collection<K> keys)
	{
		Set<V> result = new HashSet<>();
		for (K key : keys)
		{
			V value = get(key);
			if (value != null)
			{
				result.add(value);
			}
		}
		return result;
	}

	/** @return the keys that have no cached value */
	@NotNull
	public Set<K> getMissing(@NotNull Collection<K> keys)
	{
		return keys.stream().filter(k -> !containsKey(k)).collect(Collectors.toSet());
	}
}
