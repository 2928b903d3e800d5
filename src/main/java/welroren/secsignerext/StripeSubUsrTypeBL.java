/*
 * Data access for StripeSubUsrType records; the inherited AbstractDao does the work, and this
 * class only provides a new empty StripeSubUsrType when asked.
 */
package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.StripeSubUsrType;

/**
 * Business Logic Process for this Object Type.
 */
public class StripeSubUsrTypeBL extends AbstractDao<StripeSubUsrType> {

    public StripeSubUsrTypeBL( RequestContext rcontext, DbSessionConfig dbSessionConfig ) {
        super( rcontext, dbSessionConfig );
    }

    @NotNull
    @Override
    protected StripeSubUsrType newEntity() {
        return new StripeSubUsrType();
    }

}
