package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.UserContingent;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UsrCntngntAssign;
import welroren.user.bo.UsrCntngntHistry;

/**
 * Resource to show the user contingent history.
 * <ul>
 * <li>If it is a single page resource then there are 3 cases
 * <ol>
 * <li>it is called as mngr with uc manager url param with correct rights. then the filter is set to usercontingentId set, and
 * userId not set, which results in a filter for only the UC. </li>
 * <li>it is called as mngr with uc id with correct rights. then the filter is set to usercontingentId set, and userId not set,
 * which results in a filter for only the UC.</li>
 * <li>it is called as non mngr with uc id. then the filter is set to usercontingentId set, and userId set,
 * which results in a filter for the UC and all actions of this user.</li>
 * </ol>
 * </li>
 * <li>if it is not a single page resource then there are 2 cases.
 * <ol>
 * <li>it is called as mngr. filter for all actions for all users that belong to the uc.</li>
 * <li>it is called as non mngr. filter for all actions of the current user.</li>
 * </ol>
 * </li>
 * </ul>
 *
 */
public class UserContingentHistoryResource extends LoginStepBase {

    /**
     * Only GET is served here. POST and DELETE below always answer with a method-not-allowed
     * error.
     */
    @Override
    protected Set<Integer> getAllowedSessionTypes() {
        return DASHBOARD_SESSION_TYPES;
    }

