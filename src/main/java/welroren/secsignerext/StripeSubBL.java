/*
 * Data access for StripeSub records; the inherited AbstractDao does the work, and this class only
 * provides a new empty StripeSub.
 */
package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.StripeSub;

/**
 * Business Logic Process for this Object Type.
 */
public class StripeSubBL extends AbstractDao<StripeSub> {

    public StripeSubBL( RequestContext rcontext, DbSessionConfig dbSessionConfig ) {
        super( rcontext, dbSessionConfig );
    }

    @NotNull
    @Override
    protected StripeSub newEntity() {
        return new StripeSub();
    }

}
