package welroren.secsignerext;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.ContactDirShare;

/**
 * Repository for the shares of contact directories: a share grants a user (userIdId) access to a
 * directory; createdBy is the user who shared it.
 */
public interface ContactDirShareRepository extends EntityRepository<ContactDirShare> {

    /** @return the shares granted to the user in the org */
    @NotNull
    default List<ContactDirShare> findSharedWithUser(@NotNull Long orgId, @NotNull Long userId) throws SecSignException {
        ContactDirShare pattern = new ContactDirShare();
        pattern.setOrgId(orgId);
        pattern.setUserIdId(userId);
        return findMatching(pattern);
    }

    /** @return the shares granted to the user on the directory in the org */
    @NotNull
    default List<ContactDirShare> findSharesForDirectory(@NotNull Long orgId, @NotNull Long userId, @NotNull Long directoryId) throws SecSignException {
        ContactDirShare pattern = new ContactDirShare();
        pattern.setOrgId(orgId);
        pattern.setUserIdId(userId);
        pattern.setContactDirectoryId(directoryId);
        return findMatching(pattern);
    }

    /** @return the shares the user made of the directory */
    @NotNull
    default List<ContactDirShare> findByUserAndDirectory(@NotNull Long userId, @NotNull Long directoryId) throws SecSignException {
        ContactDirShare pattern = new ContactDirShare();
        pattern.setCreatedBy(userId);
        pattern.setContactDirectoryId(directoryId);
        return findMatching(pattern);
    }

    /** Deletes the shares the user made of the directory. @return the number of deleted shares */
    default long deleteByUserAndDirectory(@NotNull Long userId, @NotNull Long directoryId) throws SecSignException {
        ContactDirShare pattern = new ContactDirShare();
        pattern.setCreatedBy(userId);
        pattern.setContactDirectoryId(directoryId);
        return countRows(pattern);
    }
}