    @Override
    protected void doGet(RequestContext ctx, Connection connection)
            throws SQLException, ServiceException, WorkflowException {
        // These checks fail fast before any lookup, because every branch below reads the logged-in
        // SecSign ID and its user id.
        Objects.requireNonNull(session, "Session is null.");
        Objects.requireNonNull(session.getLoggedInSecSignId(), "LoggedIn SecSign ID in session is null.");
        Objects.requireNonNull(session.getUserId(), "UserId in session is null.");
        Objects.requireNonNull(session.getUserId().getId(), "UserIdId in session is null.");

        SecSignID secSignID = session.getSecSignId();
        UserContingentHistoryBl userContingentHistoryBl = DaoFactory.getDao(UserContingentHistoryBl.class);
        UserContingentBl userContingentBl;
        // This branch is taken only with the history permission, a single resource and a first URL
        // param other than "Manage", compared ignoring case. "Manage" falls through to the branch
        // below even when the permission is held.
        if ( hasPermission("welroren.secsignid.rest.v2.UserContingentHistory.getUserContingentHistory") && hasPathSegments() && getPathSegmentCount() >= 1 && !"Manage".equalsIgnoreCase(getPathSegment(0))) {
            userContingentBl = DaoFactory.getDao(UserContingentBl.class);

            // the url param is either a uc id or a username.
            // the filter is by usercontingentId set, and userId not set;
            //     this results in a filter for only the UC.

            Long usercontingentId = null;
            try {
                // A numeric param is taken as a user contingent id. Any other param is looked up
                // as a SecSign ID name, and the contingent that ID manages is used.
                usercontingentId = Long.valueOf(getPathSegment(0));
            } catch (NumberFormatException nfe) {
                Logger.debug("UrlParam '" + getPathSegment(0) + "' is not a UserContingent Id but maybe a username");
                UserContingent userContingent = userContingentBl.getManagedContingent(findSecSignId(getPathSegment(0), true, ctx, connection),
                        connection);
                if (userContingent != null) {
                    usercontingentId = userContingent.getId();
                } else {
                    // if no user found. take the logged in uc
                    UsrCntngntAssignBl usrCntngntAssignBl = DaoFactory.getDao(
                            UsrCntngntAssignBl.class);
                    // If the named ID manages no contingent, the contingent the logged-in user is
                    // assigned to is used instead.
                    UsrCntngntAssign usrCntngntAssign = usrCntngntAssignBl.findByUserIdId(
                            secSignID.getUserIdId(), connection);
                    if(usrCntngntAssign == null){
                        // This is a 403 with the parse failure as its cause, so the log still
                        // shows the param that could not be resolved.
                        throw new WorkflowException("No user contingent found to show history for", 403, nfe);
                    }
                    usercontingentId = usrCntngntAssign.getUserContingentId();
                }
            }

            // check for orgId
            UserContingent userContingent = userContingentBl.findById(usercontingentId,
                    connection);
            if (userContingent == null) {
                throw new WorkflowException("UC ID is not allowed for user", 403);
            }
            // The org check covers every id found above, including one given directly in the URL.
            // It passes when the contingent has the login's org id or when OrgManager.isTenantOf
            // holds for the two org ids.
            if (!userContingent.getOrgId().equals(session.getSecSignId().getOrgId()) &&
                    !OrgManager.isTenantOf(userContingent.getOrgId(), session.getSecSignId().getOrgId(), connection)) {
                throw new WorkflowException("OrgId doesn't match", 403);
            }

            // A null user id means the whole contingent's history is returned, not just one user's
            // entries.
            List<UsrCntngntHistry> usrCntngntHistryList = userContingentHistoryBl.getHistory(usercontingentId,
                    null, connection);
            responseData = buildHistoryMap(usrCntngntHistryList);
            return;
        }		
        // if it is not a single page resource then there are 2 cases.
        // 1. it is called as mngr.
        //      filter for all actions for all users that belong to the uc.
        // 2. it is called as non mngr.
        //      filter for all actions of the current user.
		userContingentBl = DaoFactory.getDao(UserContingentBl.class);
		UsrCntngntAssignBl usrCntngntAssignBl = DaoFactory.getDao(
				UsrCntngntAssignBl.class);
		// Single-resource requests with exactly one param come here when the permission is missing
		// or the param is "Manage". Two or more params skip this block and reach the lookups at
		// the end.
		if ( hasPathSegments() && getPathSegmentCount() == 1) {
			// "Manage" returns the full history of the contingent the logged-in user manages, or
			// 403 if there is none.
			if("Manage".equalsIgnoreCase(getPathSegment(0))){
				// if uc is managed by logged in user get uc
				UserContingent userContingent = userContingentBl.getManagedContingent(secSignID, connection);
				if (userContingent != null) {
					List <UsrCntngntHistry> usrCntngntHistryList = userContingentHistoryBl.getHistory(userContingent.getId(), null, connection);
					responseData = buildHistoryMap(usrCntngntHistryList);
					return;
				}
				// throw exception
				throw new WorkflowException("UC Manage is not allowed for user", 403);
			}
			
			UserContingent userContingent = userContingentBl.findById(getPathSegmentAsLong(0), connection);
			// A contingent that does not exist is refused like one the user has no access to.
			if (userContingent == null) {
				throw new WorkflowException("UC ID is not allowed for user", 403);
			}
			UsrCntngntAssign usrCntngntAssign = usrCntngntAssignBl.findByUserIdId(secSignID.getUserIdId(), connection);
			// This starts as a filter on the logged-in user's own entries. It is cleared to null
			// below for tenant admins and for the contingent's admin, so they see all users.
			Long userIdId = session.getSecSignId().getUserIdId();
			
			boolean isTenant = false;
            // Tenant access means the contingent's tenant id equals the login org id.
            if (userContingent.getTenantId() != null &&
                    userContingent.getTenantId().equals(getOrgId())) {
                isTenant = true;
            }
            
            // if we got tenant check if we are tenant admin. If we are then we get all users.
            if (isTenant) {
                String groupName = DefaultUserGroupName.GROUP_TENANT_ADMIN.getGroupName();
                UserGroupDao usergroupDao = DaoFactory.getDao(UserGroupDao.class);
                SecSignIdLookup secSignIdLookup = DaoFactory.getDao(SecSignIdLookup.class);
                UserGroup tenantAdminGroup = usergroupDao.getByName(groupName, userContingent.getTenantId(), connection);
                Long groupId = tenantAdminGroup == null ? null : tenantAdminGroup.getId();
                // Despite its name, fsuStr is a boolean: membership in the tenant-admin group of
                // the contingent's tenant.
                boolean fsuStr = groupId != null && usergroupDao.hasUserStepAccess(session.getSecSignId().getUserIdId(), groupId, connection);
                // override userIdId to null if tenent admin
                if (fsuStr) { 
                	userIdId = null;
                }
            }
            
            boolean isPersonal = false;
            // Personal access means the logged-in user is assigned to this very contingent.
            if (usrCntngntAssign != null && userContingent.getId().equals(usrCntngntAssign.getUserContingentId())) {
            	isPersonal = true;
            }

            // userIdId may already be null after the tenant-admin check. getAdmin().equals(null)
            // is then false, and the value stays null.
            if (isPersonal && userContingent.getAdmin().equals(userIdId)) {
            	// user is viewing its own history as uc admin. There shouldn't be a
            	// filter by userIdId to show only the history of this person.
            	// So all users of the uc shall be shown.
            	// That's why we set it to null.
            	userIdId = null;
            }
            
			// Either kind of access is enough. A tenant user who is not a tenant admin still gets
			// through, but sees only their own entries.
			if (!isTenant && !isPersonal) {
				throw new WorkflowException("UC ID is not allowed for user", 403);
			}
			// now we got the uc and the user for the uc manager
			List <UsrCntngntHistry> usrCntngntHistryList = userContingentHistoryBl.getHistory(userContingent.getId(),
					userIdId, connection);
			responseData = buildHistoryMap(usrCntngntHistryList);
			return;
		}
		// All remaining requests land here. A manager sees the whole contingent, a plain member
		// sees only their own entries, and a user with neither role gets 403.
		UserContingent userContingent = userContingentBl.getManagedContingent(secSignID, connection);
		if (userContingent != null) {
			List <UsrCntngntHistry> usrCntngntHistryList = userContingentHistoryBl.getHistory(userContingent.getId(),
					null, connection);
			responseData = buildHistoryMap(usrCntngntHistryList);
			return;
		}
		UsrCntngntAssign usrCntngntAssign = usrCntngntAssignBl.findByUserIdId(secSignID.getUserIdId(), connection);
		if (usrCntngntAssign != null) {
			List <UsrCntngntHistry> usrCntngntHistryList = userContingentHistoryBl.getHistory(usrCntngntAssign.getUserContingentId(),
					usrCntngntAssign.getUserIdID(), connection);
			responseData = buildHistoryMap(usrCntngntHistryList);
			return;
		}

		throw new WorkflowException("No user contingent found to show history for", 403);
    }

