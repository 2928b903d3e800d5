package welroren.secsignerext;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowHistory;

/**
 * Portfolio operations used by the signature portal. Nearly every method declares checked SQL,
 * REST or service exceptions, which callers must handle or pass on. The portfolio-map variants all
 * take a set of PortfolioFilter options. getPortfolioMapByQuery is deprecated. createPortfolio
 * requires clientInfo and orgId to be non-null, while its other arguments carry no such
 * annotation. compareDocuments returns zero when the two documents are equal. createWorkflowPortfolio
 * accepts a nullable name but is annotated never to return null. loadPortfolio can include removed
 * portfolios only when includeRemoved is true.
 */
public interface PortfolioService {

    /**
     * Returns the portfolios for given user.
     *
     * @param userId The user id.
     * @param started Flag, whether to list the started portfolios (true) or the unstarted ones (false).
     * @param pending Flag, whether to list only the pending portfolios.
     * @param queryOptions The query filter options.
     * @return The portfolio map
     */
    Map<String, Object> getPortfolioMap(Long userId, Boolean started, Boolean pending,
                                        Set<PortfolioFilter<?>> queryOptions)
            throws SQLException, WorkflowException, ServiceException;

    /**
     * Returns the portfolios for given user.
     *
     * @param userId The user id.
     * @param pending Flag, whether to list only the pending portfolios.
     * @param queryOptions The query filter options.
     * @return The portfolio map for user.
     */
    Map<String, Object> getPortfolioMapForUser(Long userId, boolean pending,
                                               Set<PortfolioFilter<?>> queryOptions)
            throws WorkflowException, SQLException, ServiceException;

    /**
     * Returns all portfolios by query options.
     *
     * @param queryOptions The query filter options.
     * @param started Flag, whether to list the started portfolios (true) or the unstarted ones (false).
     * @param pending Flag, whether to list only the pending portfolios.
     * @return The portfolio map
     */
    @Deprecated
    Map<String, Object> getPortfolioMapByQuery(Set<PortfolioFilter<?>> queryOptions,
                                               Boolean started, Boolean pending)
            throws SQLException, WorkflowException, ServiceException;

    /**
     * Returns all portfolios by query options.
     *
     * @param queryOptions The query filter options.
     * @return The portfolio map
     */
    Map<String, Object> getPortfolioMapAll(Set<PortfolioFilter<?>> queryOptions)
            throws SQLException, WorkflowException, ServiceException;

    /**
     * Returns the portfolio states as a map.
     *
     * @param queryOptions The query filter options.
     * @return The map of portfolio states.
     */
    Map<String, Object> getPortfolioStatusMap(Set<PortfolioFilter<?>> queryOptions)
            throws SQLException, WorkflowException, ServiceException;

    /**
     * Returns details for all portfolios by query options.
     *
     * @param queryOptions The query filter options.
     * @return The portfolio map
     */
    Map<String, Object> getPortfolioDetailMap(Set<PortfolioFilter<?>> queryOptions)
            throws SQLException, WorkflowException, ServiceException;

    /**
     * Creates a new portfolio.
     *
     * @param name The portfolio name.
     * @param presetId The workflow preset id.
     * @param contextId The workflow context id.
     * @param clientInfo The client information for the log entry.
     * @param orgId The organization id.
     * @param templateId The workflow template id.
     * @return The created portfolio.
     * @throws WorkflowException The workflow exception.
     * @throws ServiceException The service exception.
     * @throws SQLException The database exception.
     */
    WorkflPortfolio createPortfolio(final String name, final Long presetId, final Long contextId,
                                    @NotNull final ClientInfoTO clientInfo, @NotNull final Long orgId,
                                    final Long templateId) throws WorkflowException, ServiceException, SQLException;

    /**
     * Returns the next free portfolio name.
     *
     * @param name The portfolio name.
     * @param orgId The organization id.
     * @return The free name.
     */
    String getNameByUser(String name, @NotNull final Long orgId) throws SQLException;

    /**
     * Get count of pending to be signed portfolios.
     *
     * @param userId The user id.
     * @return Count of pending to be signed portfolios.
     */
    long countPendingSteps(@NotNull final Long userId) throws WorkflowException, SQLException, ServiceException;

    /**
     * Get count of active steps.
     *
     * @param userId The user id
     * @return Count of active steps
     */
    long countActiveSteps(@NotNull final Long userId) throws WorkflowException, SQLException, ServiceException;

    /**
     * Get count of the workflows the user started that are under way.
     *
     * @param userId The user id.
     * @return Count of the portfolios started by the user that are no longer drafts.
     */
    long countStartedWorkflows(@NotNull final Long userId) throws WorkflowException, SQLException, ServiceException;

    /**
     * Get count of the portfolios waiting for the user.
     *
     * @param userId The user id.
     * @return Count of the pending portfolios the user is a signer in.
     */
    long countPendingPortfolios(@NotNull final Long userId) throws WorkflowException, SQLException, ServiceException;

    /**
     * Saves the portfolio steps.
     *
     * @param portfolioId The portfolio id.
     * @param steps The portfolio steps to store.
     * @param documents The list of portfolio documents.
     */
    void savePortfolioSteps(Long portfolioId, List<WorkflPfStep> steps, List<WorkflDocument> documents)
            throws SQLException, WorkflowException, ServiceException;

