/*
 * Adds pattern-based queries to the step signer repository. Each method fills a blank
 * WflPfStepSigner mask with the wanted field values and passes it to findMatching. Signers can be
 * found by step and portfolio (with or without the active filter), by user ids joined to portfolio
 * states, or by contact directory group.
 */
package welroren.secsignerext;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPortfolio;

public interface WflPfStepSignerQueries extends EntityRepository<WflPfStepSigner> {

    /**
     * Null arguments raise a checked SecSignException here, while the other finders in this
     * interface throw NullPointerException instead.
     */
    default List<WflPfStepSigner> findByStepAndPortfolio(Long stepId, Long portfolioId) throws SecSignException {
        if (stepId == null) {
            throw new SecSignException("Cannot get workflow portfolio step signer for workflow step id. " +
                                       "Workflow portfolio step id is null.");
        }
        if (portfolioId == null) {
            throw new SecSignException("Cannot get workflow portfolio step signer for workflow step id. " +
                                       "Workflow portfolio id is null.");
        }
        // The active flag is left unset, so both active and inactive signers of the step match.
        WflPfStepSigner mask = new WflPfStepSigner();
        mask.setWorkflPfStepId(stepId);
        mask.setWorkflPortfolioId(portfolioId);

        return findMatching(mask);
    }

    default List<WflPfStepSigner> findActiveByStepAndPortfolio(@NotNull Long stepId, @NotNull Long portfolioId)
            throws SecSignException {

        Objects.requireNonNull(
            stepId,
            "Cannot get workflow portfolio step signer for workflow step id from repository. " +
            "Workflow portfolio step id is null.");

        Objects.requireNonNull(
            portfolioId,
            "Cannot get workflow portfolio step signer for workflow step id from repository. " +
            "Workflow portfolio id is null.");

        WflPfStepSigner mask = new WflPfStepSigner();
        mask.setWorkflPfStepId(stepId);
        mask.setWorkflPortfolioId(portfolioId);
        // Identical to findByStepAndPortfolio except for this flag, which limits results to active
        // signers.
        mask.setActive(Boolean.TRUE);

        return findMatching(mask);
    }

    @NotNull
    default List<WflPfStepSigner> findActiveByUserIdsAndPortfolioStates(@NotNull final Set<Long> userIdIds,
                                                                        final Set<Long> portfolioStates)
            throws SecSignException {

        Objects.requireNonNull(
            userIdIds,
            "getAllActiveWorkflowPortfolioStepSignerByPortfolioState: userIdIds must not be null");

        // portfolioStates carries no @NotNull, yet null is still rejected with
        // NullPointerException.
        Objects.requireNonNull(portfolioStates,
                               "getAllActiveWorkflowPortfolioStepSignerByPortfolioState: portfolioStates must not be null");

        // If either set is empty, no signer can match, so an immutable empty list is returned
        // without querying.
        if (userIdIds.isEmpty() || portfolioStates.isEmpty()) {
            return Collections.emptyList();
        }

        // The inner pattern selects portfolios whose state is in the given set; a blank
        // WorkflPortfolio serves as its select-list pattern.
        final WorkflPortfolio subquery = new WorkflPortfolio();
        subquery.setSelectListPattern(new WorkflPortfolio());

        final WflPfStepSigner mask = new WflPfStepSigner();
        mask.setActive(Boolean.TRUE);

        try {
            subquery.addCondition("portfolioState", Entity.IN, portfolioStates);
            mask.addCondition("userIdId", Entity.IN, userIdIds);
            // Joins signers to the portfolio pattern on the workflpfstepid column of both sides,
            // so a signer matches only if its user id is in userIdIds and a joined portfolio has
            // one of the states.
            mask.addJoin(subquery, new String[] { "workflpfstepid" }, new String[]{ "workflpfstepid" });
        } catch (ValidationException e) {
            // A pattern that cannot be built becomes a SecSignException that names the requested
            // user ids and keeps the cause.
            throw new SecSignException("Error while building pattern to get all workflow portfolio step signers by portfolio state " +
                                       "for userIdId " + userIdIds, e);
        }

        return findMatching(mask);
    }
    /**
     * Despite its name, this returns the portfolio ids of all step signers with the given contact
     * directory group id, one per signer, so the same portfolio id can appear more than once.
     */
    @NotNull
    default List<Long> findContactDirGroupIds(@NotNull Long contactDirGroupId) throws SecSignException {
        Objects.requireNonNull(
            contactDirGroupId,
            "getAllWithContactDirGroupId: contactDirGroupId must not be null");
        final WflPfStepSigner mask = new WflPfStepSigner();
        mask.setContactDirGroupId(contactDirGroupId);

        return findMatching(mask).stream()
               .map(WflPfStepSigner::getWorkflPortfolioId)
               .collect(Collectors.toList());
    }
}
