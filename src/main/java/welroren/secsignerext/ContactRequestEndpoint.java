/*
 * Shows and answers contact requests for the current user. The filter parameter chooses approved,
 * pending or rejected requests; doGet loads that list into responseData keyed by request id, and
 * render turns it into rows, so doGet must run first. PUT accepts or rejects the requests whose
 * ids are in the path, while POST and DELETE remove the request tied to a contact directory entry.
 * describeUser is also used by the share page to name users.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Manages contact requests.
 *
 * This endpoint contains both API endpoints and HTML rendering logic.
 */
public class ContactRequestEndpoint extends LoginStepBase {

    /**
     * The lists a request can ask for; UNKNOWN covers a missing or unrecognised filter value.
     */
    private enum ContactRequestFilter {
        APPROVED,
        PENDING,
        REJECTED,
        UNKNOWN
    }

    @Override
    protected Set<Integer> getAllowedSessionTypes() {
        return DASHBOARD_SESSION_TYPES;
    }

    @Override
    protected void doGet(RequestContext ctx, Connection conn) throws WorkflowException, SQLException, ServiceException {
        final List<ContactRequest> contacts;

        // UNKNOWN is refused here with badRequest, although render treats it as pending.
        switch(getFilter()) {
            case APPROVED: {
                contacts = ServiceLocator.getInstance().getContactRequestService().getAllAcceptedRequests(getUserId().getId());
                break;
            }
            case PENDING: {
                contacts = ServiceLocator.getInstance().getContactRequestService().getAllPendingRequestsForRecipient(getUserId().getId());
                // Opening the pending list marks the user's received contact request notifications
                // as read.
                ServiceLocator.getInstance().getNotificationService().markNotificationsAsRead(NotificationType.CONTACT_REQUEST_RECEIVED, getUserId().getId(), getOrgId());
                break;
            }
            case REJECTED: {
                contacts = ServiceLocator.getInstance().getContactRequestService().getAllRejectedRequestsForRecipient(getUserId().getId());
                break;
            }
            default: throw badRequest();
        }

        final Map<String, Object> map = new HashMap<>();
        for (ContactRequest contact : contacts) {
            final Map<String, Object> details = TransferObject.toMap(contact);
            map.put(String.valueOf(contact.getContactRequestId()), details);
        }
        responseData = map;
    }

    /**
     * The match ignores case, so "Pending" and "PENDING" both give PENDING; a missing parameter or
     * any other word gives UNKNOWN.
     */
    private final ContactRequestFilter getFilter() {
        final String filterString = getParameter("filter");
        if (filterString == null) return ContactRequestFilter.UNKNOWN;
        switch (filterString.toLowerCase()) {
            case "pending": return ContactRequestFilter.PENDING;
            case "approved": return ContactRequestFilter.APPROVED;
            case "rejected": return ContactRequestFilter.REJECTED;
            default: return ContactRequestFilter.UNKNOWN;
        }
    }

    /**
     * Takes the contact directory entry id from the parameter contactdirentryid, loads the entry,
     * and deletes the request between the current user and the entry's user. doDelete does the
     * same with the id taken from the path.
     */
    @Override
    protected void doPost(RequestContext ctx, Connection conn) throws SQLException, ServiceException, WorkflowException {
        final Long contactId = getLongParameter("contactdirentryid");
        if (contactId == null) throw missingParam("contactdirentryid");
        final ContactResult contactResult = ServiceLocator.getInstance().resolve(ContactDirectoryEntryService.class).getContactDirEntry(getOrgId(), getUserId().getId(), contactId);
        ServiceLocator.getInstance().getContactRequestService().deleteContactRequest(getUserId().getId(), contactResult.getUserIdId());
    }

