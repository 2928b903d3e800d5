/*
 * Repository contract for contact directory group entries, with a default method that deletes them
 * in bulk by group id.
 */
package welroren.secsignerext;

import java.util.Collection;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.ContactDirGrpEnt;

public interface ContactDirGrpEntRepository extends EntityRepository<ContactDirGrpEnt> {

    default void deleteByGroupIds(@NotNull Collection<Long> groupIds) throws SecSignException {
        Objects.requireNonNull(groupIds, "ContactDirGrpEntRepository.deleteByContactDirGroupIds: contactDirGroupIds must not be null");

        // An empty collection is a no-op, so no delete runs.
        if (groupIds.isEmpty()) {
            return;
        }

        // Larger batches are refused before any delete runs, so callers must split them: 1000 ids
        // pass, while 1001 throw SecSignException.
        if (groupIds.size() > 1000) {
            throw new SecSignException("Cannot delete contact dir group entries for more than 1000 contact dir group ids at the same time.");
        }

        ContactDirGrpEnt pattern = new ContactDirGrpEnt();

        try {
            pattern.addCondition("contactDirGroupId", Entity.IN, groupIds);
        } catch (ValidationException ex) {
            throw new SecSignException("Error while trying to delete ContactDirGroups", ex);
        }
        delete(pattern);
    }
}
