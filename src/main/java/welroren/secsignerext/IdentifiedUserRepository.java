package welroren.secsignerext;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.secpki.bo.IdentifiedUser;

/**
 * Repository of the identified users (persons checked by an identity provider), per organisation
 * and either a user ID or an external user.
 */
public interface IdentifiedUserRepository extends EntityRepository<IdentifiedUser> {

    /** @return the identified users of the given user IDs */
    @NotNull
    default List<IdentifiedUser> findByUserIdIds(@NotNull Collection<Long> userIdIds) throws SecSignException {
        return findMatching(filter(null, "userIdId", Entity.IN, userIdIds));
    }

    /** @return the identified users of the organisation that belong to external users */
    @NotNull
    default List<IdentifiedUser> findExternalUsers(@NotNull Long orgId) throws SecSignException {
        return findMatching(filter(orgId, "externalUserId", Entity.IS_NOT_NULL, null));
    }

    @Nullable
    default IdentifiedUser findByUserIdId(@NotNull Long orgId, @NotNull Long userIdId) throws SecSignException {
        return first(filter(orgId, "userIdId", Entity.EQUAL, userIdId));
    }

    @Nullable
    default IdentifiedUser findByExternalUserId(@NotNull Long orgId, @NotNull Long externalUserId) throws SecSignException {
        return first(filter(orgId, "externalUserId", Entity.EQUAL, externalUserId));
    }

    /** @return the number of rows of the user IDs deleted in the organisation */
    default long deleteByUserIdIds(@NotNull Long orgId, @NotNull Collection<Long> userIdIds) throws SecSignException {
        return deleteByExample(filter(orgId, "userIdId", Entity.IN, userIdIds));
    }

    /**
     * Clears the personal data (name, e-mail address, birth date) of the user IDs' rows in the
     * organisation, keeping the rows.
     *
     * @return the number of rows cleared
     */
    default long deleteDataByUserIdIds(@NotNull Long orgId, @NotNull Collection<Long> userIdIds) throws SecSignException {
        IdentifiedUser values = new IdentifiedUser();
        values.setNullColumns("firstName", "lastName", "emailAddress", "birthDate");
        return update(filter(orgId, "userIdId", Entity.IN, userIdIds), values);
    }

    default long deleteByExternalUserIds(@NotNull Long orgId, @NotNull Collection<Long> externalUserIds) throws SecSignException {
        return deleteByExample(filter(orgId, "externalUserId", Entity.IN, externalUserIds));
    }

    /** Deletes the organisation's rows of external users. */
    default long deleteExternalByOrgId(@NotNull Long orgId) throws SecSignException {
        return deleteByExample(filter(orgId, "externalUserId", Entity.IS_NOT_NULL, null));
    }

    default long deleteByOrgId(@NotNull Long orgId) throws SecSignException {
        IdentifiedUser filter = new IdentifiedUser();
        filter.setOrgId(orgId);
        return deleteByExample(filter);
    }

    @Nullable
    private IdentifiedUser first(@NotNull IdentifiedUser filter) throws SecSignException {
        List<IdentifiedUser> found = findMatching(filter);
        return found.isEmpty() ? null : found.get(0);
    }

    /** @return a filter on the organisation (if given) and one condition */
    @NotNull
    private static IdentifiedUser filter(@Nullable Long orgId, @NotNull String column, int operator, @Nullable Object value)
            throws SecSignException {
        IdentifiedUser filter = new IdentifiedUser();
        filter.setOrgId(orgId);
        try {
            filter.addCondition(column, operator, value);
        } catch (ValidationException e) {
            throw new SecSignException("Invalid IdentifiedUser filter on " + column, e);
        }
        return filter;
    }
}
