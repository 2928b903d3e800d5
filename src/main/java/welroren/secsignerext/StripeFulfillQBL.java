/*
 * Data access for StripeFulfillQ records; the inherited AbstractDao does the work, and this class
 * only provides a new empty StripeFulfillQ when asked.
 */
package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.StripeFulfillQ;

/**
 * Business Logic Process for this Object Type.
 */
public class StripeFulfillQBL extends AbstractDao<StripeFulfillQ> {

    public StripeFulfillQBL( RequestContext rcontext, DbSessionConfig dbSessionConfig ) {
        super( rcontext, dbSessionConfig );
    }

    @NotNull
    @Override
    protected StripeFulfillQ newEntity() {
        return new StripeFulfillQ();
    }

}
