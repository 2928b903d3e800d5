package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

import welroren.pintan.bo.Pin;

/**
 * The process's cache of PIN accounts by account name, held in the {@link CacheManager}.
 */
public final class PinAccountCache {

	private PinAccountCache() {
	}

	/** Drops the cached PIN account of the name, so its next use reads the database. */
	public static void invalidate(@NotNull String accountName) {
		CacheManager.getInstance().getCache(PinAccountCache.class, String.class, Pin.class).remove(accountName);
	}
}
