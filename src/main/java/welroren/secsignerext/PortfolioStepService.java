/*
 * Declares the lookups for workflow and portfolio steps, the signers attached to them, document
 * access entries and signature annotations, action type IDs, and attribute maps built from steps
 * and signers. Steps are reached either by ID or through a WorkflPortfolio plus a user ID, an
 * external signer name or an external email. Thirty of the thirty-eight methods declare
 * SQLException, so most callers must handle database failures next to WorkflowException and
 * ServiceException. The portfolio-and-user lookup comes in several variants (select, find, locate,
 * get), and their parameter lists and exceptions are what tell them apart.
 */
package welroren.secsignerext;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.workflow.bo.WflPfDocSigAnnot;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfDocAccess;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowStep;

public interface PortfolioStepService {

    /**
     * Takes a WorkflowStep ID, not a portfolio step ID. The WorkflowStep it returns is the same
     * type that listStepSignerTemplates takes.
     */
    WorkflowStep loadWorkflowStep(@NotNull Long workflowStepId) throws SQLException, WorkflowException;

    /**
     * Both IDs are required, unlike findPortfolioStep, which takes only the step ID.
     */
    WorkflPfStep loadPortfolioStep(@NotNull Long workflowPortfolioId, @NotNull Long workflowPortfolioStepId)
            throws SQLException, WorkflowException;

    /**
     * Declares only WorkflowException, so callers need no SQLException handler here, unlike
     * loadPortfolioStep.
     */
    WorkflPfStep findPortfolioStep(@NotNull Long workflowPortfolioStepId) throws WorkflowException;

    /**
     * The portfolio step with the ID, or null without an ID (a portfolio that has no current step).
     */
    @Nullable
    WorkflPfStep getStep(@Nullable Long workflowPortfolioStepId) throws WorkflowException;

    /**
     * cache decides whether a cached step may be returned.
     */
    WorkflPfStep getPortfolioStepFlagged(@NotNull Long workflowPortfolioStepId, boolean cache) throws WorkflowException;

    /**
     * The five booleans are set on every call, so each caller picks its own combination. Any new
     * flag changes every call site.
     */
    Map<String, Object> buildStepInfo(WorkflPfStep workflPfStep, WorkflPortfolio portfolio, boolean appendSigners, boolean checkFormNecessary,
                                      boolean appendActionDetails, boolean appendSignatureAnnotations, boolean appendMessages)
            throws WorkflowException, SQLException, ServiceException;

    /**
     * Returns the step chosen for a portfolio and a user ID. throwException is a per-call choice.
     */
    WorkflPfStep selectPortfolioStep(@NotNull WorkflPortfolio portfolio, @NotNull Long userIdId,
                                     boolean throwException)
            throws SQLException, WorkflowException, ServiceException;

    /**
     * Same shape as selectPortfolioStep, but the user is given by an external signer name string
     * instead of a Long ID.
     */
    WorkflPfStep selectPortfolioStepByName(@NotNull WorkflPortfolio portfolio, @NotNull String externalSignerNameId, boolean throwException)
            throws SQLException, WorkflowException, ServiceException;

    /**
     * Needs the portfolio, the step and the user ID, whereas findSignerForStep takes the step
     * alone.
     */
    WflPfStepSigner findStepSigner(WorkflPortfolio portfolio, WorkflPfStep step, Long userIdId)
            throws SQLException, ServiceException, WorkflowException;

    boolean isStepAllowed(WorkflPortfolio portfolio, Long userIdId, WorkflPfStep step)
            throws SQLException, ServiceException, WorkflowException;

    /**
     * Declares no SQLException, only WorkflowException.
     */
    boolean isTemplateAllowed(@NotNull String externalEmail, @NotNull Long portfolioId) throws WorkflowException;

    /**
     * Unlike isTemplateAllowed, this also needs the portfolio step ID. All three arguments are
     * marked non-null.
     */
    boolean hasContactAccess(@NotNull String externalEmail, @NotNull Long portfolioId, @NotNull Long workflPfStepId)
            throws WorkflowException;

    boolean hasPortfolioAccess(WorkflPortfolio portfolio, Long userIdId) throws ServiceException, SQLException, WorkflowException;

    Map<String, Object> getStepAttributes(WorkflPfStep workflPfStep, WorkflPortfolio portfolio)
            throws WorkflowException, SQLException, ServiceException;

    /**
     * Declares ServiceException and SQLException but not WorkflowException.
     */
    boolean isStepComplete(WorkflPfStep step) throws ServiceException, SQLException;

    /**
     * returnFirstIfNoSigner decides whether the first signer is returned when no signer matches.
     */
    WflPfStepSigner findOrCreateStepSigner(WorkflPortfolio portfolio, WorkflPfStep step, boolean returnFirstIfNoSigner)
            throws WorkflowException, ServiceException, SQLException;

