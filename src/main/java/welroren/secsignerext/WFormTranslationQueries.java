package welroren.secsignerext;

import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.webforms.bo.WFormTranslation;

/**
 * Adds query helpers to the translation repository that find or delete translations by template id
 * and organization id together. Each helper builds a pattern entity with only those two ids set.
 */
public interface WFormTranslationQueries extends EntityRepository<WFormTranslation> {
    default List<WFormTranslation> findByTemplateAndOrg(@NotNull Long internalTemplateId, @NotNull Long internalOrganizationId) throws SecSignException {
        Objects.requireNonNull(internalTemplateId, "internalTemplateId must not be null");
        // Both ids are required; either one null fails with NullPointerException before any
        // repository call is made.
        Objects.requireNonNull(internalOrganizationId, "orgId must not be null");

        // Only the template id and organization id are set, so a translation must match both to be
        // returned.
        WFormTranslation entity = new WFormTranslation();
        entity.setWFormTemplateID(internalTemplateId);
        entity.setOrgId(internalOrganizationId);

        return findMatching(entity);
    }

    default void deleteByTemplateAndOrg(@NotNull Long internalTemplateId, @NotNull Long internalOrganizationId) throws SecSignException {
        Objects.requireNonNull(internalTemplateId, "internalTemplateId must not be null");
        Objects.requireNonNull(internalOrganizationId, "orgId must not be null");

        // Deletes with the same two-id pattern that the find method uses, so it removes what that
        // method would return.
        WFormTranslation pattern = new WFormTranslation();
        pattern.setWFormTemplateID(internalTemplateId);
        pattern.setOrgId(internalOrganizationId);

        delete(pattern);
    }
}