    /**
     * Get the workflow details.
     *
     * @param portfolioId The portfolio id.
     * @return Details
     */
    WorkflPortfolio findPortfolioById(Long portfolioId) throws WorkflowException;

    /**
     * Gets the bo for a list of portfolio ids.
     *
     * @param portfolioIds The list of portfolio ids.
     * @return The list of portfolio data as map.
     */
    Map<String, Object> getPortfoliosByIds(Set<Long> portfolioIds)
            throws WorkflowException, ServiceException, SQLException;

    /**
     * Returns the portfolio with the given id.
     *
     * @param portfolioId The portfolio id.
     * @param includeRemoved Flag, whether to include the removed portfolios too.
     * @return The portfolio bo.
     */
    WorkflPortfolio loadPortfolio(Long portfolioId, boolean includeRemoved)
            throws SQLException, WorkflowException;

    /**
     * Compares the two documents.
     *
     * @param portfolio       The portfolio entity
     * @param templateDoc     The old document
     * @param portfolioDoc    The new document
     * @return The comparison result, zero if the documents are equal.
     */
    int compareDocuments(@NotNull final WorkflPortfolio portfolio, @NotNull final WorkflDocument templateDoc,
            @NotNull WorkflDocument portfolioDoc) throws ServiceException, SQLException;

    /**
     * Refreshes the portfolios.
     *
     * @throws WorkflowException   for workflow errors.
     * @throws SQLException    for database access errors.
     * @throws ServiceException for service errors.
     */
    void refreshPortfolios() throws SQLException, WorkflowException, ServiceException;

    /**
     * Creates a new portfolio history entry.
     *
     * @param portfolio The portfolio where the status was changed.
     * @param step The workflow step
     * @param historyEntry The status update event to write into the history.
     * @return The created history entry.
     */
    WorkflowHistory createHistoryEntry(@NotNull final WorkflPortfolio portfolio, final WorkflPfStep step,
                                       @NotNull final HistoryEntry historyEntry) throws WorkflowException, ServiceException,
            SQLException;

    /**
     * Update the portfolio state with given client info
     *
     * @param portfolio Portfolio entity with new state
     * @param stepId Portfolio step id
     * @param event Portfolio status update event
     * @return Updated Portfolio
     */
    WorkflPortfolio updatePortfolioState(@NotNull final WorkflPortfolio portfolio, final Long stepId,
                                         final HistoryEntry event) throws WorkflowException,
            ServiceException, SQLException;

    /**
     * Removes the action of the given step.
     *
     * @param portfolio the portfolio
     * @param step      the step
     * @param info      the object that holds the information
     */
    void removeStepAction(final WorkflPortfolio portfolio, final WorkflPfStep step, final HistoryEntry info)
            throws SQLException, ServiceException;

    /**
     * Merges the existing portfolio data with given data from config, and returns it.
     *
     * @param portfolio        portfolio as database representation
     * @param portfolioMdConfig of the config
     * @return merged map
     */
    Map<String, Object> mergePortfolioData(final WorkflPortfolio portfolio, final Map<String, Object> portfolioMdConfig)
            throws ServiceException, SQLException, WorkflowException;

    /**
     * Store the portfolio data.
     *
     * @param portfolio   Portfolio-Object
     * @param metaContent the data to store
     */
    void storePortfolioData(final WorkflPortfolio portfolio, final Map<String, Object> metaContent)
            throws SQLException, WorkflowException, ServiceException;

    /**
     * Load the portfolio represented as map for view.
     *
     * @param portfolioId The portfolio id
     * @param stepId The portfolio step id
     * @return Map with data
     */
    Map<String, Object> getPortfolioInfo(Long portfolioId, Long stepId) throws SQLException, WorkflowException, ServiceException;

    /**
     * Get portfolio signer information of an user.
     *
     * @param portfolioId The portfolio id
     * @param stepId The portfolio step id
     * @return signerConfigMap
     */
    Map<String, Object> getPortfolioSignerInfo(Long portfolioId, Long stepId) throws WorkflowException, SQLException, ServiceException;

    /**
     * Load details of portfolio
     *
     * @param portfolio Portfolio
     * @param filter The filter
     * @return Map with portfolio details for view
     */
    Map<String, Object> getPortfolioDetails(@NotNull final WorkflPortfolio portfolio, @NotNull final SignerExportFilter filter)
            throws ServiceException, WorkflowException;

    /**
     * Returns all steps for the given portfolio with the assigned actions.
     *
     * @param templateId The workflow template id.
     * @param portfolioId The portfolio id.
     */
    List<Map<String, Object>> listPortfolioSteps(Long templateId, Long portfolioId)
            throws SQLException, WorkflowException, ServiceException;

    /**
     * Returns all signers for the given portfolio.
     *
     * @param templateId  The workflow template id.
     * @param portfolioId The portfolio id.
     */
    List<Map<String, Object>> listPortfolioSigners(Long templateId, Long portfolioId)
            throws SQLException, WorkflowException, ServiceException;

    /**
     * Creates and inserts a new portfolio
     *
     * @param name The name of the portfolio
     * @param creatingUserId The user who creates the portfolio
     * @param orgId The organisation of the portfolio
     * @return the created portfolio
     * @throws WorkflowException For workflow errors
     */
    @NotNull
    WorkflPortfolio createWorkflowPortfolio(@Nullable final String name,
                                        @NotNull final Long creatingUserId,
                                        @NotNull final Long orgId)
            throws WorkflowException;
}
