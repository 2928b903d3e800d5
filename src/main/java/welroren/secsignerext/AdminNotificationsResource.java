/*
 * Serves a read-only changelog to dashboard sessions that hold the admin-notifications permission.
 * GET, for non-HTML requests, puts every ChangelogEntries constant, each converted by toMap, into
 * responseData under "changelog". POST and DELETE always throw methodNotAllowed.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class AdminNotificationsResource extends LoginStepBase {
    @Override
    protected void doGet(final RequestContext ac, final Connection connection)
            throws ServiceException, SQLException, WorkflowException {
        // A caller without the permission gets methodNotAllowed rather than a separate forbidden
        // error.
        if (!hasPermission("welroren.secsignid.rest.v1.Notifications.getAdminNotifications")) {
            throw methodNotAllowed();
        }

        if (!isHtmlRequest()) {
            Map<String, Object> info = new HashMap<>();

            // values() returns constants in declaration order, so the list keeps the order of the
            // enum.
            info.put("changelog", Arrays.stream(ChangelogEntries.values()).map(ChangelogEntries::toMap)
                    .collect(Collectors.toList()));

            responseData = info;
        }
    }

    @Override
    protected void doPost(final RequestContext ac, final Connection connection) throws WorkflowException {
        throw methodNotAllowed();
    }

    @Override
    protected void doDelete(final RequestContext ac, final Connection connection) throws WorkflowException {
        throw methodNotAllowed();
    }

    @Override
    protected Set<Integer> getAllowedSessionTypes() {
        return DASHBOARD_SESSION_TYPES;
    }
}
