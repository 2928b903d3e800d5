/*
 * Lists, reads, renames, creates and deletes an organisation's contact directories for the current
 * user. GET with one id loads that directory; any other GET loads all directories keyed by state
 * id, plus a create_directory_allowed flag that render uses to build the list page. POST renames
 * on a single-id path and creates on a path without segments, and DELETE takes one or more
 * comma-separated ids. render and getBackUrl rely on the data doGet left in responseData.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Addressbook management.
 *
 */
public class ContactDirectoryEndpoint extends LoginStepBase {

    /**
     * Exactly one directory id, for example /rest/v1/ContactDirectory/5.
     */
    private static final Pattern directoryUrlPattern = Pattern.compile("/rest/v1/ContactDirectory/\\d+");
    /**
     * One id or a comma-separated list, for example /rest/v1/ContactDirectory/5,9,12; only DELETE
     * uses it.
     */
    private static final Pattern directoryIdsUrlPattern = Pattern.compile("/rest/v1/ContactDirectory/\\d+(?:,\\d+)*");

    @Override
    protected Set<Integer> getAllowedSessionTypes() {
        return DASHBOARD_SESSION_TYPES;
    }

    @Override
    protected void doGet(RequestContext ctx, Connection conn) throws WorkflowException, SQLException, ServiceException {
        final String path = getPath();

        // Only a single-id path loads one directory; every other path, including ones with further
        // segments, falls through to the full list.
        if (directoryUrlPattern.matcher(path).matches()) {
            final Long directoryId = getPathSegmentAsLong(0);

            final StateInfo dir = ServiceLocator.getInstance().getContactDirectoryShareService().getContactDirectory(getOrgId(), getUserId().getId(), directoryId);
            responseData = TransferObject.toMap(dir);

        } else {
            final List<StateInfo> states = ServiceLocator.getInstance().getContactDirectoryShareService().getAllContactDirectories(getOrgId(), getUserId().getId());

            final Map<String, Object> map = new HashMap<>();
            for (StateInfo state : states) {
                final Map<String, Object> details = TransferObject.toMap(state);
                map.put(String.valueOf(state.getStateId()), details);
            }
            responseData = map;
            final boolean createAllowed = ServiceLocator.getInstance().getContactDirectoryChecker().isContactDirectoryEnabled(getOrgId());
            // The flag is stored next to the directory maps, and renderDirectoryList removes it
            // again before reading the rest as entries.
            responseData.put("create_directory_allowed", createAllowed);
        }
    }

    @Override
    protected void doPost(RequestContext ctx, Connection conn) throws SQLException, ServiceException, WorkflowException, AccessDeniedException {
        final String path = getPath();

        // Renaming checks the parameters with EmailAddressValidator (406 on failure), and the name
        // must not be blank, else a 400 naming the field.
        if (directoryUrlPattern.matcher(path).matches()) {
            final Long directoryId = getLongParameter("ContactDirectory");

            final Map<String, Object> rawData = getParameters();
            try {
                EmailAddressValidator.validate(rawData);
            } catch (ValidationException e) {
                throw new WorkflowException(e.getMessage(), 406, e);
            }

            final String name = getParameter("name");
            if (StringUtils.isBlank(name))
                throw new WorkflowException("Contact directory name cannot be empty", 400, "name");
            ServiceLocator.getInstance().getContactDirectoryService().renameContactDirectory(getOrgId(), getUserId().getId(), directoryId, name);
        }


        // A POST without any ids creates a new contact directory
        if (getPathSegmentCount() == 0) {
            // Creation needs contact directories to be enabled for the organisation, which is
            // checked before the name. The name must then pass InputValidator (406 otherwise) and
            // be non-blank (400 otherwise).
            if (!ServiceLocator.getInstance().getContactDirectoryChecker().isContactDirectoryEnabled(getOrgId()))
                throw new WorkflowException("Creating contact directories is not allowed", 403);
            final String name;
            try {
                name = InputValidator.validate(getParameter("name"));
            } catch (ValidationException e) {
                throw new WorkflowException(e.getMessage(), 406, e);
            }

            if (StringUtils.isBlank(name))
                throw new WorkflowException("Cannot create addressbook: 'name' required", 400);

            ServiceLocator.getInstance().getContactDirectorySessionlessService().createContactDirectory(getOrgId(), getUserId().getId(), name);
        }
    }

    @Override
    protected void doDelete(RequestContext ctx, Connection conn) throws WorkflowException, ElementNotFoundException, AccessDeniedException {
        final String path = getPath();

        // Paths that do not match change nothing and raise no error.
        if (directoryIdsUrlPattern.matcher(path).matches()) {
            final List<Long> ids = getIdsFromPath(0);
            if (ids.isEmpty())
                throw new WorkflowException("Cannot delete directories without specified ids", 400);

            // With the signature portal licence, the signature portal's service does the deletion;
            // otherwise the plain directory service does it.
            if (ctx.getLicence().hasSecsignidSignaturePortal()) {
                ServiceLocator.getInstance().resolve(SignaturePortalContactDirectoryService.class).deleteContactDirectories(ids, getOrgId(), getUserId().getId());
            } else {
                ServiceLocator.getInstance().getContactDirectoryService().deleteContactDirectories(ids, getOrgId(), getUserId().getId());
            }
        }
    }

    @Override
    public StringBuilder render() {
        // Only the directory list has a page; a single-directory request renders nothing.
        if (hasPathSegments()) return null;
        return renderDirectoryList();
    }

    private final StringBuilder renderDirectoryList() {
        final StringBuilder sb = openListView("contactdirectory");

        final StringBuilder pattern = loadPattern("pattern/pattern_contactdirectory_listitem.html");

        final Map<String, String> templateValues = new HashMap<>();

        // The flag is read and removed before the loop so that every remaining value is a
        // directory map; without the flag, the create section is dropped.
        final boolean createAllowed = MapUtil.hasFlag(responseData, "create_directory_allowed");
        responseData.remove("create_directory_allowed");
        if (!createAllowed) {
            StringUtils.removeSection(sb, "%create-contactdirectory%");
        }
        buildTranslationMap(templateValues, responseData);
        StringUtils.replaceTokens(sb, templateValues);

        for (final String id : sortKeys(responseData, "id")) {
            final Map<String, Object> entryData = (Map<String, Object>) responseData.get(id);
            entryData.put("id", id);

            final Map<String, String> entryTemplateValues = toPlaceholderMap(entryData);
            // Each row links to that directory's entry list.
            entryTemplateValues.put("%entries_url%", "/rest/v1/ContactDirEntry/ContactDirectory/" + id);

            final StringBuilder entrySb = new StringBuilder(pattern);
            StringUtils.replaceTokens(entrySb, entryTemplateValues);

            // The details section stays only for the directory's owner. User 42 keeps it when
            // %ownerid% is "42" and loses it when it is "7"; with no %ownerid%, the user's id is
            // compared to 1.
            if (!getUserId().getId().equals(Long.valueOf(entryTemplateValues.getOrDefault("%ownerid%", "1")))) {
                StringUtils.removeSection(entrySb, "%contactdirectory-details%");
            }

            sb.append(entrySb);
        }

        sb.append(loadPattern("pattern/pattern_listview_end.html"));

        return sb;
    }

    @Override
    public String getBackUrl(RequestContext ctx, Connection conn) {
        final String path = getPath();
        if (directoryUrlPattern.matcher(path).matches()) {
            // Goes from one directory back to the list of all directories.
            return "/rest/v1/ContactDirectory";
        } else {
            return super.getBackUrl(ctx, conn);
        }
    }
}
