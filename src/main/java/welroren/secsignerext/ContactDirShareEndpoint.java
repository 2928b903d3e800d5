/*
 * Lists and updates the users a contact directory is shared with, and looks up users to share it
 * with. GET on a directory path fills responseData with the shares keyed by user id, and render
 * turns each into one row. GET on the lookup path adds matching users to responseData. POST
 * replaces the shares from a list of form fields, and DELETE is refused; any other path fails with
 * a 400 WorkflowException.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Publish/unpublish contact directories.
 *
 */
public class ContactDirShareEndpoint extends LoginStepBase {
    /**
     * For example /rest/v1/ContactDirShare/ContactDirectory/9.
     */
    private static final Pattern shareDirectoryPattern = Pattern.compile("/rest/v1/ContactDirShare/ContactDirectory/\\d+");
    private static final Pattern userLookupPattern = Pattern.compile("/rest/v1/ContactDirShare/userlookup");

    @Override
    protected Set<Integer> getAllowedSessionTypes() {
        return DASHBOARD_SESSION_TYPES;
    }

    @Override
    protected void doGet(RequestContext ctx, Connection conn) throws SQLException, ServiceException, WorkflowException {
        final String path = getPath();
        if (shareDirectoryPattern.matcher(path).matches()) {
            final Long directoryId = getLongParameter("ContactDirectory");

            final List<UserGroupLink> userLinks = ServiceLocator.getInstance().getContactDirectoryShareService().getSharesForContactDirectory(getOrgId(), getUserId().getId(), directoryId);

            final Map<String, Object> map = new HashMap<>();
            for (UserGroupLink link : userLinks) {
                final Map<String, Object> details = TransferObject.toMap(link);
                map.put(String.valueOf(link.getUserId()), details);
            }
            responseData = map;
        } else if (userLookupPattern.matcher(path).matches()) {
            final String username;
            final String sortBy;
            // Both inputs go through InputValidator; a ValidationException becomes a 406
            // WorkflowException before any lookup runs.
            try {
                username = InputValidator.validate(getParameter("name"));
                sortBy = InputValidator.validate(getParameter("sortByColumn"));
            } catch (ValidationException e) {
                throw new WorkflowException(e.getMessage(), 406, e);
            }
            // The lookup result is merged into the existing responseData rather than replacing it.
            responseData.putAll(ServiceLocator.getInstance().getAuthIdUserLookupService().lookupSecSignIdUsersWithoutOwnUser(getOrgId(), getUserId().getId(), username, sortBy));
        } else {
            throw new WorkflowException("Unknown endpoint", 400);
        }
    }

    @Override
    protected void doPost(RequestContext ctx, Connection conn) throws SQLException, ServiceException, WorkflowException, AccessDeniedException {
        final String path = getPath();
        if (shareDirectoryPattern.matcher(path).matches()) {
            final Long directoryId = getLongParameter("ContactDirectory");
            // Every field is checked by EmailAddressValidator first, so one invalid field aborts
            // with 406 before any share is changed.
            final List<Map<String, Object>> formFields = getBodyList();
            for (Map<String, Object> formField : formFields) {
                try {
                    EmailAddressValidator.validate(formField);
                } catch (ValidationException e) {
                    throw new WorkflowException(e.getMessage(), 406, e);
                }
            }
            // Fields with neither a required value nor a non-empty name3 are dropped, so only the
            // remaining ones reach updateContactDirectoryShares.
            List<FormFieldOptions> options = formFields.stream()
                    .map(map -> TransferObject.fillFromMap(map, new FormFieldOptions()))
                    .filter(option -> option.getRequired() != null || StringUtils.isNotEmpty(option.getName3()))
                    .collect(Collectors.toList());
            ServiceLocator.getInstance().getContactDirectoryShareService().updateContactDirectoryShares(getOrgId(), getUserId().getId(), directoryId, options);
        } else {
            throw new WorkflowException("Unknown endpoint", 400);
        }
    }

    @Override
    protected void doDelete(RequestContext ctx, Connection conn) throws SQLException, ServiceException, WorkflowException {
        throw methodNotAllowed();
    }

    /** The page of a directory's shares: a row per user it is shared with, or the whole organisation. */
    @Override
    public StringBuilder render() {
        // Only the directory path has a page; the lookup path renders nothing.
        if (!shareDirectoryPattern.matcher(getPath()).matches()) return null;
        final StringBuilder sb = StringUtils.replaceTokens(openListView("contactdirshare"), Map.of("%contactdirectoryid%", getParameter("ContactDirectory")));
        final StringBuilder pattern = loadPattern("pattern/pattern_contactdirshare_listitem.html");
        for (final String userId : sortKeys(responseData, null)) {
            final Long userIdId = MapUtil.getLong((Map<?, ?>) responseData.get(userId), "userid");
            // A share without a user id stands for the whole organisation. Other rows show
            // describeUser's text, which falls back to the bare id when the user cannot be read.
            final String name = userIdId == null ? "The whole organisation" : ContactRequestEndpoint.describeUser(userIdId, getOrgId());
            sb.append(StringUtils.replaceTokens(new StringBuilder(pattern), Map.of("%name%", StringUtils.escapeHtml(name))));
        }
        sb.append(loadPattern("pattern/pattern_listview_end.html"));
        return sb;
    }
}
