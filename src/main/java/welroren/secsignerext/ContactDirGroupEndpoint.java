/*
 * Shows a contact directory group's members and lets the user add directory entries to the group
 * or remove them. doGet loads the group, its members keyed by user id, and every entry of the
 * group's directory. render then builds the group dialog from that state and offers, as options,
 * the directory entries not yet in the group, so it relies on doGet having run first on the same
 * instance. POST adds a list of entry ids to the group, and DELETE removes the ids named in the
 * path. getBackUrl leads from a group page to its directory's group list.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import welroren.secpki.bo.ContactDirGroup;

/**
 * Endpoint to access groups containing contact directory entries.
 *
 */
public class ContactDirGroupEndpoint extends LoginStepBase {
    /**
     * Matches a group's own path, ending in exactly one numeric group id, for example
     * /rest/v1/ContactDirGrpEnt/ContactDirGroup/12; GET, POST and getBackUrl use it.
     */
    private final static Pattern groupUrlPattern = Pattern.compile("/rest/v1/ContactDirGrpEnt/ContactDirGroup/\\d+");
    /**
     * Matches one or more comma-separated entry ids before the group id, for example
     * /rest/v1/ContactDirGrpEnt/4,7/ContactDirGroup/12; a trailing comma such as 4,/ does not
     * match. Only DELETE uses it.
     */
    private final static Pattern groupEntriesUrlPattern = Pattern.compile("/rest/v1/ContactDirGrpEnt/\\d+(?:,\\d+)*+/ContactDirGroup/\\d+");

    /** The entries of the group's directory, offered on the group's page to be added. */
    private List<ContactResult> directoryEntries = List.of();

    @Override
    protected Set<Integer> getAllowedSessionTypes() {
        return DASHBOARD_SESSION_TYPES;
    }

    /**
     * Loads the group first, then its members keyed by each member's user id as a string, plus the
     * group name under "groupname". It keeps the directory's whole entry list in directoryEntries
     * for render. A missing group id or an unknown group both fail through missingParam before any
     * list is loaded.
     */
    @Override
    protected void doGet(RequestContext ctx, Connection conn) throws WorkflowException, SQLException, ServiceException {
        final String path = getPath();
        if (groupUrlPattern.matcher(path).matches()) {
            final Long contactDirGroupId = getLongParameter("ContactDirGroup");
            if (contactDirGroupId == null) throw missingParam("contactDirGroup");
            final ContactDirGroup group = ServiceLocator.getInstance().getContactDirectoryGroupService().getContactDirGroup(getOrgId(), getUserId().getId(), contactDirGroupId);
            if (group == null) throw missingParam("Could not find contact directory group with id " + contactDirGroupId);

            final List<ContactResult> contacts = ServiceLocator.getInstance().resolve(ContactDirectoryEntryService.class).getEntriesOfGroup(getOrgId(), getUserId().getId(), contactDirGroupId);
            final Map<String, Object> map = new HashMap<>();
            for (ContactResult contact : contacts) {
                final Map<String, Object> details = TransferObject.toMap(contact);
                map.put(String.valueOf(contact.getUserId()), details);
            }
            // responseData is replaced by the member map, so render finds exactly the members plus
            // the one "groupname" key.
            responseData = map;
            responseData.put("groupname", group.getName());
            // The directory id is taken from the loaded group, not from a request parameter, so
            // the options render offers come from that group's own directory.
            directoryEntries = ServiceLocator.getInstance().resolve(ContactDirectoryEntryService.class).getEntriesOfDirectory(getOrgId(), getUserId().getId(), group.getContactDirectoryId());
        } else {
            throw unknownEndpoint();
        }
    }

    /**
     * Adds the ids listed in contactDirEntryIds to the group. Each item is parsed with
     * Long.valueOf, so a non-numeric item fails with NumberFormatException, and the HashSet folds
     * duplicates, so [5, 5, 8] becomes {5, 8}.
     */
    @Override
    protected void doPost(RequestContext ctx, Connection conn) throws SQLException, ServiceException, WorkflowException {
        final String path = getPath();
        if (groupUrlPattern.matcher(path).matches()) {
            final Long contactDirGroupId = getLongParameter("ContactDirGroup");
            if (contactDirGroupId == null) throw badRequest();
            // getListParameter is called twice, once for the null check and once to read the
            // values.
            final List<Long> contactDirEntryIds = getListParameter("contactDirEntryIds") == null ? null
                    : getListParameter("contactDirEntryIds").stream().map(Long::valueOf).collect(Collectors.toList());
            if (contactDirEntryIds == null)
                throw missingParam("contactDirEntryIds");
            ServiceLocator.getInstance().getContactDirectoryGroupService().addEntriesToGroup(getOrgId(), getUserId().getId(), contactDirGroupId, new HashSet<>(contactDirEntryIds));
        } else {
            throw unknownEndpoint();
        }
    }

    /**
     * Removes the entry ids found in the path from the group; a missing group id or an empty id
     * list gives badRequest before the service is called.
     */
    @Override
    protected void doDelete(RequestContext ctx, Connection conn) throws WorkflowException {
        final String path = getPath();
        if (groupEntriesUrlPattern.matcher(path).matches()) {
            final Long contactDirGroupId = getLongParameter("ContactDirGroup");
            final List<Long> ids = getIdsFromPath(0);
            if (contactDirGroupId == null) throw badRequest();
            if (ids.isEmpty()) throw badRequest();
            ServiceLocator.getInstance().getContactDirectoryGroupService().deleteEntriesInGroup(getOrgId(), getUserId().getId(), contactDirGroupId, ids);
        } else {
            throw unknownEndpoint();
        }
    }

