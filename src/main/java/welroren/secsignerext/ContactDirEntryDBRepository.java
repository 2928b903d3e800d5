/*
 * Database-backed repository for contact directory entries in the IDSERVER module, with request
 * scope. Finding entries uses a plain IN list of directory ids. The three delete methods instead
 * limit entries through a sub-select over the ContactDirectory table, built from a nested
 * ContactDirectory pattern. Every ValidationException raised while building a pattern is wrapped
 * in SecSignException, so callers handle one checked exception type.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.ContactDirEntry;
import welroren.secpki.bo.ContactDirectory;

@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class ContactDirEntryDBRepository extends BaseDao<ContactDirEntry> implements ContactDirEntryRepository {

    /**
     * Filled by injection and returned from getConnection; on an instance the injector did not
     * fill, it stays null.
     */
    @Injected
    private Connection connection;

    @Override
    protected AbstractDao<ContactDirEntry> getDao() {
        return DaoFactory.getDao(ContactDirEntryDao.class);
    }

    @Override
    protected ContactDirEntry newEntity() {
        return new ContactDirEntry();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }

    @Override
    @NotNull
    public List<ContactDirEntry> findAllByDirectoryIds(@NotNull List<Long> directoryIds) throws SecSignException {
        // An empty id list returns an immutable empty list without any query. The list is not
        // null-checked, so a null list fails here with NullPointerException.
        if (directoryIds.isEmpty()) {
            return Collections.emptyList();
        }

        ContactDirEntry pattern = new ContactDirEntry();

        try {
            pattern.addCondition("contactDirectoryId", Entity.IN, directoryIds);
        } catch (ValidationException ex) {
            throw new SecSignException("Error while building pattern for getAllInDirectoryIds", ex);
        }

        return findMatching(pattern);
    }

    @Override
    public void deleteAllByOrgAndUser(@NotNull Long orgId, @NotNull Long userId) throws SecSignException {
        Objects.requireNonNull(orgId, "ContactDirEntryDBRepository: Cannot deleteAllContactDirEntries: orgId is null");
        Objects.requireNonNull(userId, "ContactDirEntryDBRepository: Cannot deleteAllContactDirEntries: userIdId is null");

        // Selects the directories of this organization and user. This pattern becomes the
        // sub-select of the IN condition below, with its table name set explicitly.
        ContactDirectory contactDirectory = new ContactDirectory();
        contactDirectory.setOrgId(orgId);
        contactDirectory.setUserIdId(userId);
        contactDirectory.setTableName("ContactDirectory");

        ContactDirectory isUser = new ContactDirectory();
        isUser.setId(Long.valueOf(1L));
        // The nested pattern names the column the sub-select returns: the directory's id.
        contactDirectory.setSelectListPattern(isUser);

        ContactDirEntry pattern = new ContactDirEntry();

        try {
            pattern.addCondition("contactDirectoryId", Entity.IN, contactDirectory);
        } catch (ValidationException ex) {
            throw new SecSignException("Could not build pattern for deleteAllContactDirEntries", ex);
        }

        // Removes the entries of every matching directory of the user; unlike
        // deleteAllByDirectoryId, it returns no count.
        delete(pattern);
    }

    @Override
    public long deleteAllByDirectoryId(@NotNull Long orgId, @NotNull Long userId, @NotNull Long directoryId) throws SecSignException {
        Objects.requireNonNull(orgId, "ContactDirEntryDBRepository: Cannot deleteAllContactDirEntries: orgId is null");
        Objects.requireNonNull(userId, "ContactDirEntryDBRepository: Cannot deleteAllContactDirEntries: userIdId is null");
        Objects.requireNonNull(directoryId, "ContactDirEntryDBRepository: Cannot deleteAllContactDirEntries: contactDirectoryId is null");

        // The directory is matched by its id together with orgId, so the sub-select returns it
        // only when it belongs to that organization.
        ContactDirectory contactDirectory = new ContactDirectory();
        contactDirectory.setId(directoryId);
        contactDirectory.setOrgId(orgId);
        contactDirectory.setTableName("ContactDirectory");

        ContactDirectory isUser = new ContactDirectory();
        isUser.setId(Long.valueOf(1L));
        // Same select-list setup as in deleteAllByOrgAndUser, so the sub-select returns directory
        // ids for the IN condition.
        contactDirectory.setSelectListPattern(isUser);

        ContactDirEntry pattern = new ContactDirEntry();

        try {
            pattern.addCondition("contactDirectoryId", Entity.IN, contactDirectory);
        } catch (ValidationException ex) {
            throw new SecSignException("Could not build pattern for deleteAllContactDirEntries", ex);
        }

        // The count that deleteByExample returns becomes this method's result; it is zero when the
        // directory holds no entries.
        return deleteByExample(pattern);
    }

    @Override
    public void deleteByIds(@NotNull Long orgId, @NotNull Long userId, @NotNull List<Long> ids) throws SecSignException {
        Objects.requireNonNull(orgId, "ContactDirEntryDBRepository: Cannot delete contact dir entries: orgId is null");
        Objects.requireNonNull(userId, "ContactDirEntryDBRepository: Cannot delete contact dir entries: userIdId is null");
        Objects.requireNonNull(ids, "ContactDirEntryDBRepository: Cannot delete contact dir entries: contactDirEntryIds is null");

        // With no entry ids there is nothing to delete, so the method returns before building any
        // pattern or touching the database.
        if (ids.isEmpty()) {
            return;
        }

        // Unlike the other deletes, this directory pattern carries only orgId, so the sub-select
        // covers every directory of the organization.
        ContactDirectory contactDirectory = new ContactDirectory();
        contactDirectory.setOrgId(orgId);
        contactDirectory.setTableName("ContactDirectory");

        ContactDirectory isUser = new ContactDirectory();
        isUser.setId(Long.valueOf(1L));
        contactDirectory.setSelectListPattern(isUser);

        ContactDirEntry pattern = new ContactDirEntry();

        try {
            pattern.addCondition("contactDirectoryId", Entity.IN, contactDirectory);
            pattern.addCondition("contactDirEntryId", Entity.IN, ids);
        } catch (ValidationException ex) {
            throw new SecSignException("Could not build pattern for deleting ContactDirEntr", ex);
        }

        delete(pattern);
    }
}
