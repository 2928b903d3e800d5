/*
 * Data access for TenantUserRestri records; the inherited AbstractDao does the work, and this
 * class only provides a new empty TenantUserRestri when asked.
 */
package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.TenantUserRestri;

/**
 * Business Logic Process for this Object Type.
 */
public class TenantUserRestriBL extends AbstractDao<TenantUserRestri> {

    public TenantUserRestriBL( RequestContext rcontext, DbSessionConfig dbSessionConfig ) {
        super( rcontext, dbSessionConfig );
    }

    @NotNull
    @Override
    protected TenantUserRestri newEntity() {
        return new TenantUserRestri();
    }

}
