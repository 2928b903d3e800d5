package welroren.secsignerext;

import java.sql.Connection;

import org.jetbrains.annotations.NotNull;

/**
 * Tells whether an organisation may run a data process (a feature named like
 * {@code welroren.secsignid.service.<area>.<Service>.<method>}), as its licence grants it.
 */
@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class PermissionService {

    /** @return the licence's answer for the data process, through {@link PermissionCache}; the same for every organisation of the licence */
    @NotNull
    public PermissionCacheEntry getPermission(@NotNull String processName, @NotNull Long orgId, @NotNull Connection connection) {
        return PermissionCache.checkPermission(processName, RequestContext.getCurrent())
                ? PermissionCache.getGrantedEntry() : PermissionCache.getDeniedEntry();
    }
}
