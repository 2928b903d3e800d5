/*
 * Keeps named groups inside contact directories, along with the membership rows (ContactDirGrpEnt)
 * that tie a group id to directory entry ids. Methods that work on one group get it through
 * getContactDirGroup, which fetches the group and checks view rights. Write paths then ask
 * permissionChecker for create or edit rights on the directory concerned before any repository
 * write. Membership lookups by SecSignID join membership rows to entry rows on contactDirEntryId.
 * Group deletion runs verifyGroupsDeletable first, then removes membership rows before the groups
 * themselves, and repository or query-building exceptions are rethrown as WorkflowException with
 * the cause attached.
 */
package welroren.secsignerext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.ContactDirEntry;
import welroren.secpki.bo.ContactDirGroup;
import welroren.secpki.bo.ContactDirGrpEnt;

/**
 * Manages adding and searching contacts to groups inside the contact directory
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class ContactDirectoryGroupService {

    /**
     * Sort names are concatenated into the ORDER BY text, so only an identifier with optional
     * dotted parts is accepted: "name" and "grp.name" pass, while "name desc" or "name;x" fail on
     * the space or semicolon.
     */
    private static final Pattern SORT_COLUMN_PATTERN = Pattern.compile("[A-Za-z_][A-Za-z0-9_.]*");

    /**
     * Reads and writes ContactDirGroup rows; it also lists a directory's groups for the name
     * checks and for bulk deletion.
     */
    @Injected
    private ContactDirGroupRepository groupDao;

    /**
     * Used only to list the entries of one directory when validating the ids passed to
     * addEntriesToGroup.
     */
    @Injected
    private ContactDirEntryRepository entryDao;

    /**
     * Holds the membership rows; every membership query, insert and delete in this class goes
     * through it.
     */
    @Injected
    private ContactDirGrpEntRepository groupEntryDao;

    /**
     * Maps a user id and an org id to the user's SecSignID for isEntryMemberOfGroup.
     */
    @Injected
    private SecSignIdService2 secSignIdResolver;

    /**
     * Answers the view, create and edit checks; callers pass the org id, the user id and the id of
     * the directory concerned.
     */
    @Injected
    private ContactDirectoryShareService permissionChecker;

    /**
     * Looks up a group by id and returns null when none exists. A null or non-positive userId
     * skips the permission check, so a caller passing userId 0 gets the group unchecked. Otherwise
     * the user needs view rights on the group's directory, or a WorkflowException is thrown.
     * updateGroup, addEntriesToGroup and deleteEntriesInGroup use it as their lookup and view
     * gate.
     */
    @Nullable
    public ContactDirGroup getContactDirGroup(@NotNull final Long contextOrgId, @Nullable final Long userId,
            @NotNull final Long contactDirGroupId)
            throws WorkflowException {
        Objects.requireNonNull(contextOrgId, "ContactDirectoryGroupService.getContactDirGroup: orgId must not be null");
        Objects.requireNonNull(contactDirGroupId, "ContactDirectoryGroupService: getContactDirGroup contactDirGroupId cannot be null");

        final ContactDirGroup group;
        try {
            group = groupDao.getById(contactDirGroupId);
        } catch (SecSignException ex) {
            throw new WorkflowException("Error while reading ContactDirGroup with id " + contactDirGroupId, ex);
        }

        if (group == null) {
            return null;
        }

        if (userId == null || userId <= 0) {
            return group;
        }
        if (!permissionChecker.isViewAllowed(contextOrgId, userId, group.getContactDirectoryId())) {
            throw new WorkflowException(
                    "User " + userId + " is not allowed to get contact directory group. If you are a signer or template user please inform the workflow starter or template manager.");
        }
        return group;
    }

    /**
     * Returns all groups the SecSignId has been added to
     */
    @NotNull
    public Set<Long> getGroupIdsOfSecSignId(@NotNull final Long contextOrgId, @NotNull final String secSignId)
            throws WorkflowException {
        Objects.requireNonNull(contextOrgId, "ContactDirectoryGroupService: getAllGroupsOfSecSignId orgId cannot be null");
        Objects.requireNonNull(secSignId, "ContactDirectoryGroupService: getAllGroupsOfSecSignId secSignId cannot be null");

        // requireNonNull only rejects null, so an empty ID is rejected here and never becomes the
        // join filter.
        if (StringUtils.isEmpty(secSignId)) {
            throw new WorkflowException("ContactDirectoryGroupService: Cannot getAllGroupsOfSecSignId for empty SecSignId");
        }

        // Select contact_dir_grp_ent.contact_dir_grp_id FROM contact_dir_grp_ent
        // LEFT JOIN contact_dir_entry ON contact_dir_grp_ent.contact_dir_entry_id = contact_dir_entry.id
        // WHERE contact_dir_entry.sec_sign_id = ?
        final ContactDirGrpEnt groupEntryFilter;
        try {
            // The entry example carries only the SecSignID as its condition; its rows are joined
            // to, not returned.
            final ContactDirEntry entry = new ContactDirEntry();
            entry.setSecSignId(secSignId);

            // We only need the PK_column of the entry for the filter
            entry.setSelectListPattern(new ContactDirEntry());
            groupEntryFilter = new ContactDirGrpEnt();
            // Joins membership rows to entries on contactDirEntryId on both sides. The membership
            // filter has no condition of its own, so only the joined SecSignID restricts the
            // result.
            groupEntryFilter.addJoin(entry, new String[] { "contactDirEntryId", },
                    new String[] { "contactDirEntryId", });
        } catch (ConditionException ex) {
            throw new WorkflowException("ContactDirectoryGroupService: Error while building query for getAllGroupsOfSecSignId", ex);
        }

        final List<ContactDirGrpEnt> allGroupsOfSecSignId;
        try {
            allGroupsOfSecSignId = groupEntryDao.findMatching(groupEntryFilter);
        } catch (SecSignException ex) {
            throw new WorkflowException("ContactDirectoryGroupService: Error while querying getAllGroupsOfSecSignId for secSignId " + secSignId, ex);
        }

        // Collecting to a Set drops repeats: if two matching entries both belong to group 5, the
        // result is just {5}. No match gives an empty set.
        return allGroupsOfSecSignId.stream().map(ContactDirGrpEnt::getContactDirGroupId).collect(Collectors.toSet());
    }

    /**
     * Package-private search with no permission check of its own; the caller decides which
     * directories are visible by passing allowedDirectoryIds. An empty list returns an empty
     * result without querying, which also keeps an empty IN list out of the query. A null list
     * fails on isEmpty.
     */
    final List<ContactDirGroup> searchContactDirGroups(@NotNull final String searchPattern, @Nullable final String sortBy,
            final boolean sortAsc,
            final List<Long> allowedDirectoryIds) throws WorkflowException {
        Objects.requireNonNull(searchPattern, "Cannot search for contact dir group: searchPattern is null");
        if (allowedDirectoryIds.isEmpty()) {
            return Collections.emptyList();
        }
        final ContactDirGroup groupPattern = new ContactDirGroup();

        try {
            final ContactDirGroup directoryPrefilter = new ContactDirGroup();
            // The directory restriction is built as a separate pattern and ANDed onto the name
            // pattern below, giving name LIKE ... AND contactDirectoryId IN (...).
            directoryPrefilter.addCondition("contactDirectoryId", Entity.IN, allowedDirectoryIds);

            // Lowering both the column and the search text makes the match case-insensitive and
            // substring-based. For example, "Sales" becomes "%sales%" and matches "Regional
            // SALES", and an empty search text becomes "%%" and matches every name.
            groupPattern.setOperator("name", Entity.LOWER);
            groupPattern.addCondition("name", Entity.LIKE, '%' + searchPattern.toLowerCase() + '%');
            groupPattern.addAndPattern(directoryPrefilter);
        } catch (ValidationException ex) {
            throw new WorkflowException("ContactDirectoryGroupService: Error while building query for searching contact dir groups, searchPattern: " + searchPattern, ex);
        }

        // Without a sort name no ORDER BY is set. The trimmed name must match SORT_COLUMN_PATTERN,
        // so " name " becomes "name" and yields "name ASC" or "name DESC" depending on sortAsc.
        if (!StringUtils.isEmpty(sortBy)) {
            final String sortColumn = sortBy.trim();
            if (!SORT_COLUMN_PATTERN.matcher(sortColumn).matches()) {
                throw new WorkflowException("ContactDirectoryGroupService: Cannot search contact dir groups: invalid sort column");
            }
            groupPattern.setOrderBy(sortColumn + ' ' + (sortAsc ? "ASC" : "DESC"));
        }

        final List<ContactDirGroup> existingContactDirGroup;
        try {
            existingContactDirGroup = groupDao.findMatching(groupPattern);
        } catch (SecSignException ex) {
            throw new WorkflowException("ContactDirectoryGroupService: Error while searching contact dir groups, searchPattern: " + searchPattern, ex);
        }

        return existingContactDirGroup;
    }

    /**
     * Creates a group in the directory whose id the DocumentSummary carries as documentId, named
     * by documentName, with the acting user as both creator and modifier. The steps run in this
     * order: input checks, conversion, create permission on the directory, case-insensitive name
     * uniqueness, then insert. Nothing is written until every check passes.
     */
    public void createGroup(@NotNull final Long contextOrgId, @NotNull final Long userId, @NotNull final DocumentSummary groupTO)
            throws WorkflowException, AccessDeniedException {
        Objects.requireNonNull(contextOrgId, "ContactDirectoryGroupService: Cannot createGroup: orgId is null");
        Objects.requireNonNull(userId, "ContactDirectoryGroupService: Cannot createGroup: userIdId is null");
        Objects.requireNonNull(groupTO, "ContactDirectoryGroupService: Cannot createGroup: groupTO is null");
        Objects.requireNonNull(groupTO.getDocumentId(), "ContactDirectoryGroupService: Cannot createGroup: groupTO.contactDirectoryId is null");

        if (StringUtils.isEmpty(groupTO.getDocumentName())) {
            throw new WorkflowException("ContactDirectoryGroupService: Cannot createGroup: groupName is empty");
        }

        final ContactDirGroup group = TransferObject.convertTOToBO(groupTO, new ContactDirGroup(), DocumentSummary.CONTACT_DIR_GROUP);
        group.setCreatedBy(userId);
        group.setModifiedBy(userId);

        if (!permissionChecker.isCreateAllowed(contextOrgId, userId, groupTO.getDocumentId())) {
            throw new AccessDeniedException(contextOrgId, userId, CrudOperation.CREATE, ContactDirectoryElementType.CONTACT_DIRECTORY_GROUP,
                    groupTO.getDocumentId());
        }

        // No id is excluded because the new group has none yet, so every existing group name in
        // the directory counts.
        if (groupNameExistsInDirectory(groupTO.getDocumentId(), groupTO.getDocumentName(), null)) {
            throw new WorkflowException("ContactDirectoryGroupService: Cannot create group: A group with the name " + group.getName() + " already exists in this directory");
        }

        try {
            groupDao.insert(group);
        } catch (SecSignException ex) {
            throw new WorkflowException("ContactDirectoryGroupService: Could not create group for contact directory id " + groupTO.getDocumentId(), ex);
        }
    }

    /**
     * Returns whether the given group name already exists in the given directory. Use excludedGroupId if you want to check another group than the one with the excludedGroupId.
     * Can be used if group name has been changed to check if the group with the excludedGroupId has not the same name as a group with another id.
     */
    private final boolean groupNameExistsInDirectory(@NotNull final Long contactDirectoryId, @NotNull final String groupName,
            @Nullable final Long excludedGroupId) throws WorkflowException {
        Objects.requireNonNull(contactDirectoryId, "ContactDirectoryGroupService.groupNameExistsInDirectory: contactDirectoryId must not be null");
        Objects.requireNonNull(groupName, "ContactDirectoryGroupService.groupNameExistsInDirectory: groupName must not be null");

        final Set<String> existingGroupNames;
        try {
            // Both sides are lowercased, so an existing "Team" blocks "team". Filtering out
            // excludedGroupId lets a group keep or recase its own name: renaming group 7 from
            // "Team" to "TEAM" passes because group 7 is left out of the set.
            existingGroupNames = groupDao.findAllByDirectoryId(contactDirectoryId).stream().filter(group -> !Objects.equals(group.getId(), excludedGroupId))
                    .map(ContactDirGroup::getName).map(String::toLowerCase)
                    .collect(Collectors.toSet());
        } catch (SecSignException ex) {
            throw new WorkflowException("ContactDirectoryGroupService: Could not get groups for contactDirectoryId " + contactDirectoryId, ex);
        }

        return existingGroupNames.contains(groupName.toLowerCase());
    }

    /**
     * Changes one group; the SignatureSummary carries the group id as signId and the new name as
     * signName. getContactDirGroup supplies the lookup and view check. Edit rights on the owning
     * directory and name uniqueness, ignoring the group itself, are then checked before the
     * update. A missing group raises ElementNotFoundException.
     */
    public void updateGroup(@NotNull final Long contextOrgId, @NotNull final Long userId, @NotNull final SignatureSummary groupTO)
            throws WorkflowException, ElementNotFoundException, AccessDeniedException {
        Objects.requireNonNull(contextOrgId, "ContactDirectoryGroupService: Cannot updateGroup: orgId is null");
        Objects.requireNonNull(userId, "ContactDirectoryGroupService: Cannot updateGroup: userIdId is null");
        Objects.requireNonNull(groupTO, "ContactDirectoryGroupService: Cannot updateGroup: groupTO is null");
        Objects.requireNonNull(groupTO.getSignId(), "ContactDirectoryGroupService: Cannot createGroup: groupTO.getContactDirGroupId is null");

        if (StringUtils.isEmpty(groupTO.getSignName())) {
            throw new WorkflowException("ContactDirectoryGroupService: Cannot updateGroup: groupName is empty");
        }

        final ContactDirGroup group = getContactDirGroup(contextOrgId, userId, groupTO.getSignId());
        if (group == null) {
            throw new ElementNotFoundException(contextOrgId, userId, CrudOperation.UPDATE, ContactDirectoryElementType.CONTACT_DIRECTORY_GROUP, groupTO.getSignId());
        }

        if (!permissionChecker.isEditAllowed(contextOrgId, userId, group.getContactDirectoryId())) {
            throw new AccessDeniedException(contextOrgId, userId, CrudOperation.UPDATE, ContactDirectoryElementType.CONTACT_DIRECTORY_GROUP, groupTO.getSignId());
        }

        if (groupNameExistsInDirectory(group.getContactDirectoryId(), groupTO.getSignName(), group.getId())) {
            throw new WorkflowException("ContactDirectoryGroupService: Cannot update group: A group with the name " + group.getName() + " already exists in this directory");
        }

        // changes holds only the values taken from the transfer object plus the modifier.
        // updatePattern carries just the id, so the update targets this single group row.
        final ContactDirGroup changes = TransferObject.convertTOToBO(groupTO, new ContactDirGroup(), SignatureSummary.CONTACT_DIR_GROUP);
        changes.setModifiedBy(userId);

        final ContactDirGroup updatePattern = new ContactDirGroup();
        updatePattern.setId(group.getId());
        try {
            this.groupDao.update(updatePattern, changes);
        } catch (SecSignException ex) {
            throw new WorkflowException("ContactDirectoryGroupService: Error while trying to update contact directory group " + group.getId(), ex);
        }
    }

    /**
     * Adds directory entries to a group and needs create rights, not edit rights, on the group's
     * directory. Every entry id must belong to that same directory. Ids already in the group are
     * skipped, so repeating a call adds nothing new.
     */
    public void addEntriesToGroup(@NotNull final Long contextOrgId, @NotNull final Long userId, @NotNull final Long contactDirGroupId,
            @NotNull final Set<Long> entryIds)
            throws WorkflowException {
        Objects.requireNonNull(contextOrgId, "ContactDirectoryGroupService: Cannot createGroup: orgId is null");
        Objects.requireNonNull(userId, "ContactDirectoryGroupService: Cannot createGroup: userIdId is null");
        Objects.requireNonNull(contactDirGroupId, "ContactDirectoryGroupService: Cannot createGroup: contactDirGroupId is null");
        Objects.requireNonNull(entryIds, "ContactDirectoryGroupService: Cannot createGroup: entryIds is null");

        final ContactDirGroup group = getContactDirGroup(contextOrgId, userId, contactDirGroupId);
        if (group == null) {
            throw new WorkflowException("ContactDirectoryGroupService: Cannot add entries to group " + contactDirGroupId + " - Group does not exist");
        }
        if (!permissionChecker.isCreateAllowed(contextOrgId, userId, group.getContactDirectoryId())) {
            throw new WorkflowException("ContactDirectoryGroupService: Cannot add entries to group " + contactDirGroupId + " - User is not allowed to add");
        }

        // Make sure all entryIds are under the same directory we got from the group
        final Set<Long> directoryEntryIds;
        try {
            directoryEntryIds = entryDao.findAllByDirectoryIds(Collections.singletonList(group.getContactDirectoryId())).stream()
                    .map(ContactDirEntry::getId).collect(Collectors.toSet());
        } catch (SecSignException ex) {
            throw new WorkflowException("ContactDirectoryGroupService: Error while trying to check entries of contact directory " + group.getId(), ex);
        }
        // Every requested id must be among the directory's entries. For example, entryIds {1,2,9}
        // against directory entries {1,2,3} intersect to {1,2}, whose size 2 is not 3, so the call
        // fails. An empty entryIds passes, since 0 equals 0.
        if (CollectionUtil.intersection(directoryEntryIds, entryIds).size() != entryIds.size()) {
            throw new WorkflowException("ContactDirectoryGroupService: Cannot add entries to group " + contactDirGroupId + " that are not part of the contact directory");
        }

        final ContactDirGrpEnt groupEntryPattern = new ContactDirGrpEnt();
        groupEntryPattern.setContactDirGroupId(contactDirGroupId);

        final List<Long> alreadyAddedIds;
        try {
            alreadyAddedIds = groupEntryDao.findMatching(groupEntryPattern).stream().map(ContactDirGrpEnt::getContactDirEntryId)
                    .collect(Collectors.toList());
        } catch (SecSignException ex) {
            throw new WorkflowException("ContactDirectoryGroupService: Error while trying to add entries " + entryIds + " to ContactDirGroup " + contactDirGroupId + ": Error while trying to get already existing entries", ex);
        }
        // Existing memberships are filtered out: if the group already holds entry 1 and entryIds
        // is {1,2}, only the row for entry 2 reaches insertAll.
        final List<ContactDirGrpEnt> groupEntries = createGroupEntries(contactDirGroupId, userId, entryIds).stream()
                .filter(groupEntry -> !alreadyAddedIds.contains(groupEntry.getContactDirEntryId())).collect(Collectors.toList());

        try {
            this.groupEntryDao.insertAll(groupEntries);
        } catch (SecSignException ex) {
            throw new WorkflowException("ContactDirectoryGroupService: Could not create group entry for group id " + contactDirGroupId, ex);
        }
    }

    /**
     * Builds unsaved membership rows, one per entry id, each stamped with the group and the
     * creator. An empty set gives an empty list.
     */
    private static List<ContactDirGrpEnt> createGroupEntries(@NotNull final Long contactDirGroupId,
            @NotNull final Long userId,
            @NotNull final Set<Long> entryIds) {
        Objects.requireNonNull(contactDirGroupId, "Cannot createGroupEntries: contactDirGroupId is null");
        Objects.requireNonNull(userId, "Cannot createGroupEntries: userIdId is null");
        Objects.requireNonNull(entryIds, "Cannot createGroupEntries: entryIds is null");

        if (entryIds.isEmpty()) {
            return Collections.emptyList();
        }
        return entryIds.stream().map(entryId -> {
            final ContactDirGrpEnt groupEntry = new ContactDirGrpEnt();
            groupEntry.setContactDirGroupId(contactDirGroupId);
            groupEntry.setContactDirEntryId(entryId);
            groupEntry.setCreatedBy(userId);
            return groupEntry;
        }).collect(Collectors.toList());
    }

    /**
     * Lists every group of a directory as a SelectableItem carrying the group's fields and the ids
     * of its member entries, and requires view rights on the directory. The membership lookup runs
     * once per group, so a directory with n groups costs n + 1 queries, and a directory with no
     * groups yields an empty list.
     */
    public List<SelectableItem> getAllGroupsWithEntries(@NotNull final Long contextOrgId, @NotNull final Long userId,
            @NotNull final Long contactDirectoryId)
            throws WorkflowException {
        Objects.requireNonNull(contextOrgId, "ContactDirectoryGroupService: Cannot getAllGroupsWithEntries: orgId is null");
        Objects.requireNonNull(userId, "ContactDirectoryGroupService: Cannot getAllGroupsWithEntries: userIdId is null");
        Objects.requireNonNull(contactDirectoryId, "ContactDirectoryGroupService: Cannot getAllGroupsWithEntries: contactDirectoryId is null");

        if (!permissionChecker.isViewAllowed(contextOrgId, userId, contactDirectoryId)) {
            throw new WorkflowException("ContactDirectoryGroupService: User " + userId + " is not allowed to view contact directory " + contactDirectoryId);
        }

        final ContactDirGroup groupPattern = new ContactDirGroup();
        groupPattern.setContactDirectoryId(contactDirectoryId);

        final List<ContactDirGroup> groups;
        try {
            groups = groupDao.findMatching(groupPattern);
        } catch (SecSignException ex) {
            throw new WorkflowException("ContactDirectoryGroupService: Could not get contact groups from directory " + contactDirectoryId, ex);
        }
        final List<SelectableItem> list = new ArrayList<>();
        for (ContactDirGroup group : groups) {
            final SelectableItem selectableItem = TransferObject.copyBOToTO(group, new SelectableItem(), SelectableItem.CONTACT_DIR_GROUP);

            final ContactDirGrpEnt groupEntryPattern = new ContactDirGrpEnt();
            groupEntryPattern.setContactDirGroupId(group.getId());
            if (!groups.isEmpty()) {
                try {
                    selectableItem.setItemIds(groupEntryDao.findMatching(groupEntryPattern).stream()
                            .map(ContactDirGrpEnt::getContactDirEntryId).collect(Collectors.toList()));
                } catch (SecSignException ex) {
                    throw new WorkflowException("ContactDirectoryGroupService: Could not get contact entries for groups from directory " + contactDirectoryId, ex);
                }
            }
            list.add(selectableItem);
        }
        return list;
    }

    /**
     * Returns true if the SecSign ID of the given user is a member of the given group.
     */
    public boolean isEntryMemberOfGroup(@NotNull final Long contextOrgId, @NotNull final Long userId, @NotNull final Long contactDirGroupId)
            throws WorkflowException {
        // Find matches of the following query:
        // Select count(*) FROM contact_dir_grp_ent
        // LEFT JOIN contact_dir_entry ON contact_dir_grp_ent.contact_dir_entry_id = contact_dir_entry.id
        // WHERE contact_dir_grp_ent.contact_dir_grp_id = ? AND contact_dir_entry.sec_sign_id = ?

        try {
            // The user's SecSignID in this org becomes the join condition. Membership therefore
            // means that some entry with that SecSignID is in the group, whichever entry it is.
            final SecSignID secSignId = secSignIdResolver.findSecSignId(userId, contextOrgId);
            final ContactDirEntry entry = new ContactDirEntry();
            entry.setSecSignId(secSignId.getSecSignId());

            // We only need the PK_column of the entry for the filter
            entry.setSelectListPattern(new ContactDirEntry());

            // Unlike getGroupIdsOfSecSignId, the membership side here is restricted to one group,
            // so the count covers that group's matches only.
            final ContactDirGrpEnt groupEntryPattern = new ContactDirGrpEnt();
            groupEntryPattern.setContactDirGroupId(contactDirGroupId);
            groupEntryPattern.addJoin(entry, new String[] { "contactDirEntryId", },
                    new String[] { "contactDirEntryId", });

            // Only a count is fetched; any count above zero means member.
            return groupEntryDao.countMatches(groupEntryPattern) > 0;
        } catch (ConditionException | SecSignException ex) {
            throw new WorkflowException("Error while checking if userIdId " + userId + " is member of group " + contactDirGroupId, ex);
        }
    }

    /**
     * Removes the given entries from every group they belong to. An empty list returns before the
     * permission check and before an empty IN condition is built. Edit rights are checked on
     * contactDirectoryId. The delete condition is the entry-id list alone, so rows for those
     * entries go from all groups.
     */
    public void deleteEntriesInAllGroups(@NotNull final Long contextOrgId, @NotNull final Long userId,
            @NotNull final Long contactDirectoryId, @NotNull final List<Long> contactDirEntryIds) throws WorkflowException {
        Objects.requireNonNull(contextOrgId, "Cannot deleteEntryInAllGroups: orgId is null");
        Objects.requireNonNull(userId, "Cannot deleteEntryInAllGroups: userIdId is null");
        Objects.requireNonNull(contactDirEntryIds, "Cannot deleteEntryInAllGroups: contactDirEntryId is null");

        if (contactDirEntryIds.isEmpty()) {
            return;
        }

        if (!permissionChecker.isEditAllowed(contextOrgId, userId, contactDirectoryId)) {
            throw new WorkflowException("ContactDirectoryGroupService: User " + userId + " is not allowed to delete entries in group " + contactDirectoryId);
        }

        final ContactDirGrpEnt groupEntryPattern;
        try {
            groupEntryPattern = new ContactDirGrpEnt();
            groupEntryPattern.addCondition("contactDirEntryId", Entity.IN, contactDirEntryIds);
            groupEntryDao.deleteByExample(groupEntryPattern);
        } catch (SecSignException | ValidationException ex) {
            throw new WorkflowException("Error while trying to delete contact dir entries in all groups: " + ex.getMessage(), ex);
        }
    }

    /**
     * Removes the given entries from one group, and an empty list returns at once. The group must
     * exist and be visible via getContactDirGroup, and the user needs edit rights on its
     * directory. The delete then matches only this group's rows whose entry id is in the list,
     * leaving the entries' other memberships in place.
     */
    public void deleteEntriesInGroup(@NotNull final Long contactOrgId, final @NotNull Long userId,
            @NotNull final Long contactDirGroupId, @NotNull final List<Long> contactDirEntryIds)
            throws WorkflowException {
        Objects.requireNonNull(contactOrgId, "ContactDirectoryGroupService: Cannot deleteEntriesInGroup: orgId is null");
        Objects.requireNonNull(userId, "ContactDirectoryGroupService: Cannot deleteEntriesInGroup: userIdId is null");
        Objects.requireNonNull(contactDirGroupId, "ContactDirectoryGroupService: Cannot deleteEntriesInGroup: contactDirGroupId is null");
        Objects.requireNonNull(contactDirEntryIds, "ContactDirectoryGroupService: Cannot deleteEntriesInGroup: contactDirEntryIds is null");

        if (contactDirEntryIds.isEmpty()) {
            return;
        }

        final ContactDirGroup group = getContactDirGroup(contactOrgId, userId, contactDirGroupId);
        if (group == null) {
            throw new WorkflowException("ContactDirectoryGroupService: Cannot deleteEntriesInGroup: Did not find contactDirGroup with id " + contactDirGroupId);
        }
        if (!this.permissionChecker.isEditAllowed(contactOrgId, userId, group.getContactDirectoryId())) {
            throw new WorkflowException("ContactDirectoryGroupService: User " + userId + " is not allowed to delete entries in group " + contactDirGroupId);
        }

        final ContactDirGrpEnt groupEntryPattern = new ContactDirGrpEnt();
        groupEntryPattern.setContactDirGroupId(contactDirGroupId);

        try {
            groupEntryPattern.addCondition("contactDirEntryId", Entity.IN, contactDirEntryIds);
            groupEntryDao.deleteByExample(groupEntryPattern);
        } catch (ValidationException | SecSignException ex) {
            throw new WorkflowException("ContactDirectoryGroupService: Could not get delete contact directory group entries in group " + contactDirGroupId, ex);
        }
    }

    /**
     * Deletes every group of a directory along with its memberships. It lists the group ids and
     * hands them to deleteGroups, which performs the existence and edit checks; a directory
     * without groups passes an empty set.
     */
    public void deleteAllGroupsOfContactDirectory(@NotNull final Long contextOrgId, @NotNull final Long userId,
            @NotNull final Long contactDirectoryId)
            throws WorkflowException, AccessDeniedException {
        Objects.requireNonNull(contextOrgId, "ContactDirectoryGroupService: Cannot deleteAllGroupsOfContractDirectory: orgId is null");
        Objects.requireNonNull(userId, "ContactDirectoryGroupService: Cannot deleteAllGroupsOfContractDirectory: userIdId is null");
        Objects.requireNonNull(contactDirectoryId, "ContactDirectoryGroupService: Cannot deleteAllGroupsOfContractDirectory: contactDirectoryId is null");

        final Set<Long> allGroupIds;
        try {
            allGroupIds = groupDao.findAllByDirectoryId(contactDirectoryId).stream().map(ContactDirGroup::getId).collect(Collectors.toSet());
        } catch (SecSignException ex) {
            throw new WorkflowException("ContactDirectoryGroupService: Could not get contactDirGroups for contactDirectoryId " + contactDirectoryId, ex);
        }

        // The ids were just read, so a missing one means a group was removed between the listing
        // and the existence check. That case is reported as a WorkflowException instead of an
        // ElementNotFoundException.
        try {
            deleteGroups(contextOrgId, userId, allGroupIds);
        } catch (ElementNotFoundException ex) {
            throw new WorkflowException("ContactDirectoryGroupService: Could not delete groups of contact directory " + contactDirectoryId
                    + ". Group vanished from database while deleting", ex);
        }

    }

    /**
     * verifyGroupsDeletable first confirms that every id exists and is editable, so a single
     * failing id stops the call before anything is deleted. Membership rows are then removed
     * first, followed by the groups.
     */
    public void deleteGroups(@NotNull final Long contextOrgId, @NotNull final Long userId,
            @NotNull final Collection<Long> contactDirGroupIds)
            throws WorkflowException, AccessDeniedException, ElementNotFoundException {
        Objects.requireNonNull(contextOrgId, "ContactDirectoryGroupService: Cannot deleteGroups: orgId is null");
        Objects.requireNonNull(userId, "ContactDirectoryGroupService: Cannot deleteGroups: userIdId is null");
        Objects.requireNonNull(contactDirGroupIds, "ContactDirectoryGroupService: Cannot deleteGroups: contactDirGroupIds is null");

        verifyGroupsDeletable(contextOrgId, userId, contactDirGroupIds);

        try {
            groupEntryDao.deleteByGroupIds(contactDirGroupIds);
            groupDao.deleteByIds(contactDirGroupIds);
        } catch (SecSignException ex) {
            throw new WorkflowException("ContactDirectoryGroupService: Error while trying to delete contact directory groups", ex);
        }
    }

    /**
     * Checks without deleting, and an empty collection passes at once. Existence is checked for
     * all ids before any permission check, so a missing id raises ElementNotFoundException for the
     * first missing id in iteration order even when rights are also lacking. After that, the first
     * group whose directory is not editable raises AccessDeniedException.
     */
    public void verifyGroupsDeletable(@NotNull final Long contextOrgId, @NotNull final Long userId,
            @NotNull final Collection<Long> contactDirGroupIds)
            throws WorkflowException, ElementNotFoundException, AccessDeniedException {
        if (contactDirGroupIds.isEmpty()) {
            return;
        }
        final List<ContactDirGroup> groups;
        try {
            groups = groupDao.findByIds(contactDirGroupIds);
        } catch (SecSignException ex) {
            throw new WorkflowException("ContactDirectoryGroupService: Error while trying to get contactDirGroups", ex);
        }

        // Holds the ids actually found. For example, requesting {4,5} with only group 4 stored
        // gives {4}, so id 5 fails below.
        final Set<Long> existingGroupIds = groups.stream().map(ContactDirGroup::getId).collect(Collectors.toSet());

        for (Long groupId : contactDirGroupIds) {
            if (!existingGroupIds.contains(groupId)) {
                throw new ElementNotFoundException(contextOrgId, userId, CrudOperation.DELETE, ContactDirectoryElementType.CONTACT_DIRECTORY_GROUP, groupId);
            }
        }

        for (ContactDirGroup group : groups) {
            if (!permissionChecker.isEditAllowed(contextOrgId, userId, group.getContactDirectoryId())) {
                throw new AccessDeniedException(contextOrgId, userId, CrudOperation.DELETE, ContactDirectoryElementType.CONTACT_DIRECTORY_GROUP, group.getId());
            }
        }
    }
}
