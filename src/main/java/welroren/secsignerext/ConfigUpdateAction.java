package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

/**
 * The change of an organization's configuration as a server applies it: the caches it holds for
 * the organization are dropped, so they are read again.
 */
public class ConfigUpdateAction {

    public void apply(@NotNull Long orgId) {
        CacheManager.getInstance().evictOrgCaches(orgId);
    }
}
