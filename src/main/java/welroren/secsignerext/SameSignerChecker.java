package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * Validates the signers, if the same signer is assigned in multiple steps.
 */
@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class SameSignerChecker {

    // ------------------------------------------------------------------------
    // Fields
    // ------------------------------------------------------------------------

    /** The SQL connection. */
    @Injected
    private Connection connection;

    /** The user session context for the current request. */
    @Injected
    private ServerConfig session;

    /** The configuration loading service. */
    @Injected
    private WorkflowConfigService2 configService;

    /** The service for loading, updating, deleting steps signers. */
    @Injected
    private PortfolioStepService stepSignerService;

    /** The workflow loading service. */
    @Injected
    private WorkflowStepService portfolioLoader;

    // ------------------------------------------------------------------------
    // Public Logic
    // ------------------------------------------------------------------------

    /**
     * Check if a signer is assigned to multiple actions. An error will be thrown, if the same
     * user is assigned to multiple actions.
     *
     * @param portfolioId   the portfolio id
     * @param stepList      the list of portfolio steps to be checked
     * @param documentList  the list of documents
     * @param orgId         the organization id
     * @throws ServiceException for config loading errors
     * @throws SQLException for database access errors
     * @throws RestException if validation was not green
     */
    public void checkSameSignerAcrossSteps(final Long portfolioId, final List<WorkflPfStep> stepList,
            final List<WorkflDocument> documentList, final Long orgId) throws SQLException, RestException,
                    ServiceException, WorkflowException {

        // When the check is disabled for the org, nothing is loaded and every assignment passes.
        if (!configService.isForbidSameSignerEnabled(orgId)) {
            return;
        }

        // The portfolio is only needed when merging step items for a suspected duplicate.
        final WorkflPortfolio portfolio = portfolioLoader.findPortfolio(orgId, portfolioId, false, session);

        // Each map keeps the first step where a user id or external email was seen. Later
        // sightings are compared against that step and never overwrite it.
        final Map<Long, WorkflPfStep> signerIdMap = new HashMap<>();
        final Map<String, WorkflPfStep> externalSignerEmailMap = new HashMap<>();
        final ActionTypeDao alternativeQuery =  DaoFactory.getDao(ActionTypeDao.class);

        for (final WorkflPfStep step : stepList) {
            // intValue below throws NullPointerException if no action id is found.
            final Long alternateId = stepSignerService.getActionTypeId(step.getWorkflowActionId());

            // Unrestricted steps are skipped before their signers are recorded. A signer who
            // appears first in such a step is therefore not matched later.
            if (!configService.isSameSignerRestricted(orgId, alternateId.intValue())) {
                continue;
            }

            // Get the signers of this step.
            final List<WflPfStepSigner> signers = stepSignerService.listStepSignersByIds(step.getId(), portfolioId);

            for (final WflPfStepSigner signer : signers) {
                // A signer without a role id fails here with NullPointerException.
                final SignerType2 signerRole = new SignerType2(signer.getSignerRoleId().intValue());
                WorkflPfStep otherStep = null;
                if (signer.getUserIdId() != null) {
                    if (signerIdMap.get(signer.getUserIdId()) != null) {
                        otherStep = signerIdMap.get(signer.getUserIdId());
                        // Repeating the same user within the recorded step is accepted only when
                        // the signer allows the same step.
                        if (BooleanUtil.isTrue(signer.getAllowSameStep())) {
                            if (BooleanUtil.isEqual(otherStep.getId(), step.getId())) {
                                continue;
                            }
                        }
                    } else {
                        signerIdMap.put(signer.getUserIdId(), step);
                    }
                } else if (signerRole.isExternal()) {
                    // Signers without a user id are compared only if they are external, and then
                    // by email.
                    if (externalSignerEmailMap.get(signer.getEmailAddress()) != null) {
                        otherStep = externalSignerEmailMap.get(signer.getEmailAddress());
                        if (BooleanUtil.isTrue(signer.getAllowSameStep())) {
                            if (BooleanUtil.isEqual(otherStep.getId(), step.getId())) {
                                continue;
                            }
                        }
                    } else {
                        externalSignerEmailMap.put(signer.getEmailAddress(), step);
                    }
                }
                // If the signer found, checks if two actions compared as alternates
                if (otherStep != null) {
                    // A conflict is checked only when the value returned for the other step equals
                    // this step's action id.
                    final Long count = (alternativeQuery.getActionTypeId(otherStep.getWorkflowActionId(), connection));
                    if (alternateId.equals(count)) {
                        final Collection<?> dupItems;
                        dupItems = stepSignerService.mergeStepItems(portfolio,
                            documentList, step, otherStep);
                        // The error is raised only if the merge of both steps' items is not empty.
                        // It is sent as status 400.
                        if (CollectionUtil.isNotEmpty(dupItems)) {
                            throw new RestException("The "
                                    + (signerRole.isExternal() ? "external signer" : "user")
                                    + " '"
                                    + signer.getEmailAddress()
                                    + "' for action '"
                                    + ActionCodeUtil.getActionTypeName(alternateId.intValue())
                                    + "' was assigned as a signer for '"
                                    + ActionCodeUtil.getActionTypeName(count.intValue())
                                    + "' in another step. This is not allowed "
                                    + "according the workflow config.", 400);
                        }
                    }
                }
            }

        }
    }

    /**
     * Check if a signer is assigned to multiple actions in the steps of the portfolio. An error
     * will be thrown, if the same user is assigned to multiple actions.
     *
     * @param portfolioId   the portfolio id
     * @param stepId        the step that must belong to the portfolio
     * @param orgId         the organization id
     * @throws ServiceException for config loading errors
     * @throws SQLException for database access errors
     * @throws RestException if validation was not green
     */
    public void checkSameSignerInPortfolio(final Long portfolioId, final Long stepId, final Long orgId)
            throws SQLException, RestException, ServiceException, WorkflowException {

        if (!configService.isForbidSameSignerEnabled(orgId)) {
            return;
        }

        // Both lists are loaded before the step id is validated.
        final List<WorkflDocument> documents = DaoFactory.getDao(DocumentDao.class)
                .findByPortfolio(portfolioId, false, connection);
        final List<WorkflPfStep> stepList =
                DaoFactory.getDao(WorkflPfStepDao.class).findByPortfolioId(portfolioId, connection);

        // Get the step from the list, if exists the check may proceed.
        if (stepList.isEmpty()) {
            // A portfolio without steps is reported as status 500, not as a client error.
            throw new RestException(
                    "Cannot check portfolio step list for same signer. "
                            + "The portfolio with ID '" + portfolioId + "' does not have any workflow portfolio steps.",
                    500);
        } else if (!stepList.stream().anyMatch(step -> step.getId().equals(stepId))) {
            throw new RestException(
                    "Cannot check portfolio step list for same signer. "
                            + "The portfolio step with ID '" + stepId + "' does not "
                            + "belong to the portfolio with ID '" + portfolioId + "'.",
                    500);
        } else {
            // The whole portfolio is checked, not only the given step.
            checkSameSignerAcrossSteps(portfolioId, stepList, documents, orgId);
        }
    }
}
