/*
 * Adds default lookups and deletes for contact directory groups on top of EntityRepository, so an
 * implementation gets them through its inherited findMatching and delete. Both id-based methods
 * follow one order: a null check, an early return on an empty collection, a 1000-id cap, then an
 * IN condition on contactDirGroupId. A ValidationException from building that condition is
 * rethrown as a SecSignException.
 */
package welroren.secsignerext;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.ContactDirGroup;

public interface ContactDirGroupRepository extends EntityRepository<ContactDirGroup> {

    @NotNull
    default List<ContactDirGroup> findByIds(@NotNull Collection<Long> ids) throws SecSignException {
        // A null collection fails here with a NullPointerException before the empty check is
        // reached.
        Objects.requireNonNull(ids, "ContactDirGroupRepository.getById: contactDirGroupIds must not be null");

        // An empty collection returns without a query.
        if (ids.isEmpty()) {
            return Collections.emptyList();
        }

        // At most 1000 ids per call; 1000 passes and 1001 throws before any query. Larger sets
        // must be split by the caller.
        if (ids.size() > 1000) {
            throw new SecSignException("Cannot get ContactDirGroups for more than 1000 ids at once.");
        }

        ContactDirGroup pattern = new ContactDirGroup();

        try {
            // The ids become one IN list. For example, ids {4, 9} match groups 4 and 9 only, and
            // an id with no group adds no row.
            pattern.addCondition("contactDirGroupId", Entity.IN, ids);
        } catch (ValidationException ex) {
            throw new SecSignException("Error while trying to get ContactDirGroups", ex);
        }

        return findMatching(pattern);
    }

    @NotNull
    default List<ContactDirGroup> findAllByDirectoryId(@NotNull Long directoryId) throws SecSignException {
        Objects.requireNonNull(directoryId, "ContactDirGroupRepository.getAllOfContactDirectory: contactDirectoryId must not be null");

        ContactDirGroup pattern = new ContactDirGroup();
        // Only the directory id is set, so every group of that directory matches, with no other
        // filter.
        pattern.setContactDirectoryId(directoryId);

        return findMatching(pattern);
    }

    /**
     * Deletes groups by id.
     */
    default void deleteByIds(@NotNull Collection<Long> ids) throws SecSignException {
        Objects.requireNonNull(ids, "ContactDirGroupRepository.deleteByIds: contactDirGroupIds must not be null");
        if (ids.isEmpty()) {
            return;
        }

        // The same 1000-id limit as findByIds applies, checked after the empty case.
        if (ids.size() > 1000) {
            throw new SecSignException("Cannot delete contact dir groups for more than 1000 ids at the same time.");
        }

        ContactDirGroup pattern = new ContactDirGroup();

        try {
            pattern.addCondition("contactDirGroupId", Entity.IN, ids);
        } catch (ValidationException ex) {
            throw new SecSignException("Error while trying to delete ContactDirGroups", ex);
        }
        // Nothing is returned, so callers cannot tell how many groups were removed.
        delete(pattern);
    }
}
