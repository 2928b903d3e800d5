/*
 * Lists, confirms and removes the user assignments of a user contingent. GET returns the users of
 * the contingent named by a path segment when the caller has the read permission; that segment is
 * either a contingent ID or a manager's SecSign ID, and an unresolved name falls back to the
 * caller's own assignment. Otherwise GET returns the users of the contingent the caller manages.
 * POST and DELETE act only on the contingent the logged-in user manages and take comma-separated
 * SecSign IDs from the path. All three handlers need the session's user data up front, and GET
 * leaves its result in responseData for render.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;
import java.util.Set;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.UserContingent;
import welroren.user.bo.UsrCntngntAssign;

/**
 * Resource to manage the users in an user contingent.
 * <ul>
 * <li>Get: Lists the users of a user contingent.</li>
 * <li>Post: Confirms the invitations of the given users
 * to the user contingent managed by the logged in user.</li>
 * <li>Delete: deletes user assignments from the user contingent
 * managed by the logged in user.</li>
 * </ul>
 *
 */
public class UserContingentUsersResource extends LoginStepBase {

    @Override
    protected Set<Integer> getAllowedSessionTypes() {
        return DASHBOARD_SESSION_TYPES;
    }

    @Override
    protected void doGet(RequestContext ctx, Connection connection)
            throws SQLException, ServiceException, WorkflowException {
        // Failing fast here with a message keeps the later uses of the session's SecSign ID and
        // user ID from throwing bare NullPointerExceptions.
        Objects.requireNonNull(session, "Session is null.");
        Objects.requireNonNull(session.getLoggedInSecSignId(), "LoggedIn SecSign ID in session is null.");
        Objects.requireNonNull(session.getUserId(), "UserId in session is null.");
        Objects.requireNonNull(session.getUserId().getId(), "UserIdId in session is null.");

        SecSignID secSignID = session.getSecSignId();
        UserContingentBl userContingentBl = new UserContingentBl(ctx,
                getDatabase());
        UsrCntngntAssignBl usrCntngntAssignBl = new UsrCntngntAssignBl(ctx,
                getDatabase());

        // Without the permission or without a path segment, control drops to the
        // managed-contingent lookup below, so such a caller can only see the contingent they
        // manage.
        if ( hasPermission("welroren.secsignid.rest.v2.UserContingentUsers.getUserContingentUsers") && hasPathSegments() && getPathSegmentCount() >= 1) {
            Long usercontingentId = null;
            UserContingent userContingent = null;
            // if it is a single page resource then there are 2 cases
            // 1. uc id
            // 2. username of a uc manager
            try {
                // Example: "42" is taken as a contingent ID, while "someuser" fails to parse and
                // is resolved as a SecSign ID whose managed contingent is then used.
                usercontingentId = Long.valueOf(getPathSegment(0));
            } catch (NumberFormatException nfe) {
                Logger.debug("UrlParam '" + getPathSegment(0) + "' is not a UserContingent Id but maybe a username");
                userContingent = userContingentBl.getManagedContingent(findSecSignId(getPathSegment(0), true, ctx, connection), connection);

                if (userContingent != null) {
                    usercontingentId = userContingent.getId();
                } else {
                    // if no user found. take the logged in uc
                    UsrCntngntAssign usrCntngntAssign = usrCntngntAssignBl.findByUserIdId(secSignID.getUserIdId(),
                            connection);
                    // When the name does not belong to a manager, the caller's own assignment is
                    // used instead. If the caller has no assignment, the request gets a 403.
                    if(usrCntngntAssign == null){
                        throw new WorkflowException("No user contingent found to show users for", 403, nfe);
                    }
                    usercontingentId = usrCntngntAssign.getUserContingentId();
                }
            }

            // check for orgId
            userContingent = userContingentBl.findById(usercontingentId,
                    connection);
            // Only the contingent's org is compared with the caller's org, and a different org
            // gives a 403.
            if (! userContingent.getOrgId().equals(session.getSecSignId().getOrgId())) {
                throw new WorkflowException("OrgId doesn't match", 403);
            }
            responseData = usrCntngntAssignBl.getUsersOfContingent(usercontingentId, connection);
            return;
        }

        // Fallback for callers without the permission or without a path segment.
        UserContingent userContingent = userContingentBl.getManagedContingent(session.getSecSignId(),
                connection);
        if (userContingent != null) {
            responseData = usrCntngntAssignBl.getUsersOfContingent(userContingent.getId(), connection);
		} else {
			throw new WorkflowException("No user contingent found to show users for", 403);
		}
    }

