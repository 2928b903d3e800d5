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

    WorkflowStep loadWorkflowStep(@NotNull Long a_workflowStepId) throws SQLException, WorkflowException;

    WorkflPfStep loadPortfolioStep(@NotNull Long a_portfolioId, @NotNull Long a_workflowStepId)
            throws SQLException, WorkflowException;

    /**
     * Looked up by a single step ID, without a portfolio.
     */
    WorkflPfStep findPortfolioStep(@NotNull Long a_pofSignerstepId) throws WorkflowException;

    /**
     * The portfolio step with the ID, or null without an ID (a portfolio that has no current step).
     */
    @Nullable
    WorkflPfStep getStep(@Nullable Long a_pfStepId) throws WorkflowException;

    /**
     * a_resolveStepSigner decides whether the step signer is resolved as well.
     */
    WorkflPfStep getPortfolioStepFlagged(@NotNull Long a_pfStepSignerId, boolean a_resolveStepSigner) throws WorkflowException;

    /**
     * The boolean flags change what the returned map holds. Callers that pass different flags
     * should not expect the same keys.
     */
    Map<String, Object> buildStepInfo(WorkflPfStep a_steporiginal, WorkflPortfolio a_pf, boolean a_forMgrForall, boolean a_isGlasp,
                                      boolean a_getBonAccess, boolean a_requestApprovalSigning, boolean a_fetchAllPortfolio)
            throws WorkflowException, SQLException, ServiceException;

    WorkflPfStep selectPortfolioStep(@NotNull WorkflPortfolio a_portfolio, @NotNull Long a_authenticatedSignerId,
                                     boolean a_forDocTransSign)
            throws SQLException, WorkflowException, ServiceException;

    WorkflPfStep selectPortfolioStepByName(@NotNull WorkflPortfolio a_portfolio, @NotNull String a_profileName, boolean a_forSigning)
            throws SQLException, WorkflowException, ServiceException;

    WflPfStepSigner findStepSigner(WorkflPortfolio a_portfolio, WorkflPfStep a_pofstep, Long a_signerId)
            throws SQLException, ServiceException, WorkflowException;

    boolean isStepAllowed(WorkflPortfolio a_portfolio, Long a_signerId, WorkflPfStep a_portfolioStep)
            throws SQLException, ServiceException, WorkflowException;

    boolean isTemplateAllowed(@NotNull String a_portfolioToken, @NotNull Long a_contactDirId) throws WorkflowException;

    boolean hasContactAccess(@NotNull String a_portfolioToken, @NotNull Long a_contactDirId, @NotNull Long a_signerId)
            throws WorkflowException;

    boolean hasPortfolioAccess(WorkflPortfolio a_portfolio, Long a_signerId) throws ServiceException, SQLException, WorkflowException;

    Map<String, Object> getStepAttributes(WorkflPfStep a_pfstepsigner, WorkflPortfolio a_pf)
            throws WorkflowException, SQLException, ServiceException;

    boolean isStepComplete(WorkflPfStep a_pofstep) throws ServiceException, SQLException;

    /**
     * a_forDisplayOnly is passed through so that display-only callers can be told apart from
     * callers that sign.
     */
    WflPfStepSigner findOrCreateStepSigner(WorkflPortfolio a_portfolio, WorkflPfStep a_pofstep, boolean a_forDisplayOnly)
            throws WorkflowException, ServiceException, SQLException;

    WflPfStepSigner findSignerForStep(WorkflPfStep a_pofstep) throws SQLException, ServiceException;

    List<Map<String, Object>> listStepDetails(WorkflPfStep a_pofstep, WorkflPortfolio a_pf)
            throws WorkflowException, SQLException, ServiceException;

    List<WflPfStepSigner> listStepSigners(WorkflPfStep a_pofstep, Long a_signerId) throws ServiceException, SQLException;

    Map<Long, List<WflPfDocSigAnnot>> mapDocSigAnnotations(WorkflPortfolio a_pf, WorkflPfStep a_step) throws SQLException;

    WorkflPfDocAccess getDocAccess(Long a_signerId, WorkflPfStep a_pfstepsigner) throws WorkflowException, SQLException;

    /** @return the ids of the documents the portfolio step has access entries for */
    @NotNull
    List<Long> getDocumentIds(@NotNull Long a_pfstepId) throws SQLException;

    /**
     * Declared never to return null, so callers get a list, possibly empty, rather than null.
     */
    @NotNull
    List<WflPfStepSigner> listStepSignersByIds(Long a_signerId, Long a_pofstepsignerId) throws ServiceException, SQLException;

    /**
     * Declared non-null, like listStepSignersByIds.
     */
    @NotNull
    List<WflPfStepSigner> listSignersForStepId(@NotNull Long a_workflowStepId) throws ServiceException, WorkflowException;

    List<? extends SignableDocument> mergeStepItems(WorkflPortfolio a_pf, List<? extends SignableDocument> a_docs, WorkflPfStep a_pfstepsigner,
                                                    WorkflPfStep a_pofstepOriginal)
            throws SQLException, ServiceException;

    List<java.lang.Long> listStepIds(@NotNull Long a_fileFormatId) throws SQLException, WorkflowException;

    /**
     * Declared non-null even when the contact directory group has no signers.
     */
    @NotNull
    List<java.lang.Long> listSignerIds(@NotNull Long a_contactDirGroupId) throws SQLException;

    /**
     * Declared to always return a step ID, never null.
     */
    @NotNull
    Long resolveStepId(@NotNull Long a_workflowStepId) throws SQLException;

    /**
     * Declared non-null for every step signer passed in.
     */
    @NotNull
    Map<String, Object> getSignerAttributes(WorkflStepSigner a_wflstepSigner);

    WorkflPfStep nextPortfolioStep(WorkflPortfolio a_portfolio, WorkflPfStep a_pfstepsigner)
            throws WorkflowException, ServiceException, SQLException;

    List<Long> listNextStepIds(Long a_pfstepsignerId) throws ServiceException, SQLException;

    /**
     * Needs both a step signer ID and a contact directory group ID, unlike findPortfolioStepById.
     */
    WorkflPfStep findPortfolioStepByIds(WorkflPortfolio a_portfolio, Long a_stepSignerId, Long a_contactDirGroupId)
            throws SQLException, WorkflowException, ServiceException;

    WorkflPfStep findPortfolioStepById(WorkflPortfolio a_portfolio, Long a_pfstepsignerId)
            throws SQLException, WorkflowException, ServiceException;

    WorkflPfStep locatePortfolioStep(WorkflPortfolio a_portfolio, Long a_signerId, boolean a_isAutonomousSigner)
            throws SQLException, WorkflowException, ServiceException;

    List<WorkflPfStep> listPortfolioSteps(Long a_steporiginalSignerId) throws ServiceException, SQLException;

    /**
     * Takes the template step itself, not its ID, and is declared to return a non-null list.
     */
    @NotNull
    List<WorkflStepSigner> listStepSignerTemplates(@NotNull WorkflowStep a_step) throws WorkflowException;

    WorkflPfStep getPortfolioStepByTemplate(Long a_stepTemplateId, WorkflPortfolio a_portfolio)
            throws SQLException, WorkflowException, ServiceException;

    WorkflPfStep getPortfolioStepByName(@NotNull String a_name, @NotNull WorkflPortfolio a_portfolio)
            throws SQLException, WorkflowException, ServiceException;
}
