/*
 * Query-by-example lookups and writes for webforms. Every method puts the organisation id into its
 * example, so an id or external id belonging to another organisation matches nothing. Arguments
 * are null-checked first and fail with NullPointerException.
 */
package welroren.secsignerext;

import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.webforms.bo.WForm;

public interface WFormRepository extends EntityRepository<WForm> {

    default WForm findByExternalId(@NotNull String externalId, @NotNull Long organisationId) throws SecSignException {
        Objects.requireNonNull(externalId, "externalId must not be null");
        Objects.requireNonNull(organisationId, "orgId must not be null");
        WForm example = new WForm();
        example.setExternalId(externalId);
        example.setOrgId(organisationId);
        // Matches on the external id and organisation together.
        return findOne(example);
    }

    default Long findIdByExternalId(@NotNull String externalId, @NotNull Long organisationId) throws SecSignException {

        Objects.requireNonNull(externalId, "externalId must not be null");
        Objects.requireNonNull(organisationId, "orgId must not be null");

        WForm example = new WForm();
        example.setExternalId(externalId);
        example.setOrgId(organisationId);

        WForm result = findOne(example);
        // Returns null when no form matches instead of throwing, so callers must check the result.
        return result != null ? result.getId() : null;
    }

    default List<WForm> findByOrgId(@NotNull Long organisationId) throws SecSignException {
        Objects.requireNonNull(organisationId, "orgId must not be null");

        WForm example = new WForm();
        example.setOrgId(organisationId);
        return findMatching(example);
    }

    default void updateForm(@NotNull Long internalId, @NotNull WForm form, @NotNull Long organisationId) throws SecSignException {

        Objects.requireNonNull(internalId, "internalId must not be null");
        Objects.requireNonNull(form, "form must not be null");
        Objects.requireNonNull(organisationId, "orgId must not be null");

        // The example selects the row by internal id and organisation, and form carries the new
        // values passed to update.
        WForm example = new WForm();
        example.setId(internalId);
        example.setOrgId(organisationId);

        update(example, form);
    }

    default void deleteForm(@NotNull Long internalId, @NotNull Long organisationId) throws SecSignException {
        Objects.requireNonNull(internalId, "internalId must not be null");
        Objects.requireNonNull(organisationId, "orgId must not be null");

        // Deleting with the organisation in the example keeps a form id from another organisation
        // untouched.
        WForm example = new WForm();
        example.setId(internalId);
        example.setOrgId(organisationId);
        delete(example);
    }
}
