package welroren.secsignerext;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.ContactDirEntry;
import welroren.secpki.bo.ContactDirGrpEnt;

public interface ContactDirEntryRepository extends EntityRepository<ContactDirEntry> {

    /**
     * Returns entries of any of the given directories. An empty list gives an empty result.
     */
    @NotNull
    List<ContactDirEntry> findAllByDirectoryIds(@NotNull List<Long> directoryIds) throws SecSignException;

    @NotNull
    default List<ContactDirEntry> findAllByGroupIds(@NotNull Set<Long> groupIds) throws SecSignException {
        Objects.requireNonNull(groupIds, "getAllInGroupIds: contactDirGroupIds must not be null");

        // An empty set returns before the IN condition is built.
        if (groupIds.isEmpty()) {
            return Collections.emptyList();
        }

        ContactDirGrpEnt contactDirGrpEnt = new ContactDirGrpEnt();
        contactDirGrpEnt.setSelectListPattern(new ContactDirGrpEnt());

        try {
            contactDirGrpEnt.addCondition("contactDirGroupId", Entity.IN, groupIds);
        } catch (ValidationException ex) {
            throw new SecSignException("Error while adding pattern condition for getting all " +
                    "ContactDirEntries of group " + groupIds, ex);
        }

        ContactDirEntry pattern = new ContactDirEntry();

        try {
            // Join failures raise a ConditionException rather than a ValidationException, so they
            // are caught separately.
            pattern.addJoin(contactDirGrpEnt, new String[]{"ContactDirEntryId"}, new String[]{"ContactDirEntryId"});
        } catch (ConditionException ex) {
            throw new SecSignException("Error while adding JOIN for getting all " +
                    "ContactDirEntries of group " + groupIds, ex);
        }

        return findMatching(pattern);
    }

    /**
     * Removes the entries in the user's directories of that organization.
     */
    void deleteAllByOrgAndUser(@NotNull Long orgId, @NotNull Long userId) throws SecSignException;

    /**
     * Deletes all contact dir entries in the given directory of the given organization.
     *
     * @param orgId organization of the contact directory
     * @param userId assigned user id
     * @param directoryId contact directory id
     * @return number of deleted contact dir entries
     * @throws SecSignException if the pattern cannot be built or the delete fails
     */
    long deleteAllByDirectoryId(@NotNull Long orgId, @NotNull Long userId, @NotNull Long directoryId) throws SecSignException;

    /**
     * Deletes the listed entries of the organization. An empty list does nothing.
     */
    void deleteByIds(@NotNull Long orgId, @NotNull Long userId, @NotNull List<Long> ids) throws SecSignException;

    /**
     * Writes the given user id and secsigner id into the contact dir entry.
     *
     * @param contactDirEntryId The id of the contact dir entry to update.
     * @param userId User id to store in the contact dir entry.
     * @param secSignId Id of the secsigner to add to the contact dir entry.
     * @throws SecSignException if not exactly one entry was updated
     */
    default void updateSecSignId(@NotNull Long contactDirEntryId, @NotNull Long userId, @NotNull String secSignId) throws SecSignException {
        Objects.requireNonNull(contactDirEntryId, "setUserIdId: contactDirEntryId must not be null");
        Objects.requireNonNull(userId, "setUserIdId: userIdId must not be null");
        Objects.requireNonNull(secSignId, "setUserIdIdAndSecSignId: secSignId must not be null");
        // The update is matched only by entry id.
        ContactDirEntry pattern = new ContactDirEntry();
        pattern.setId(contactDirEntryId);
        ContactDirEntry set = new ContactDirEntry();
        set.setUserIdId(userId);
        set.setSecSignId(secSignId);
        long updateCount = update(pattern, set);
        // 0 means no entry has that id. The exception is thrown after the update has been issued.
        if (updateCount != 1L) {
            throw new SecSignException("Updated " + updateCount +
                    " entries in table ContactRequest for entries with contactDirEntryId " + contactDirEntryId + ". Must be exactly one!");
        }
    }
}
