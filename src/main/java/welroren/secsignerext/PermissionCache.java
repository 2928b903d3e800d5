package welroren.secsignerext;

import java.util.Collection;
import java.util.HashSet;

import org.jetbrains.annotations.NotNull;

/**
 * Cache-Manager to store permissions of users.
 *
 * Undecorated entries are cached by string keys. Decorated entries are
 * cached by key-objects including the decoration parameters and expire.
 */
public final class PermissionCache {
	
	/**
	 * Process names for which the permission was denied. 
	 */
	@NotNull
	private static Collection<String> rejectedNames = new HashSet<>();
	
	/**
	 * Static instance to be used for a denied permission without related data process.
	 */
	@NotNull
	private static final PermissionCacheEntry deniedEntry = new PermissionCacheEntry(null, false, false);
	
	/**
	 * Static instance to be used for a granted permission without related data process.
	 */
	@NotNull
	private static final PermissionCacheEntry grantedEntry = new PermissionCacheEntry(null, false, true);
	
	/**
	 * Convenience-method for permission check with default flags.
	 * 
	 * @param processName		Process to do access check for.
	 * @param context			The global request configuration.
	 * @return True on granted permission, otherwise false.
	 */
	public static boolean checkPermission(@NotNull String processName, RequestContext context) {
		// Both access check flags are false.
		return checkAndCache(processName, false, false, context);
	}
	
	/**
	 * Checks/caches permission for data process or returns value from cache.
	 * 
	 * @param processName		Process to do access check for.
	 * @param adm				First flag passed to the access check.
	 * @param page				Second flag passed to the access check.
	 * @param context			The global request configuration.
	 * @return True on granted permission, otherwise false.
	 */
	public static boolean checkAndCache(@NotNull String processName, boolean adm, 
										    boolean page, RequestContext context) {
		// Rejections are remembered until clearCache, while grants are checked every time. The key
		// is the name alone, so a rejection under any flag pair rejects the name for all flag
		// pairs.
		if (rejectedNames.contains(processName)) {		// check cache
			return false;
		}
		boolean isGranted = context.getLicence().isDataProcessAllowed(processName, adm, page);
		if (!isGranted) {
			rejectedNames.add(processName);
		}
		return isGranted;
	}

	/**
	 * Returns denied-entry for permission cache.
	 *
	 * @return Denied-entry to be used.
	 */
	@NotNull
	public static PermissionCacheEntry getDeniedEntry() {
		// A shared instance with no process and both flags false.
		return deniedEntry;
	}
	
	/**
	 * Returns granted-entry for permission cache.
	 *
	 * @return Granted-entry to be used.
	 */
	@NotNull
	public static PermissionCacheEntry getGrantedEntry() {
		// A shared instance with no process, admin false and granted true.
		return grantedEntry;
	}
	
	/**
	 * Creates the expiration policy using the configured cache timeout.
	 * 
	 * @return The expiration policy to be used.
	 */
	@NotNull
	private static long createExpiringCache() {
		// The timeout is configured in seconds and converted to milliseconds, for example 300 to
		// 300000. It reads the global RequestContext, not a passed context.
		return (long) (RequestContext.getCurrent().getServerSettings().getCacheTimeout() * 1000);
	}
	
	/**
	 * Returns non-decorated cache for string keys.
	 * 
	 * @param context	Global config settings.
	 * 
	 * @return The existing or newly created cache.
	 */
	@NotNull
	private static Cache<String, PermissionCacheEntry> getStringCache(
											@NotNull ServerConfig context) {
		// There is one string-keyed cache per server config.
		return CacheManager.getInstance()
					  .getCache(PermissionCache.class, context, String.class, PermissionCacheEntry.class);
	}
	
	/**
	 * Returns expirable cache keyed by object.
	 * 
	 * @return The existing or newly created cache.
	 */
	@NotNull
	private static Cache<PermissionCacheKey, PermissionCacheEntry> getKeyedCache() {
		// The expiration policy is passed as a method reference, so the manager decides when it is
		// built.
		return CacheManager.getInstance().getExpiringCache(PermissionCache.class, PermissionCacheKey.class, PermissionCacheEntry.class,
			PermissionCache::createExpiringCache);
	}
	
	/**
	 * Returns cached non-decorated entry for data process name or null if not found.
	 * 
	 * @param key		Name of data process to get related cache entry for.
	 * @param context	Global config settings.
	 * 
	 * @return The cache entry, if any, otherwise null.
	 */
	public static PermissionCacheEntry getEntry(@NotNull String key, @NotNull ServerConfig context) {
		return getStringCache(context).find(key).orElse(null);
	}
	
	/**
	 * Puts cache entry for given data process name into cache.
	 * 
	 * @param key		Name of data process to cache entry.
	 * @param entry		The cache entry.
	 * @param context	Global config settings.
	 * 
	 * @return The entry returned by the cache.
	 */
	@NotNull
	public static synchronized PermissionCacheEntry putEntry(@NotNull String key, @NotNull PermissionCacheEntry entry,
															@NotNull ServerConfig context) {
		// Synchronized on the class, like putKeyedEntry and clearCache.
		return getStringCache(context).put(key, entry);
    }
	
	/**
	 * Returns cached entry for data process name and decoration parameters.
	 *
	 * @param key	The key object associated to the cache entry.
	 * @return The cache entry, if cached, otherwise null.
	 */
	public static PermissionCacheEntry getKeyedEntry(@NotNull PermissionCacheKey key) {
		return getKeyedCache().find(key).orElse(null);
	}
	
	/**
	 * Puts cache entry for given data process name and decoration parameters.
	 *
	 * @param key	The key object associated to the cache entry.
	 * @param entry		The cache entry.
	 *
     * @return The entry returned by the cache.
	 */
	@NotNull
	public static synchronized PermissionCacheEntry putKeyedEntry(
            @NotNull PermissionCacheKey key, @NotNull PermissionCacheEntry entry) {
		return getKeyedCache().put(key, entry);
    }

    /**
	 * Clears the keyed cache, the caches of the given server id and the
	 * rejected process names.
	 * 
	 * @param serverId	The server id.
	 */
	public static synchronized void clearCache(@NotNull Long serverId) {
		// The keyed cache, this server's string cache and the rejected names are cleared together.
		getKeyedCache().clear();
		CacheManager.getInstance().clearCache(serverId, PermissionCache.class, String.class, PermissionCacheEntry.class);
		rejectedNames.clear();
	}
}
