/*
 * A portal page for portal session types whose GET fills no model data.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

public class EmptyLoadPage extends SignaturePortalBase2 {

    @Override
    protected Set<Integer> getAllowedSessionTypes() {
        return PORTAL_SESSION_TYPES;
    }

    /**
     * Skipping super.doGet skips the base ids, configuration and flags.
     */
    @Override
    protected void doGet(RequestContext context, Connection con) throws SQLException, ServiceException, WorkflowException {
        // do not preset any data into model
    }

}