    /**
     * Takes only the step, so no portfolio or user narrows which signer is returned.
     */
    WflPfStepSigner findSignerForStep(WorkflPfStep step) throws SQLException, ServiceException;

    List<Map<String, Object>> listStepDetails(WorkflPfStep workflPfStep, WorkflPortfolio portfolio)
            throws WorkflowException, SQLException, ServiceException;

    List<WflPfStepSigner> listStepSigners(WorkflPfStep workflPfStep, Long portfolioId) throws ServiceException, SQLException;

    /**
     * Groups the annotations in lists under Long keys.
     */
    Map<Long, List<WflPfDocSigAnnot>> mapDocSigAnnotations(WorkflPortfolio portfolio, WorkflPfStep workflPfStep) throws SQLException;

    WorkflPfDocAccess getDocAccess(Long workflDocumentId, WorkflPfStep workflPfStep) throws WorkflowException, SQLException;

    /** @return the ids of the documents the portfolio step has access entries for */
    @NotNull
    List<Long> getDocumentIds(@NotNull Long workflPfStepId) throws SQLException;

    @NotNull
    List<WflPfStepSigner> listStepSignersByIds(Long workflPfStepId, Long workflowPortfolioId) throws ServiceException, SQLException;

    /**
     * Takes only a portfolio ID and declares WorkflowException instead of SQLException.
     */
    @NotNull
    List<WflPfStepSigner> listSignersForStepId(@NotNull Long workflowPortfolioId) throws ServiceException, WorkflowException;

    /**
     * The wildcard result can be read as SignableDocument elements, but the compiler rejects
     * adding elements to it.
     */
    List<? extends SignableDocument> mergeStepItems(WorkflPortfolio portfolio, List<? extends SignableDocument> portfolioItems, WorkflPfStep workflPfStep,
                                                    WorkflPfStep otherStep)
            throws SQLException, ServiceException;

    List<java.lang.Long> listStepIds(@NotNull Long workflPfStepId) throws SQLException, WorkflowException;

    /**
     * Declared non-null even when the workflow action has no action types.
     */
    @NotNull
    List<java.lang.Long> getActionTypeIds(@NotNull Long workflowActionId) throws SQLException;

    /**
     * Declared to always return an action type ID, never null.
     */
    @NotNull
    Long getActionTypeId(@NotNull Long workflowActionId) throws SQLException;

    /**
     * Declares no checked exceptions, and it takes the WorkflStepSigner type, not the
     * WflPfStepSigner returned by the signer lookups above.
     */
    @NotNull
    Map<String, Object> getSignerAttributes(WorkflStepSigner stepSigner);

    WorkflPfStep nextPortfolioStep(WorkflPortfolio portfolio, WorkflPfStep existingPortfolioStep)
            throws WorkflowException, ServiceException, SQLException;

    List<Long> listNextStepIds(Long portfolioId) throws ServiceException, SQLException;

    /**
     * Needs both a portfolio step ID and a user ID, unlike findPortfolioStepById.
     */
    WorkflPfStep findPortfolioStepByIds(WorkflPortfolio portfolio, Long portfolioStepId, Long userIdId)
            throws SQLException, WorkflowException, ServiceException;

    /**
     * Takes the portfolio and a user ID but no step ID.
     */
    WorkflPfStep findPortfolioStepById(WorkflPortfolio portfolio, Long userIdId)
            throws SQLException, WorkflowException, ServiceException;

    WorkflPfStep locatePortfolioStep(WorkflPortfolio portfolio, Long userIdId, boolean throwException)
            throws SQLException, WorkflowException, ServiceException;

    /**
     * Takes a bare portfolio ID, not a WorkflPortfolio object.
     */
    List<WorkflPfStep> listPortfolioSteps(Long portfolioId) throws ServiceException, SQLException;

    /**
     * Declares only WorkflowException and promises a non-null list.
     */
    @NotNull
    List<WorkflStepSigner> listStepSignerTemplates(@NotNull WorkflowStep workflowStep) throws WorkflowException;

    /**
     * The portfolio comes second here, the reverse of selectPortfolioStep. Because the argument
     * types differ, swapping them fails to compile rather than misbehaving.
     */
    WorkflPfStep getPortfolioStepByTemplate(Long userIdId, WorkflPortfolio portfolio)
            throws SQLException, WorkflowException, ServiceException;

    /**
     * The argument order is reversed from selectPortfolioStepByName. Both arguments are non-null.
     */
    WorkflPfStep getPortfolioStepByName(@NotNull String externalSignerNameId, @NotNull WorkflPortfolio portfolio)
            throws SQLException, WorkflowException, ServiceException;
}
