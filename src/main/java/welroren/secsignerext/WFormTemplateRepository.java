/*
 * Provides default lookups, update and delete for webform templates, and every method takes an
 * orgId so each query is scoped to one organization. Each method checks its arguments for null,
 * fills an empty WFormTemplate with the fields to match, and passes it to the inherited findOne,
 * findMatching, update or delete, so implementers only supply the EntityRepository basics.
 * Templates are tied to a webform through the WFormId and carry a status ID that separates draft
 * from published.
 */
package welroren.secsignerext;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.webforms.bo.WFormTemplate;

public interface WFormTemplateRepository extends EntityRepository<WFormTemplate> {

    /**
     * Matches on the external ID together with the organization, so a template with the same
     * external ID in another organization is never returned.
     */
    default WFormTemplate findByExternalIdAndOrgId(@NotNull String externalId,
                                                   @NotNull Long orgId) throws SecSignException {
        java.util.Objects.requireNonNull(externalId, "externalId must not be null");
        java.util.Objects.requireNonNull(orgId, "orgId must not be null");

        WFormTemplate matchAbleTemplate = new WFormTemplate();
        matchAbleTemplate.setExternalId(externalId);
        matchAbleTemplate.setOrgId(orgId);

        return findOne(matchAbleTemplate);
    }

    default Long findIdByExternalIdAndOrgId(@NotNull String externalId,
                                            @NotNull Long orgId) throws SecSignException {
        java.util.Objects.requireNonNull(externalId, "externalId must not be null");
        java.util.Objects.requireNonNull(orgId, "orgId must not be null");

        WFormTemplate matchAbleTemplate = new WFormTemplate();
        matchAbleTemplate.setExternalId(externalId);
        matchAbleTemplate.setOrgId(orgId);

        WFormTemplate template = findOne(matchAbleTemplate);
        // A null from findOne is passed on as a null ID, so callers get null when no template
        // matches.
        return template != null ? template.getId() : null;
    }

    default void update(@NotNull Long internalWFormTmplId,
                        @NotNull WFormTemplate wFormTmpl,
                        @NotNull Long orgId) throws SecSignException {
        java.util.Objects.requireNonNull(internalWFormTmplId, "internalTemplateId must not be null");
        java.util.Objects.requireNonNull(wFormTmpl, "template must not be null");
        java.util.Objects.requireNonNull(orgId, "orgId must not be null");

        WFormTemplate matchAbleTemplate = new WFormTemplate();
        // The ID and orgId form the match pattern while wFormTmpl carries the new values, so a
        // template of another organization is left untouched.
        matchAbleTemplate.setId(internalWFormTmplId);
        matchAbleTemplate.setOrgId(orgId);

        update(matchAbleTemplate, wFormTmpl);
    }

    default void deleteByIdAndOrgId(@NotNull Long internalWFormTmplId,
                                    @NotNull Long orgId) throws SecSignException {
        java.util.Objects.requireNonNull(internalWFormTmplId, "internalTemplateId must not be null");
        java.util.Objects.requireNonNull(orgId, "orgId must not be null");

        WFormTemplate matchAbleTemplate = new WFormTemplate();
        matchAbleTemplate.setId(internalWFormTmplId);
        matchAbleTemplate.setOrgId(orgId);

        // Deletes through the pattern, so only a template with this ID inside the given
        // organization is removed.
        delete(matchAbleTemplate);
    }

    /**
     * returns all Templates for a given wFormId, newest version first
     * @param internalWFormId the internal wFormId for which the Templates should be returned; must not be {@code null}
     * @param orgId the organization to which the Templates are assigned
     * @return all Templates for a given internalWformId
     * @throws SecSignException if an error occurs during the retrieval process
     */
    default List<WFormTemplate> findByWFormIdAndOrgId(@NotNull Long internalWFormId, @NotNull Long orgId) throws SecSignException {
        java.util.Objects.requireNonNull(internalWFormId, "wFormId must not be null");
        java.util.Objects.requireNonNull(orgId, "orgId must not be null");

        WFormTemplate matchAbleTemplate = new WFormTemplate();
        matchAbleTemplate.setWFormId(internalWFormId);
        matchAbleTemplate.setOrgId(orgId);
        // Sorts by version descending, so the first element of a non-empty result is the newest
        // template version.
        matchAbleTemplate.setOrderBy("version DESC");

        return findMatching(matchAbleTemplate);
    }

    default WFormTemplate findPublishedByWFormIdAndOrgId(@NotNull Long internalWFormId, @NotNull Long orgId) throws SecSignException {
        java.util.Objects.requireNonNull(internalWFormId, "wFormId must not be null");
        java.util.Objects.requireNonNull(orgId, "orgId must not be null");

        WFormTemplate matchAbleTemplate = new WFormTemplate();
        matchAbleTemplate.setWFormId(internalWFormId);
        // Matching on the published status ID narrows the lookup to the webform's published
        // template instead of all its versions.
        matchAbleTemplate.setWFormTmplStatusId(WebformTemplateStatus.PUBLISHED.getId());
        matchAbleTemplate.setOrgId(orgId);

        return findOne(matchAbleTemplate);
    }

    default WFormTemplate findDraftByWFormIdAndOrgId(@NotNull Long internalWFormId, @NotNull Long orgId) throws SecSignException {
        java.util.Objects.requireNonNull(internalWFormId, "wFormId must not be null");
        java.util.Objects.requireNonNull(orgId, "orgId must not be null");

        WFormTemplate matchAbleTemplate = new WFormTemplate();
        matchAbleTemplate.setWFormId(internalWFormId);
        // Same pattern as the published lookup, differing only in the draft status ID.
        matchAbleTemplate.setWFormTmplStatusId(WebformTemplateStatus.DRAFT.getId());
        matchAbleTemplate.setOrgId(orgId);

        return findOne(matchAbleTemplate);
    }
}
