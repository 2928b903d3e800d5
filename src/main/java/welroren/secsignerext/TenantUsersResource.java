/*
 * Serves the tenant users of an organization for dashboard sessions. Path segment 0 is the tenant
 * org ID, which is checked against the session's org before any data is read or written. A
 * one-segment GET lists the tenant's SecSign IDs. A three-segment GET of the form "SecSignId/<id>"
 * builds one ID's groups and payment info. PUT on the same three-segment path changes groups or
 * the user type, and DELETE removes comma-separated IDs. The GET methods fill responseData
 * together with a few extra keys, which renderListPage and renderDetailsPage remove before
 * rendering what is left. Each operation also checks its own permission strings.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.PaymentUserInfo;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.AllSecSignIDUse;
import welroren.user.bo.UserConfig;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserStatus;

public class TenantUsersResource extends LoginStepBase {

    @Override
    protected Set<Integer> getAllowedSessionTypes() {
        // Only dashboard session types may use this resource.
        return DASHBOARD_SESSION_TYPES;
    }

    @Override
    protected void doGet(RequestContext requestContext, Connection conn) throws SQLException, ServiceException, WorkflowException {
        // Every handler needs a session, since the permission checks and messages use it.
        Objects.requireNonNull(session, "Session is null.");
        // Listing permission is checked first, so even the details path needs it, plus
        // getTenantUserDetails.
        if (!hasPermission("welroren.secsignid.rest.v1.TenantUsers.getTenantUsers")) {
            throw new WorkflowException("User is not allowed to get tenant users", 403);
        }
        Long tenantOrgId = getPathSegmentAsLong(0);
        // A null segment 0, whether absent or not read as a number, is reported as the missing
        // tenantOrgId.
        if (!hasPathSegments() || tenantOrgId == null) {
            throw missingParam("tenantOrgId");
        }
        // This runs before either branch, so both listing and details rely on it.
        OrgTenantHelper.assertTenantOfOrg(tenantOrgId, getOrgId(), conn);
        // One segment means the list view. The extra keys added next are removed again by
        // renderListPage, so the list keys must not clash with them.
        if (hasPathSegments() && getPathSegmentCount() == 1) {
            responseData = listUsers(tenantOrgId, requestContext, conn);
            responseData.put("orgshortname", OrgManager.getShortNameByOrgId(tenantOrgId, conn));
            responseData.put("orgid", String.valueOf(tenantOrgId));

            boolean createEnabled = false;
            if (hasPermission("welroren.secsignid.rest.v1.TenantUsers.updateTenantUserType")) {
                UserConfig config = ServiceLocator.getInstance().getUserConfigDao().loadUserConfig(tenantOrgId);
                // The create flag is true only when the caller may update user types and the
                // tenant's config flag is Boolean.TRUE; a null flag gives false.
                createEnabled = Boolean.TRUE.equals(config.getEnableUserContngnt());
            }
            responseData.put("createcntngntusertypeenabled", createEnabled);

        } else if (hasPermission("welroren.secsignid.rest.v1.TenantUsers.getTenantUserDetails")) {
            // A two-segment path, or a second segment other than "SecSignId" (matched
            // case-insensitively), is a bad request.
            if (hasPathSegments() && getPathSegmentCount() == 3 && "SecSignId".equalsIgnoreCase(getPathSegment(1))) {
                SecSignIdService secSignIDService = ServiceLocator.getInstance().getSecSignIdService();
                SecSignID secSignID = secSignIDService.findSecSignId(getPathSegment(2), tenantOrgId, true, false);
                // The details map has one key, the ID, and after renderDetailsPage removes
                // "secsignid" and "orgid" that entry is the only one left.
                responseData = buildUserDetails(secSignID, tenantOrgId, requestContext, conn);
                responseData.put("secsignid", getPathSegment(2));
                responseData.put("orgid", String.valueOf(tenantOrgId));
            } else {
                throw badRequest();
            }
        } else {
            throw badRequest();
        }
    }

    private final Map<String, Object> buildUserDetails(SecSignID secSignID, Long tenantOrgId, RequestContext requestContext, Connection conn) throws WorkflowException, SQLException, ServiceException {
        // The outer map is keyed by the ID's own name and holds one entry with "groups" and
        // "paymentuserinfo".
        Map<String, Object> secSignIdMap = new HashMap<>();
        Map<String, Object> data = new HashMap<>();

        data.put("groups", buildGroupsMap(secSignID, requestContext, conn));
        data.put("paymentuserinfo", buildPaymentInfoMap(secSignID, requestContext, conn));

        secSignIdMap.put(secSignID.getSecSignId(), data);
        return secSignIdMap;
    }

    private final Map<String, Object> listUsers(Long tenantOrgId, RequestContext requestContext, Connection conn) throws SQLException, WorkflowException {
        // Lists every SecSign ID of the tenant org, optionally sorted by the "userName" parameter,
        // into entries keyed by lower-cased user name.
        SecSignIdLookup dao = new SecSignIdLookup(requestContext, getDatabase());
        AllSecSignIDUse searchParams = new AllSecSignIDUse();

        searchParams.setOrgId(tenantOrgId);

        String orderBy = getParameter("userName");
        boolean asc = isAscending(true);

        if (orderBy != null) {
            // The sort column is the trimmed parameter plus the direction; for example, userName="
            // name " with asc=false gives "name DESC".
            searchParams.setOrderBy(orderBy.trim() + " " + (asc ? "ASC" : "DESC"));
        }

        List<AllSecSignIDUse> secSignIDs = dao.findByExample(searchParams, conn);
        // A LinkedHashMap keeps the DAO's order, so the sorting carries through to the rendered
        // rows.
        Map<String, Object> result = new LinkedHashMap<>();
        if (secSignIDs.isEmpty()) {
            // empty list of secSignIDs
            return result;
        }
        for (AllSecSignIDUse secSignID : secSignIDs) {
            String userName = secSignID.getUserName();

            Map<String, Object> secSignIDMap = new HashMap<>();
            secSignIDMap.put("name", userName);

            // A UserStatus is built from the type ID alone, just for buildStatusMap.
            UserStatus userStatus = new UserStatus();
            userStatus.setUserStatusTypeId(secSignID.getUserStatusTypeId());
            Map<String, Object> statusMap = buildStatusMap(userStatus);
            secSignIDMap.put("status", statusMap);

            Map<String, Object> securityQuestionMap = new HashMap<>();
            securityQuestionMap.put("firstname", secSignID.getFirstName());
            securityQuestionMap.put("lastname", secSignID.getLastName());
            securityQuestionMap.put("emailaddress", secSignID.getEmailAddress());
            securityQuestionMap.put("mobilphonenr", secSignID.getMobilPhoneNr());
            securityQuestionMap.put("datecreated", secSignID.getDateCreated());
            securityQuestionMap.put("lastlogindate", secSignID.getLastLoginDate());
            securityQuestionMap.put("useridid", secSignID.getUserIdId());

            // A missing last login date gives 0 rather than null, so the time value is always a
            // number.
            if (secSignID.getLastLoginDate() != null) {
                securityQuestionMap.put("lastlogindatetime", secSignID.getLastLoginDate().getTime());
            } else {
                securityQuestionMap.put("lastlogindatetime", 0);
            }

            secSignIDMap.put("idprofile", securityQuestionMap);
            // Keys are lower-cased, so two names that differ only in case keep only the later one.
            result.put(userName.toLowerCase(), secSignIDMap);
        }
        return result;
    }

    @NotNull
    private final Map<String, Object> buildGroupsMap(@NotNull SecSignID secSignID, RequestContext requestContext, Connection conn) throws SQLException, ServiceException, WorkflowException {
        Map<String, Object> groupsMap = new HashMap<>();

        // get groups and filter them for the org of the SecSign ID
        List<UserGroup> userGroups = DaoFactory.getDao(UserGroupDao.class).findGroups(secSignID.getUserId(), false, true, conn);
        UserGroupVisibilityService groupFilter = ServiceLocator.getInstance().getUserGroupVisibilityService();
        userGroups = groupFilter.filterVisibleGroups(userGroups, secSignID.getOrgId());

        for (UserGroup group : userGroups) {
            Map<String, Object> groupMap = AbstractDao.toMap(group);
            groupsMap.put(group.getName(), groupMap);
        }
        return groupsMap;
    }

    @NotNull
    private final Map<String, Object> buildPaymentInfoMap(@NotNull SecSignID secSignID, RequestContext requestContext, Connection conn) throws WorkflowException {
        // Payment info and the user type titles for the ID's org go into one map.
        PaymentUserInfoService paymentUserInfoService = ServiceLocator.getInstance().getPaymentUserInfoService();
        UserTypeService userTypeService = ServiceLocator.getInstance().getUserTypeService();

        try {
            PaymentUserInfo paymentUserInfo = paymentUserInfoService.findByUserIdAndOrg(secSignID.getUserId(), secSignID.getOrgId());
            if (paymentUserInfo == null) {
                // With no payment info stored, an empty object still yields a map, so the details
                // page gets the block with no type chosen.
                paymentUserInfo = new PaymentUserInfo();
            }
            Map<String, Object> paymentUserInfoMap = AbstractDao.toMap(paymentUserInfo);
            // The second argument is true only when the session language is "de"; the title map is
            // added under "usertypeidtotitlemap" for the select box.
            Map<Long, String> userTypeIdToTitle = userTypeService.getTitles(secSignID.getOrgId(), "de".equals(getLanguage()), true);
            paymentUserInfoMap.put("usertypeidtotitlemap", userTypeIdToTitle);
            return paymentUserInfoMap;
        } catch (SecSignException e) {
            throw new WorkflowException("Can't get paymentuserinfo", 500, e);
        }
    }

    @Override
    protected void doPut(RequestContext requestContext, Connection conn) throws SQLException, ServiceException, WorkflowException {
        Objects.requireNonNull(session, "Session is null.");
        // PUT also checks the tenant first, then accepts only the path "<tenant>/SecSignId/<id>",
        // with the "update" parameter choosing the change.
        Long tenantOrgId = getPathSegmentAsLong(0);
        OrgTenantHelper.assertTenantOfOrg(tenantOrgId, getOrgId(), conn);

        if (hasPathSegments() && getPathSegmentCount() == 3 && "SecSignId".equalsIgnoreCase(getPathSegment(1))) {
            // secSignID
            String action = getParameter("update");
            if ("groups".equalsIgnoreCase(action)) {
                // Changing groups needs two permissions, the tenant one and the general
                // updateUserRole.
                if (!hasPermission("welroren.secsignid.rest.v1.TenantUsers.updateTenantUserGroups")) {
                    throw new WorkflowException("User is not allowed to update tenant groups", 403);
                }
                if (!hasPermission("welroren.secsignid.rest.v1.SecSignId.updateUserRole")) {
                    throw new WorkflowException("User '" + session.getUserName() + "' is not allowed to update secsign id usergroups.", 403);
                }
                SecSignID secSignID = ServiceLocator.getInstance().getSecSignIdService().findSecSignId(getPathSegment(2), tenantOrgId, true, false);
                List<String> groups = getListParameter("groups");
                // security: the SysAdmin group cannot be assigned to users of a tenant org
                List<String> trimmedGroups = groups.stream()
                        .filter(Objects::nonNull)
                        .map(String::trim)
                        .collect(Collectors.toList());
                if (trimmedGroups.stream().anyMatch(g -> "SysAdmin".equalsIgnoreCase(g))) {
                    Logger.warn("Rejecting assignment of group SysAdmin to tenant user in org " + tenantOrgId + ".");
                    throw new WorkflowException("The SysAdmin group can only be assigned to users of the main organization.",
                            400);
                }
                assignGroups(secSignID.getUserId(), groups, tenantOrgId, conn);
            } else if ("cntngntUserTypeId".equalsIgnoreCase(action)) {
                // Change user type and (optionally) update access rights
                if (!hasPermission("welroren.secsignid.rest.v1.TenantUsers.updateTenantUserType")) {
                    throw new WorkflowException("User is not allowed to update cntngntUserTypeId", 403);
                }
                SecSignID secSignID = ServiceLocator.getInstance().getSecSignIdService().findSecSignId(getPathSegment(2), tenantOrgId, true, false);
                Long userTypeId = getLongParameter("cntngntUserTypeId");
                // Access rights are reset only when "setaccessrights" is exactly true; a missing
                // parameter counts as false.
                boolean setAccessRights = Boolean.TRUE.equals(getBooleanParameter("setaccessrights"));
                setAccessRights(secSignID, userTypeId, setAccessRights, conn);
            } else if (action != null) {
                // Any other non-null action value is rejected with 403, and a missing one with a
                // bad request.
                throw new WorkflowException("Updating " + action + " for a tenant user is not implemented currently", 403);
            } else {
                throw badRequest();
            }
        } else {
            throw badRequest();
        }
    }

    @Override
    protected void doDelete(RequestContext requestContext, Connection conn) throws WorkflowException {
        Objects.requireNonNull(session, "Session is null.");

        Long tenantOrgId = getPathSegmentAsLong(0);
        // The tenant check runs before the path-shape check, so segment 0 is used before the count
        // is known.
        OrgTenantHelper.assertTenantOfOrg(tenantOrgId, getOrgId(), conn);
        // check: request has path
        // check: path has exactly two parts
        if (!hasPathSegments() || getPathSegmentCount() != 2) {
            throw badRequest();
        }
        // Deleting needs both the tenant delete permission and the general deleteSecSignId
        // permission.
        if (!hasPermission("welroren.secsignid.rest.v1.TenantUsers.deleteTenantUser")) {
            throw new WorkflowException("User is not allowed to delete tenant users", 403);
        }
        if (!hasPermission("welroren.secsignid.rest.v1.SecSignId.deleteSecSignId")) {
            throw new WorkflowException("User '" + session.getUserName() + "' is not allowed to delete a SecSign ID.", 403);
        }

        // Segment 1 may name several IDs separated by commas; "alice,bob" deletes alice, then bob.
        // The first failure throws, so later names in the list are not tried.
        String secSignIDs[] = getPathSegment(1).split(",");
        for (String secSignIdStr : secSignIDs) {
            Logger.info("Delete secsign id  '" + secSignIdStr + "' for tenant " + tenantOrgId);
            try {
                SecSignIdLookup secSignIdLookup = DaoFactory.getDao(SecSignIdLookup.class);
                secSignIdLookup.deleteSecSignId(secSignIdStr, tenantOrgId, false, null, conn);

            } catch (SQLException | ServiceException | ValidationException e) {
                throw new WorkflowException(e.getMessage(), e);
            }
        }
    }

    @Override
    public StringBuilder render() {
        // The path shapes follow doGet: one segment gives the list page, and
        // "<tenant>/SecSignId/<id>" gives the details page; anything else renders nothing.
        if (hasPathSegments() && getPathSegmentCount() == 1) {
            // path only has the tenant org id
            return renderListPage();
        } else if (hasPathSegments() && getPathSegmentCount() == 3 && "SecSignId".equalsIgnoreCase(getPathSegment(1))) {
            // secsignid
            return renderDetailsPage();
        }
        return null;
    }

    protected StringBuilder renderListPage() {

        // get all patterns
        StringBuilder page = new StringBuilder();
        page.append(loadPattern("pattern/pattern_secsignid_create_secsignid.html"));
        page.append(loadPattern("pattern/pattern_secsignid_list_tenant.html"));

        // create model for data completion
        Map<String, String> model = new HashMap<>(getPlaceholderValues());
        // The extra keys from doGet are removed here, so responseData holds only user entries when
        // it is tested for emptiness; a missing create flag renders as "false".
        model.put("%createcntngntusertypeenabled%", String.valueOf(Boolean.TRUE.equals(responseData.remove("createcntngntusertypeenabled"))));
        model.put("%migrateEnabled%", "true");
        model.put("%org%", (String) responseData.remove("orgshortname"));
        model.put("%tenantOrgId%", (String) responseData.remove("orgid"));
        model.put("%resturl%", getPath());

        // fill data model
        buildTranslationMap(model, responseData);

        // fill sorting
        model.putIfAbsent("%asc%", String.valueOf(isAscending(true)));
        // putIfAbsent keeps a sort value that getPlaceholderValues or buildTranslationMap already
        // set, and only falls back to the request.
        model.putIfAbsent("%sortByColumn%", this.getParameter("userName"));

        page.append(loadPattern("pattern/pattern_listview_start.html"));
        page.append(loadPattern("pattern/pattern_secsignid_listhead.html"));
        if (responseData.isEmpty()) {
            page.append(loadPattern("pattern/pattern_listview_empty.html"));
            // Page tokens are replaced before the item rows are appended, so row placeholders are
            // not touched by the page model.
            StringUtils.replaceTokens(page, model);
        } else {
            StringUtils.replaceTokens(page, model);

            // render secsign id items
            List<String> keys = new ArrayList<>(responseData.keySet());
            StringBuilder itemPattern = loadPattern("pattern/pattern_secsignid_listitem.html");
            for (String key : keys) {
                Object secSignIDValue = responseData.get(key);
                // Only HashMap values are rendered, which matches the per-user maps built in
                // listUsers.
                if (secSignIDValue instanceof HashMap) {
                    Map<String, Object> secSignIDMap = (Map) secSignIDValue;
                    // fill each item pattern with data
                    String secSignIDName = (String) secSignIDMap.get("name");
                    Map<String, String> idprofileMap = toPlaceholderMap((Map<String, ?>) secSignIDMap.get("idprofile"));
                    // The details link and the item REST URL are the same path, with the user name
                    // URL-encoded.
                    idprofileMap.put("%details_url%", getBasePath() + '/' + getPathSegment(0) + "/SecSignId/" + StringUtils.urlEncode(secSignIDName));
                    idprofileMap.put("%itemresturl%", getBasePath() + '/' + getPathSegment(0) + "/SecSignId/" + StringUtils.urlEncode(secSignIDName));
                    Map<String, String> statusModel = (Map) secSignIDMap.get("status");
                    buildTranslationMap(idprofileMap, statusModel);
                    // The shadow flag is true if either the status map or the user map holds a
                    // "shadow" key.
                    idprofileMap.put("%shadowuserstatus%", Boolean.toString(statusModel.get("shadow") != null || secSignIDMap.get("shadow") != null));
                    // Each row works on a fresh copy, so the loaded item template stays unfilled
                    // for the next user.
                    StringBuilder filledItemPattern = new StringBuilder(itemPattern);
                    StringUtils.replaceTokens(filledItemPattern, idprofileMap);
                    StringUtils.replaceTokens(filledItemPattern, Collections.singletonMap("%secsignid%", secSignIDName), true);
                    page.append(filledItemPattern);
                }
            }
        }
        page.append(loadPattern("pattern/pattern_listview_end.html"));

        return page;
    }

    protected StringBuilder renderDetailsPage() {

        Map<String, String> model = new HashMap<>(getPlaceholderValues());
        // These removals must come first, because the code below takes the single remaining entry
        // as the user's data.
        model.put("%secsignid%", (String) responseData.remove("secsignid"));
        model.put("%tenantOrgId%", (String) responseData.remove("orgid"));

        StringBuilder detailsPattern = loadPattern("pattern/pattern_secsignid_details_tenant.html");

        ArrayList<String> keys = new ArrayList<>(responseData.keySet());
        List values = new ArrayList<>(responseData.values());

        StringBuilder filledDetailsPattern;
        String secSignID = keys.get(0);
        Map<String, Object> secSignIDMap = (Map<String, Object>) values.get(0);

        StringBuilder filledGroupsPattern;
        Map<String, String> groupsMap = (Map<String, String>) secSignIDMap.get("groups");
        // A missing part renders as empty text, so the page keeps its layout.
        if (groupsMap == null) {
            filledGroupsPattern = new StringBuilder();
        } else {
            StringBuilder groupsPattern = loadPattern("pattern/pattern_details_groups_list.html");
            groupsPattern.append(renderList(groupsMap, "usergroup", false));
            groupsPattern.append(loadPattern("pattern/pattern_details_groups_list_end.html"));
            filledGroupsPattern = groupsPattern;
        }
        detailsPattern.append(filledGroupsPattern);

        StringBuilder filledPaymentPattern;
        Map<String, Object> paymentuserinfoMap = (Map<String, Object>) secSignIDMap.get("paymentuserinfo");
        if (paymentuserinfoMap == null) {
            filledPaymentPattern = new StringBuilder();
        } else {
            StringBuilder paymentPattern = loadPattern("pattern/pattern_details_paymentuserinfo.html");

            Map<String, String> modelMapPU = new HashMap<>();
            modelMapPU.put("%stripecustomerid%", (String) paymentuserinfoMap.get("stripecustomerid"));

            // build cntngntusertypeid select
            Long cntngntusertypeid = (Long) paymentuserinfoMap.get("cntngntusertypeid");
            Map<Long, String> cntngntusertypes = (Map<Long, String>) paymentuserinfoMap.get("usertypeidtotitlemap");
            boolean isEmpty = cntngntusertypeid == null;
            // The blank option is selected when no type is set. For example, with type 5 and
            // titles {3:"A", 5:"B"}, only option 5 is marked selected.
            String scontngntusertypeid = "<option value=\"\" " + ((isEmpty) ? "selected" : "") + "></option>";
            for (Long typeid : cntngntusertypes.keySet()) {
                boolean selected = typeid.equals(cntngntusertypeid);
                scontngntusertypeid += "<option value=\"" + typeid + "\" "
                        + (selected ? "selected" : "") + ">" + cntngntusertypes.get(typeid) + "</option>";
            }
            modelMapPU.put("%cntngntusertypeid%", scontngntusertypeid);
            modelMapPU.put("%showaccessrightsconfirmation%", Boolean.TRUE.toString());
            StringUtils.replaceTokens(paymentPattern, modelMapPU, false);

            filledPaymentPattern = paymentPattern;
        }
        detailsPattern.append(filledPaymentPattern);

        // Page-level tokens are replaced last, after the group and payment blocks are appended, so
        // placeholders inside them are filled too.
        StringUtils.replaceTokens(detailsPattern, model, false);
        filledDetailsPattern = detailsPattern;

        return filledDetailsPattern;

    }

    /** Whether the list is sorted ascending: the "asc" parameter, else the default. */
    private boolean isAscending(boolean ascendingByDefault) {
        Boolean asc = getBooleanParameter("asc");
        // A missing "asc" parameter falls back to the given default, which every caller here
        // passes as true.
        return asc == null ? ascendingByDefault : asc;
    }

    /** The status of a user: its type id and its name (see {@link UserStatus#getUserStatusAsString(UserStatus)}). */
    private Map<String, Object> buildStatusMap(UserStatus userStatus) {
        Map<String, Object> statusMap = new HashMap<>();
        // The type ID is stored as a string, so a null ID becomes "null".
        statusMap.put("userstatustypeid", String.valueOf(userStatus.getUserStatusTypeId()));
        statusMap.put("userstatus", UserStatus.getUserStatusAsString(userStatus));
        return statusMap;
    }

    /** Makes the user a member of exactly the named groups of the tenant. */
    private void assignGroups(Long userIdId, List<String> groups, Long tenantOrgId, Connection conn) throws SQLException, ServiceException, WorkflowException {
        // The assignment takes the group names as given, with the user and the tenant org.
        UserGroupAssignment assignment = new UserGroupAssignment();
        assignment.setUserIdId(userIdId);
        assignment.setGroupNames(groups.toArray(new String[0]));
        assignment.setOrgId(tenantOrgId);
        try {
            DaoFactory.getDao(UserGroupMemberDao.class).assignGroups(conn, assignment);
        } catch (ValidationException e) {
            throw new WorkflowException(e.getMessage(), e);
        }
    }

    /**
     * Gives the user the user type; with {@code setAccessRights} the user's groups become those
     * of the user type.
     */
    private void setAccessRights(SecSignID secSignID, Long userTypeId, boolean setAccessRights, Connection conn) throws SQLException, ServiceException, WorkflowException {
        try {
            // The user type is set for the ID's own org. Only when setAccessRights is true are the
            // groups replaced with the type's groups, through the same assignGroups used by the
            // "groups" action.
            ServiceLocator.getInstance().getPaymentUserInfoService().setUserType(userTypeId, secSignID.getUserId(), secSignID.getOrgId());
            if (setAccessRights) {
                assignGroups(secSignID.getUserId(), ServiceLocator.getInstance().getUserTypeGroupService().findGroupNames(userTypeId, false), secSignID.getOrgId(), conn);
            }
        } catch (SecSignException e) {
            throw new WorkflowException("Can't set the user type of " + secSignID.getSecSignId(), 500, e);
        }
    }

    @Override
    public String getResourceUrl(RequestContext requestContext, Connection conn) {
        // The resource URL follows the path shape: the list maps to the tenant's Organization
        // resource, and details map to the tenant's list URL.
        if (hasPathSegments() && getPathSegmentCount() == 1) {
            // path only has the tenant org id
            return "/rest/v1/Organization/" + getPathSegmentAsLong(0);
        } else if (hasPathSegments() && getPathSegmentCount() == 3 && "SecSignId".equalsIgnoreCase(getPathSegment(1))) {
            // secsignid
            return "/rest/v1/TenantUsers/" + getPathSegmentAsLong(0);
        } else {
            return super.getResourceUrl(requestContext, conn);
        }
    }

}
