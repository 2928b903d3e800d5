/*
 * Adds directory queries on top of the generic repository by filling example entities. A lookup
 * sets only the org id, and a rename passes one entity as the filter and another that holds just
 * the new name.
 */
package welroren.secsignerext;

import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.ContactDirectory;

/**
 * Repository for contact directories (address books).
 */
public interface ContactDirectoryRepository extends EntityRepository<ContactDirectory> {

    @NotNull
    default List<ContactDirectory> findAllByOrgId(@NotNull Long orgId) throws SecSignException {
        // Fails at once with a named message instead of querying with a null org.
        Objects.requireNonNull(orgId, "ContactDirectoryRepository.findAllByOrgId: orgId must not be null");
        ContactDirectory pattern = new ContactDirectory();
        pattern.setOrgId(orgId);
        return findMatching(pattern);
    }

    /**
     * Renames the directory of the org that the user owns.
     * @throws SecSignException if no such directory was changed
     */
    default void updateName(@NotNull Long orgId, @NotNull Long userId, @NotNull Long contactDirectoryId, @NotNull String name) throws SecSignException {
        ContactDirectory filter = new ContactDirectory();
        filter.setId(contactDirectoryId);
        filter.setOrgId(orgId);
        filter.setUserIdId(userId);
        ContactDirectory values = new ContactDirectory();
        values.setName(name);
        // A result of zero means no row matched the id, org and owner together, so renaming
        // another user's directory throws instead of passing silently.
        if (update(filter, values) == 0) {
            throw new SecSignException("No contact directory " + contactDirectoryId + " of user " + userId + " in org " + orgId);
        }
    }
}