    @Override
    protected void doPost(RequestContext ctx, Connection connection)
            throws SQLException, ServiceException, WorkflowException {
        /*
         1. The logged in user is the contingent manager 
         2. The invitation of each requested user is confirmed
         */
        Objects.requireNonNull(session, "Session is null.");
        Objects.requireNonNull(session.getLoggedInSecSignId(), "LoggedIn SecSign ID in session is null.");
        Objects.requireNonNull(session.getUserId(), "UserId in session is null.");
        Objects.requireNonNull(session.getUserId().getId(), "UserIdId in session is null.");
        SecSignID secSignID = session.getSecSignId();
        UserContingentBl userContingentBl = new UserContingentBl(ctx,
                getDatabase());
        UsrCntngntAssignBl usrCntngntAssignBl = new UsrCntngntAssignBl(ctx,
                getDatabase());

        // This lookup runs before the path is parsed, so a non-manager fails with a
        // ServiceException even when the path is not a Confirm request.
        UserContingent userContingent = userContingentBl.getManagedContingent(secSignID, connection);

        // check if the logged in user is a uc manager
        if (userContingent == null) {
            throw new ServiceException("only the manager of an user contingent can confirm a user invite");
        }
        // now check if the method is right
        // the url params look like this: Confirm/<comma separated secsign ids>
        if (getPathSegmentCount() >= 2 && "Confirm".equalsIgnoreCase(getPathSegment(0))) {
            // get the user from the url
            String[] strSecSignIds = getPathSegment(1).split(",");

            // This object carries only the confirmed flag and is passed to update as the new
            // values. The next object holds the contingent ID plus each user's ID, set inside the
            // loop, and is reused as the filter for every user.
            UsrCntngntAssign userUsrCntngntAssignUpdate = new UsrCntngntAssign();
            userUsrCntngntAssignUpdate.setConfirmed(true);
            UsrCntngntAssign userUserContingent = new UsrCntngntAssign();
            userUserContingent.setUserContingentId(userContingent.getId());

            // Users are processed in path order. An exception for one ID stops the loop, so the
            // IDs after it are not processed.
            for (String str : strSecSignIds) {
                SecSignID user = findSecSignId(str,
                        true, ctx, connection);

                // build a filter and get the assignment
                userUserContingent.setUserIdID(user.getUserIdId());
                try {
                    // set confirmed in assignment table to true
                    usrCntngntAssignBl.update(userUsrCntngntAssignUpdate,
                            userUserContingent, connection);
                } catch (ValidationException vals) {
                    // A validation failure becomes a ServiceException that names the user and the
                    // contingent.
                    throw new ServiceException("Can't update contingent assignment for secsignid "
                                               + user.getName()
                                               + " and usercontingentId "
                                               + userContingent.getId() + ": " + vals.getMessage(), vals);
                }
                // A notification goes out for each user, but only after that user's update has
                // succeeded.
                saveAssignment(user.getUserIdId(), user.getOrgId(), ctx, connection);
            }
        }
    }

    @Override
    protected void doDelete(RequestContext ctx, Connection connection)
            throws SQLException, ServiceException, WorkflowException {
        Objects.requireNonNull(session, "Session is null.");
        Objects.requireNonNull(session.getLoggedInSecSignId(), "LoggedIn SecSign ID in session is null.");
        Objects.requireNonNull(session.getUserId(), "UserId in session is null.");
        Objects.requireNonNull(session.getUserId().getId(), "UserIdId in session is null.");

        SecSignID secSignID = session.getSecSignId();
        // Without a path segment, DELETE does nothing and returns normally.
        if ( hasPathSegments() && getPathSegmentCount() >= 1) {

            // 1. get contingent for manager
            UserContingentBl userContingentBl = new UserContingentBl(ctx,
                    getDatabase());

            UserContingent userContingent = userContingentBl.getManagedContingent(
                    session.getSecSignId(), connection);
            if (userContingent == null) {
                throw new WorkflowException("User '" + session.getUserName()
                        + "' got no user contingent to manage and is not allowed to delete someone from a contingent", 403);
            }

            // Example: the path "anna,ben" removes two assignments, with each ID resolved through
            // findSecSignId.
            String[] strSecSignIds = getPathSegment(0).split(",");

            UsrCntngntAssignBl usrCntngntAssignBl = new UsrCntngntAssignBl(ctx,
                    getDatabase());
            UsrCntngntAssign userUserContingent = new UsrCntngntAssign();
            userUserContingent.setUserContingentId(userContingent.getId());

            for (String str : strSecSignIds) {
                SecSignID id = findSecSignId(str,
                        true, ctx, connection);

                // 2. set user to remove
                userUserContingent.setUserIdID(id.getUserIdId());

                // The caller's own ID is refused when the loop reaches it. IDs listed before it in
                // the path have already been processed by then.
                if (id.getUserIdId().equals(session.getSecSignId().getUserIdId())) {
                    throw new WorkflowException("You can't remove yourself from the contingent because you are the admin.");
                }

                // 3. delete assignment
                long count = usrCntngntAssignBl.delete(userUserContingent, connection);
                // Each user must have exactly one assignment in this contingent. Zero, which means
                // the user is not in the contingent, or more than one stops the loop with a
                // WorkflowException.
                if (count != 1) {
                    throw new WorkflowException("Contingent delete count is " + count + " but should only be 1");
                }
            }
        }
    }

    @Override
    public StringBuilder render() {
        // GET output is rendered as a list; POST and DELETE set no responseData of their own.
        StringBuilder ret = renderList(responseData, "user_contingent_manage_user", true);
        return ret;
    }

    /**
     * Stores nothing itself. It builds a UserContingentNotification for the user and org and
     * dispatches it over the same connection.
     */
    private final void saveAssignment(Long userId, Long orgId, RequestContext ctx, Connection connection) {
        UserContingentNotification notification = new UserContingentNotification(userId, orgId);
        NotificationDispatcher notificationDispatcher = new NotificationDispatcher(ctx);
        notificationDispatcher.dispatch(notification, connection);
    }
}
