package welroren.secsignerext;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The process's caches. Caches that belong to an organisation are kept per organisation ID, so
 * they can be dropped together.
 */
public final class CacheManager {

	private static final CacheManager INSTANCE = new CacheManager();

	/** Caches by organisation ID, then by cache key. */
	private final Map<Long, Map<Object, Object>> orgCaches = new ConcurrentHashMap<>();

	/** The caches by owner, scope (or null), key type and value type. */
	private final Map<List<Object>, Cache<?, ?>> caches = new ConcurrentHashMap<>();

	private CacheManager() {
	}

	/**
	 * @return the owner's cache for these key and value types, created on first use
	 */
	@NotNull
	public <K, V> Cache<K, V> getCache(@NotNull Object owner, @NotNull Class<K> keyType, @NotNull Class<V> valueType) {
		return getCache(owner, null, keyType, valueType);
	}

	/**
	 * @param scope what the cache belongs to besides its owner (a session, a server config), or null
	 * @return the owner's cache within the scope for these key and value types, created on first use
	 */
	@NotNull
	@SuppressWarnings("unchecked")
	public <K, V> Cache<K, V> getCache(@NotNull Object owner, @Nullable Object scope, @NotNull Class<K> keyType, @NotNull Class<V> valueType) {
		return (Cache<K, V>) caches.computeIfAbsent(Arrays.asList(owner, scope, keyType, valueType), k -> new Cache<>());
	}

	/**
	 * @param entityType the class of the cached entities; a write of such an entity through
	 *            {@link AbstractDao} drops the cache (see {@link #clearEntityCaches(Class)})
	 * @return the owner's cache of entities for these key and entity types, created on first use
	 */
	@NotNull
	@SuppressWarnings("unchecked")
	public <K, V> Cache<K, V> getEntityCache(@NotNull Object owner, @NotNull Class<K> keyType, @NotNull Class<V> entityType) {
		return (Cache<K, V>) caches.computeIfAbsent(Arrays.asList(owner, Entity.class, keyType, entityType), k -> new Cache<>());
	}

	/**
	 * Drops the entity caches of the entity type, so that its entities are read again after a change.
	 */
	public void clearEntityCaches(@NotNull Class<?> entityType) {
		caches.keySet().removeIf(k -> Entity.class.equals(k.get(1)) && entityType.equals(k.get(3)));
	}

	/**
	 * @param ttlMillis gives, when the cache is created, how long its entries live in milliseconds
	 * @return the owner's cache for these key and value types whose entries expire, created on first use
	 */
	@NotNull
	@SuppressWarnings("unchecked")
	public <K, V> Cache<K, V> getExpiringCache(@NotNull Object owner, @NotNull Class<K> keyType, @NotNull Class<V> valueType, @NotNull LongSupplier ttlMillis) {
		return (Cache<K, V>) caches.computeIfAbsent(Arrays.asList(owner, null, keyType, valueType), k -> new Cache<>(ttlMillis.getAsLong()));
	}

	/**
	 * Drops the owner's cache within the scope for these key and value types.
	 */
	public void clearCache(@Nullable Object scope, @NotNull Object owner, @NotNull Class<?> keyType, @NotNull Class<?> valueType) {
		caches.remove(Arrays.asList(owner, scope, keyType, valueType));
	}

	/**
	 * Drops all of the owner's caches within the scope, whatever their key and value types.
	 */
	public void clearCaches(@Nullable Object scope, @NotNull Object owner) {
		caches.keySet().removeIf(k -> owner.equals(k.get(0)) && java.util.Objects.equals(scope, k.get(1)));
	}

	@NotNull
	public static CacheManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Calls the action with the ID of each organisation that has caches.
	 */
	public void forEachOrg(@NotNull Consumer<Long> action) {
		orgCaches.keySet().forEach(action);
	}

	/**
	 * Drops all caches of the organisation.
	 */
	public void evictOrgCaches(@NotNull Long orgId) {
		orgCaches.remove(orgId);
	}

	/**
	 * Drops what is cached for the organisation, so that it is read again after a change of its
	 * configuration: its caches, the caches scoped to its ID, and the configuration caches of
	 * {@link OrgConfigService}, whose entries (by configuration ID) are not kept apart by organisation.
	 */
	public void invalidate(@NotNull Long orgId) {
		evictOrgCaches(orgId);
		caches.keySet().removeIf(k -> orgId.equals(k.get(1)) || OrgConfigService.class.equals(k.get(0)));
	}
}
