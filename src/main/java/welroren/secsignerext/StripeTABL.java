/*
 * Data access for StripeTA records; the inherited AbstractDao does the work, and this class only
 * provides a new empty StripeTA.
 */
package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.StripeTA;

/**
 * Business Logic Process for this Object Type.
 */
public class StripeTABL extends AbstractDao<StripeTA> {

    public StripeTABL( RequestContext rcontext, DbSessionConfig dbSessionConfig ) {
        super( rcontext, dbSessionConfig );
    }

    @NotNull
    @Override
    protected StripeTA newEntity() {
        return new StripeTA();
    }

}
