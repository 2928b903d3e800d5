/*
 * Data access for StripeTACntngnt records; the inherited AbstractDao does the work, and this class
 * only provides a new empty StripeTACntngnt when asked.
 */
package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.StripeTACntngnt;

/**
 * Business Logic Process for this Object Type.
 */
public class StripeTACntngntBL extends AbstractDao<StripeTACntngnt> {

    public StripeTACntngntBL( RequestContext rcontext, DbSessionConfig dbSessionConfig ) {
        super( rcontext, dbSessionConfig );
    }

    @NotNull
    @Override
    protected StripeTACntngnt newEntity() {
        return new StripeTACntngnt();
    }

}