    @Override
    protected void doPut(final RequestContext ctx, final Connection conn) throws WorkflowException, ServiceException {
        final List<Long> ids = getIdsFromPath(0);
        final String status;
        try {
            status = InputValidator.validate(getParameter("status"));
        } catch (ValidationException e) {
            throw new WorkflowException(e.getMessage(), 406, e);
        }
        // A status that comes out of validation as null is reported as a missing parameter.
        if (status == null) throw missingParam("status");

        // Accepting also makes sure the accepted contacts are collected, for the same ids as a
        // set; rejecting only changes the requests. Any other status is reported as a missing
        // status.
        if ("accept".equalsIgnoreCase(status)) {
            ServiceLocator.getInstance().getContactRequestService().acceptContactRequests(getUserId().getId(), ids);
            ServiceLocator.getInstance().getContactDirectoryService().ensureContactRequestContactsCollected(getOrgId(), getUserId().getId(), getLanguage(), new HashSet<>(ids));
        } else if ("reject".equalsIgnoreCase(status)) {
            ServiceLocator.getInstance().getContactRequestService().rejectContactRequests(getUserId().getId(), ids);
        } else {
            throw missingParam("status");
        }
    }

    @Override
    protected void doDelete(RequestContext ctx, Connection conn) throws WorkflowException, ServiceException {
        final Long contactId = getPathSegmentAsLong(0);
        if (contactId == null) throw unknownEndpoint();
        final ContactResult contactResult = ServiceLocator.getInstance().resolve(ContactDirectoryEntryService.class).getContactDirEntry(getOrgId(), getUserId().getId(), contactId);
        ServiceLocator.getInstance().getContactRequestService().deleteContactRequest(getUserId().getId(), contactResult.getUserIdId());
    }

    @Override
    public StringBuilder render() {
        switch (getFilter()) {
            // An unknown or missing filter falls through to the pending list.
            case APPROVED: return renderList("contactrequest_approved", "pattern/pattern_contactrequest_approved_listitem.html");
            case REJECTED: return renderList("contactrequest_rejected", "pattern/pattern_contactrequest_rejected_listitem.html");
            case PENDING:
            default: return renderList("contactrequest_pending", "pattern/pattern_contactrequest_pending_listitem.html");
        }
    }

    @Override
    public String getBackUrl(RequestContext ctx, Connection conn) {
        // The approved and rejected lists go back to the pending list; the pending list uses the
        // base class URL.
        switch (getFilter()) {
            case APPROVED:
            case REJECTED:
                return "/rest/v1/ContactRequest?filter=pending";
            default:
                return super.getBackUrl(ctx, conn);
        }
    }

    /**
     * Builds one row per request, ordered by sortKeys on "contactrequestid", each from a fresh
     * copy of the row template so that removing a section affects only that row.
     */
    private final StringBuilder renderList(String openName, String patternName) {
        final StringBuilder sb = openListView(openName);

        final StringBuilder pattern = loadPattern(patternName);

        for (final String contactRequestId : sortKeys(responseData, "contactrequestid")) {
            final Map<String, Object> entryData = (Map<String, Object>) responseData.get(contactRequestId);
            entryData.put("id", contactRequestId);

            final Map<String, String> templateValues = buildTemplateValues(entryData);

            final StringBuilder sb2 = new StringBuilder(pattern);

            // The %validident% section is removed before tokens are replaced, so only rows for
            // entries with that flag keep it.
            if (!MapUtil.hasFlag(entryData, "validident")) {
                StringUtils.removeSection(sb2, "%validident%");
            }

            StringUtils.replaceTokens(sb2, templateValues);

            sb.append(sb2);
        }

        sb.append(loadPattern("pattern/pattern_listview_end.html"));

        return sb;
    }

    /**
     * The placeholders of a request's row: its entries, and the requester and recipient by name and
     * SecSign ID ("%requestername%", "%recipientname%").
     */
    private final Map<String, String> buildTemplateValues(final Map<String, Object> entryData) {
        final Map<String, String> templateValues = toPlaceholderMap(entryData);
        // Both names are HTML-escaped before they go into the row.
        templateValues.put("%requestername%", StringUtils.escapeHtml(describeUser(MapUtil.getLong(entryData, "requesteruserid"), getOrgId())));
        templateValues.put("%recipientname%", StringUtils.escapeHtml(describeUser(MapUtil.getLong(entryData, "recipientuserid"), getOrgId())));
        return templateValues;
    }

    /** The user's name and SecSign ID; the user's id if it cannot be read. */
    static String describeUser(final Long userIdId, final Long orgId) {
        try {
            return ServiceLocator.getInstance().getIdProfileService2().describeUserIdWithName(userIdId, orgId);
        } catch (SQLException | ServiceException | WorkflowException e) {
            Logger.error(e, "Cannot describe user " + userIdId);
            return String.valueOf(userIdId);
        }
    }
}
