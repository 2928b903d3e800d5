package welroren.secsignerext;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.secpki.bo.ContactDirShare;

/**
 * Repository for the shares of contact directories: a share grants a user (userIdId) access to a
 * directory; createdBy is the user who shared it.
 */
public interface ContactDirShareRepository extends EntityRepository<ContactDirShare> {

    /**
     * @return the shares that apply to the user in the org: those granted to the user (userIdId)
     *         and those granted to the whole org (orgId, without user)
     */
    @NotNull
    default List<ContactDirShare> findSharedWithUser(@NotNull Long orgId, @NotNull Long userId) throws SecSignException {
        return findSharesForDirectory(orgId, userId, null);
    }

    /** @return the shares of the directory (of any, for null) that apply to the user in the org */
    @NotNull
    default List<ContactDirShare> findSharesForDirectory(@NotNull Long orgId, @NotNull Long userId, @Nullable Long directoryId) throws SecSignException {
        ContactDirShare userShare = new ContactDirShare();
        userShare.setUserIdId(userId);
        userShare.setContactDirectoryId(directoryId);
        List<ContactDirShare> shares = new ArrayList<>(findMatching(userShare));
        ContactDirShare orgShare = new ContactDirShare();
        orgShare.setOrgId(orgId);
        orgShare.setContactDirectoryId(directoryId);
        for (ContactDirShare share : findMatching(orgShare)) {
            if (share.getUserIdId() == null) {
                shares.add(share);
            }
        }
        return shares;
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
        return deleteByExample(pattern);
    }
}
