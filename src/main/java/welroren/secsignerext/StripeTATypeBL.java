/*
 * Data access for StripeTAType records, plus a static lookup that turns a type id into a display
 * name.
 */
package welroren.secsignerext;

import welroren.mobile.bo.StripeTAType;

/**
 * Business Logic Process for this Object Type.
 */
public class StripeTATypeBL extends AbstractDao<StripeTAType> {

    public StripeTATypeBL( RequestContext rcontext, DbSessionConfig dbSessionConfig ) {
        super( rcontext, dbSessionConfig );
    }

    @Override
    protected StripeTAType newEntity() {
        return new StripeTAType();
    }

    /**
     * Only ids 1 and 2 have labels; any other value, including 0 and negative ids, returns
     * "Unknown".
     */
    public static String typeName( int typeId ) {

        if ( typeId == 1 ) {
            return "User Contingent";
        }

        if ( typeId == 2 ) {
            return "User Contingent Subscription";
        }

        return "Unknown";
    }
}