    @Override
    public StringBuilder render() {
        // Only a request with path segments gets the group dialog; otherwise nothing is rendered.
        if (hasPathSegments()) return renderGroupDialog();
        return null;
    }

    /**
     * Builds the group page from templates in this order: the dialog with its create section
     * removed, the licence-dependent section, the filled tokens, one row per member sorted by
     * "id", and the list end. It needs doGet to have filled responseData and directoryEntries.
     */
    private final StringBuilder renderGroupDialog() {
        final StringBuilder sb = openListView("contactdirentry");
        final StringBuilder pattern = loadPattern("pattern/pattern_contactdirentry_listitem.html");

        sb.append(loadPattern("pattern/pattern_contactdirentry_dialog_create_update_group.html"));
        StringUtils.removeSection(sb, "%create-group-contactdirentry%");
        // Without the signature portal licence, the section marked %signatureportal-licence% is
        // dropped from the dialog.
        if (!RequestContext.getCurrent().getLicence().hasSecsignidSignaturePortal()) {
            StringUtils.removeSection(sb, "%signatureportal-licence%");
        }

        final Map<String, String> templateValues = new HashMap<>();
        templateValues.put("%contactdirectoryid%", StringUtils.escapeHtml(getParameter("ContactDirectory")));
        templateValues.put("%groupname%", StringUtils.escapeHtml(MapUtil.getString(responseData, "groupname")));
        // The name is removed before the member loop because renderGroupEntry casts every
        // remaining value to a map, and the name is a string.
        responseData.remove("groupname");
        templateValues.put("%contactdirgroupid%", getParameter("ContactDirGroup"));
        templateValues.put("%contactdirentry-options%", buildEntryOptions());
        buildTranslationMap(templateValues, responseData);

        StringUtils.replaceTokens(sb, templateValues);

        for (final String entryId : sortKeys(responseData, "id")) {
            sb.append(renderGroupEntry(entryId, pattern));
        }

        StringUtils.removeSection(sb, "%list-view%");
        sb.append(loadPattern("pattern/pattern_listview_end.html"));

        return sb;
    }

    /** An option per entry of the directory that is not in the group yet: its id, named by name and e-mail. */
    private final String buildEntryOptions() {
        final StringBuilder options = new StringBuilder();
        for (ContactResult entry : directoryEntries) {
            // Members are keyed by user id in responseData, so an entry whose id is already a key
            // is left out. For example, with members 3 and 5 and directory entries 3, 4 and 5,
            // only 4 becomes an option.
            if (!responseData.containsKey(String.valueOf(entry.getUserId()))) {
                // Empty name parts are skipped before joining, so first name Ann, an empty last
                // name and an e-mail E give "Ann E".
                final String name = Stream.of(entry.getFirstName(), entry.getLastName(), entry.getEmailAddress()).filter(StringUtils::isNotEmpty).collect(Collectors.joining(" "));
                options.append("<option value=\"").append(entry.getUserId()).append("\">").append(StringUtils.escapeHtml(name)).append("</option>");
            }
        }
        return options.toString();
    }

    /**
     * Renders one member row: adds its key as "id", turns the entry into placeholders, and adds a
     * details link carrying the group id. ContactDirEntryResource then adds type labels and
     * contact request buttons, and the %validident% section is dropped unless the entry has that
     * flag.
     */
    private final StringBuilder renderGroupEntry(String entryId, StringBuilder template) {
        final Map<String, Object> entryData = (Map<String, Object>) responseData.get(entryId);
        entryData.put("id", entryId);

        final Map<String, String> templateValues = toPlaceholderMap(entryData);
        templateValues.put("%details_url%", "/rest/v1/ContactDirEntry/" + entryId + "?contactDirGroupId=" + getParameter("ContactDirGroup"));

        // Each row works on its own copy of the template, so removing sections from one row does
        // not change the next.
        final StringBuilder sb = new StringBuilder(template);

        ContactDirEntryResource.putTypeLabels(getOrgId(), entryData, templateValues, getLocale());
        ContactDirEntryResource.applyContactRequestButtons(getOrgId(), getUserId().getId(), getLocale(), entryData, sb, templateValues);

        if (!MapUtil.hasFlag(entryData, "validident")) {
            StringUtils.removeSection(sb, "%validident%");
        }

        return StringUtils.replaceTokens(sb, templateValues);
    }

    /**
     * On a group page, goes back to the group list of the group's directory. If the group is not
     * found, or loading fails with a WorkflowException (which is logged), it falls back to the
     * base class URL.
     */
    @Override
    public String getBackUrl(RequestContext ctx, Connection conn) {
        final String path = getPath();
        if (groupUrlPattern.matcher(path).matches()) {
            try {
                final ContactDirGroup group = ServiceLocator.getInstance().getContactDirectoryGroupService().getContactDirGroup(getOrgId(), getUserId().getId(), getLongParameter("ContactDirGroup"));
                return group == null
                        ? super.getBackUrl(ctx, conn)
                        : "/rest/v1/ContactDirGroup/ContactDirectory/" + group.getContactDirectoryId();
            } catch (WorkflowException ex) {
                Logger.error("Failed to get backurl for ContactDirGprEnt endpoint: " + ex.getMessage());
                return super.getBackUrl(ctx, conn);
            }
        } else {
            return super.getBackUrl(ctx, conn);
        }
    }
}