    @Override
    protected void doPost(RequestContext ctx, Connection connection)
            throws WorkflowException {
        throw methodNotAllowed();
    }

    @Override
    protected void doDelete(RequestContext ctx, Connection connection)
            throws WorkflowException {
        throw methodNotAllowed();
    }

    @Override
    public StringBuilder render() {
        StringBuilder ret = renderList(responseData, "user_contingent_history", true);
        return ret.append("</div>");
    }

    @NotNull
    private final Map<String, Object> buildHistoryMap(@Nullable List<UsrCntngntHistry> usrCntngntHistryList) {
        // A LinkedHashMap keeps the order of the list from getHistory, keyed by history id as a
        // string. A null or empty list yields an empty map, and a repeated id overwrites the
        // earlier entry.
        Map<String, Object> entries = new LinkedHashMap<>();
        if (usrCntngntHistryList != null) {
                // The pattern uses a 24-hour clock and the JVM default time zone. A new formatter
                // per call keeps the non-thread-safe SimpleDateFormat local.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            for (UsrCntngntHistry usrCntnHtry : usrCntngntHistryList) {
                Map<String, String> entry = new HashMap<>();
                entry.put("id", usrCntnHtry.getId().toString().toString());
                entry.put("dateCreated", sdf.format(usrCntnHtry.getDateCreated()));
                entry.put("content", buildHistoryText(usrCntnHtry));
                                entries.put(usrCntnHtry.getId().toString(), entry);
            }
        }
        return entries;
    }

    @NotNull
    private final String buildHistoryText(@NotNull UsrCntngntHistry usrCntnHtry) {
        // This builds a comma-separated list of the nonzero counts in a fixed order. The last
        // comma is then replaced by a space and the text of key 71000143, so "A, B, C" becomes "A,
        // B <text> C". A single item has no comma and stays as it is.
        StringBuilder stringc = new StringBuilder();
        appendCount(stringc, usrCntnHtry.getSimpleSig(), "71000119", "71000132");
        appendCount(stringc, usrCntnHtry.getAdvancedSig(), "71000120", "71000133");
        appendCount(stringc, usrCntnHtry.getAdvancedSealUi(), "71000787", "71000788");
        appendCount(stringc, usrCntnHtry.getAdvancedSealApi(), "71000789", "71000790");
        appendCount(stringc, usrCntnHtry.getQualifiedSealIdUi(), "71000791", "71000792");
        appendCount(stringc, usrCntnHtry.getQualifiedSealIdApi(), "71000793", "71000794");
        appendCount(stringc, usrCntnHtry.getQualifiedSig(), "71000124", "71000137");
        appendCount(stringc, usrCntnHtry.getQualifiedSealUi(), "71000795", "71000796");
        appendCount(stringc, usrCntnHtry.getQualifiedSealApi(), "71000797", "71000798");
        appendCount(stringc, usrCntnHtry.getSimpleRmtSig(), "71000126", "71000139");
        appendCount(stringc, usrCntnHtry.getAdvancedRmtSig(), "71000127", "71000140");
        appendCount(stringc, usrCntnHtry.getQualifiedRmtSig(), "71000128", "71000141");
        appendCount(stringc, usrCntnHtry.getQualifiedRmtSeal(), "71000129", "71000142");
        appendCount(stringc, usrCntnHtry.getIdentification(), "71000121", "71000134");
        // SMS uses the same key for one and for many.
        appendCount(stringc, usrCntnHtry.getSms(), "71000550", "71000550");
        if (stringc.lastIndexOf(",") != -1) {
            stringc = stringc.replace(stringc.lastIndexOf(","), stringc.lastIndexOf(",") + 1, " " + localize("71000143"));
        }
        
        // Entries with no positive count take this branch. If every count is zero, only the
        // username is shown. Otherwise the negative counts are listed as absolute values, with the
        // external signer email when one is set. Any positive count sends the entry to the else
        // branch, even if other counts are negative.
        if (usrCntnHtry.getSimpleSig().intValue() <= 0 && usrCntnHtry.getAdvancedSig().intValue() <= 0 && usrCntnHtry.getAdvancedSealUi().intValue() <= 0 && usrCntnHtry.getAdvancedSealApi().intValue() <= 0 && usrCntnHtry.getQualifiedSealIdUi().intValue() <= 0 && usrCntnHtry.getQualifiedSealIdApi().intValue() <= 0 && usrCntnHtry.getQualifiedSig().intValue() <= 0 && usrCntnHtry.getQualifiedSealUi().intValue() <= 0 && usrCntnHtry.getQualifiedSealApi().intValue() <= 0 && usrCntnHtry.getSimpleRmtSig().intValue() <= 0 && usrCntnHtry.getAdvancedRmtSig().intValue() <= 0 && usrCntnHtry.getQualifiedRmtSig().intValue() <= 0 && usrCntnHtry.getQualifiedRmtSeal().intValue() <= 0 && usrCntnHtry.getIdentification().intValue() <= 0 && usrCntnHtry.getSms().intValue() <= 0) {
            if (usrCntnHtry.getSimpleSig().intValue() == 0 && usrCntnHtry.getAdvancedSig().intValue() == 0 && usrCntnHtry.getAdvancedSealUi().intValue() == 0 && usrCntnHtry.getAdvancedSealApi().intValue() == 0 && usrCntnHtry.getQualifiedSealIdUi().intValue() == 0 && usrCntnHtry.getQualifiedSealIdApi().intValue() == 0 && usrCntnHtry.getQualifiedSig().intValue() == 0 && usrCntnHtry.getQualifiedSealUi().intValue() == 0 && usrCntnHtry.getQualifiedSealApi().intValue() == 0 && usrCntnHtry.getSimpleRmtSig().intValue() == 0 && usrCntnHtry.getAdvancedRmtSig().intValue() == 0 && usrCntnHtry.getQualifiedRmtSig().intValue() == 0 && usrCntnHtry.getQualifiedRmtSeal().intValue() == 0 && usrCntnHtry.getIdentification().intValue() == 0 && usrCntnHtry.getSms().intValue() == 0) {
                return String.format(localize("71000235"), usrCntnHtry.getUsername());
            }
            return usrCntnHtry.getExtSignerEmail() != null
                    ? String.format(localize("71000131"), usrCntnHtry.getExtSignerEmail(), stringc, usrCntnHtry.getUsername())
                    : String.format(localize("71000130"), usrCntnHtry.getUsername(), stringc);
        } else {
            // Entries with at least one positive count are worded by whether getStripePayment is
            // true.
            return BooleanUtil.isTrue(usrCntnHtry.getStripePayment())
                    ? String.format(localize("71000435"), usrCntnHtry.getUsername(), stringc)
                    : String.format(localize("71000118"), usrCntnHtry.getUsername(), stringc);
        }
    }

    /**
     * Zero counts are skipped. Negative counts are shown by absolute value, and the plural key is
     * used above 1, so -3 prints 3 with the plural key and both 1 and -1 use the singular key.
     */
    private final void appendCount(@NotNull StringBuilder sb, @NotNull Long count, @NotNull String wordsingular, @NotNull String wordplural) {
        if (count.intValue() == 0) {
            return;
        }
        int localcount = count.intValue();
        if (localcount < 0) {
            localcount = Math.abs(localcount);
        }

        // The separator goes only between items, so the text never starts with a comma.
        if (sb.length() > 0) {
            sb.append(", ");
        }

        String verbWording = wordsingular;
        if (localcount > 1) {
            verbWording = wordplural;
        }

        // The translated text is used as a format string, with the count as its only argument.
        sb.append(String.format(localize(verbWording), localcount));
    }
}
