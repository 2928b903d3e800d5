/*
 * Data access for StripeConfig records: query and update operations come from AbstractDao, and
 * this class only supplies the blank entity those operations need.
 */
package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.StripeConfig;

/**
 * Business Logic Process for this Object Type.
 */
@UsedBy(value = StripeConfigService.class)
public class StripeConfigBL extends AbstractDao<StripeConfig> {

    @UsedBy(value = StripeConfigService.class)
    public StripeConfigBL(RequestContext rcontext, DbSessionConfig dbSessionConfig) {
        super(rcontext, dbSessionConfig);
    }

    @NotNull
    @Override
    protected StripeConfig newEntity() {
        // Factory hook for AbstractDao; each call returns a new, empty StripeConfig.
        return new StripeConfig();
    }

}
