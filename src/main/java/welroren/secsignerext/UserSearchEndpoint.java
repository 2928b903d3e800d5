package welroren.secsignerext;

import java.sql.Connection;
import java.util.Set;

/**
 *
 * Helper endpoint that only renders the user search, SecSignID creation and dashboard dialogs.
 *
 * It has no actual data objects attached, only the HTML rendering logic.
 *
 */
public class UserSearchEndpoint extends LoginStepBase {

    @Override
    protected void doGet(RequestContext ctx, Connection conn) {

    }

    @Override
    protected void doPost(RequestContext ctx, Connection conn) throws WorkflowException {
        throw methodNotAllowed();
    }

    @Override
    protected void doDelete(RequestContext ctx, Connection conn) throws WorkflowException {
        throw methodNotAllowed();
    }

    @Override
    public StringBuilder render() {
        final StringBuilder sb = new StringBuilder();
        sb.append(loadPattern("pattern/pattern_dialog_searchuser.html"));
        sb.append(loadPattern("pattern/pattern_dialog_search_registered_user.html"));
        sb.append(loadPattern("pattern/pattern_secsignid_create_admin_secsignid.html"));
        sb.append(loadPattern("pattern/pattern_secsignid_create_secsignid.html"));
        sb.append(loadPattern("pattern/pattern_dashboard.html"));
        return sb;
    }

    @Override
    protected Set<Integer> getAllowedSessionTypes() {
        return DASHBOARD_SESSION_TYPES;
    }
}
