package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;

/**
 * REST resource for reading, locking and unlocking a single portfolio.
 * Only the request types 2 and 4 are accepted; all other request types
 * are rejected.
 * <p>
 * The response of each operation holds the portfolio's ids, status and lock
 * owner, the portfolio check interval and lock duration of the workflow
 * configuration and the session hash to be used by the client.</p>
 */
public class PortfolioLockResource extends AbstractWorkflowPortfolioPreparer {

    /**
     * Gets the actions supported by this service.
     *
     * @return the actions as set.
     */
    @Override
    protected Set<Integer> getAllowedSessionTypes() {
        // Every action is allowed at this level; each operation method below still rejects request
        // types other than 2 and 4.
        return PORTAL_SESSION_TYPES;
    }

    /**
     * Loads the current portfolio and stores the response data in this
     * resource.
     *
     * @param reqContext the current <tt>RequestContext</tt> object.
     * @param conn       the current database connection.
     * @throws SQLException      if something goes wrong concerning the database.
     * @throws ServiceException  if something goes wrong concerning the service.
     * @throws WorkflowException if something goes wrong concerning the process.
     */
    @Override
    protected void doGet(RequestContext reqContext, Connection conn)
            throws SQLException, ServiceException, WorkflowException {
        // Check the access of the given user for the current scope.
        ServiceLocator.getInstance().getWorkflowAccessChecker().checkWorkflowRights(null, getLongParameter("Portfolio"),
                getLongParameter("WorkflowStep"), "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.lockPortfolio");
        // Access is checked before the request type is examined, so the access check also runs for
        // request types that are then rejected.
        if (getRequestType() == 2 ||
            getRequestType() == 4) {
            // Load the portfolio and prepare the response expressions.
            Long portId = getLongParameter("Portfolio");
            // This uses getPortfolio, while updateRecord loads the portfolio with
            // loadPortfolio(portfolioId, false).
            responseData = toPortfolioMap(ServiceLocator.getInstance().getPortfolioService().findPortfolioById(portId),
                                                  reqContext, conn);
        } else {
            throw methodNotAllowed();
        }
    }

    /**
     * Locks the given portfolio for the current user or extends the lock time
     * for the given portfolio.
     *
     * @param reqContext the current <tt>RequestContext</tt> object.
     * @param conn       the current database connection.
     * @throws SQLException      if something goes wrong concerning the database.
     * @throws ServiceException  if something goes wrong concerning the service.
     * @throws WorkflowException if something goes wrong concerning the process.
     */
    @Override
    protected void doPost(RequestContext reqContext, Connection conn)
            throws SQLException, ServiceException, WorkflowException {
        if (getRequestType() == 2 ||
            getRequestType() == 4) {
            // Get the portfolio key values.
            Long portfolioId = getLongParameter("Portfolio");
            // The step id is optional. It comes from the WorkflowStep part of the resource path
            // and is null when that part is absent.
            Long stepId = getLongParameter("WorkflowStep");
            ServiceLocator.getInstance().getWorkflowAccessChecker().checkWorkflowRights(null, portfolioId, stepId,
                    "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.lockPortfolio");
            WorkflPortfolio pf = ServiceLocator.getInstance().getPortfolioService().loadPortfolio(portfolioId, false);
            WorkflPfStep pfStep = null;
            // Without a step id, pfStep stays null and lockPortfolio receives null.
            if (stepId != null) {
                pfStep = ServiceLocator.getInstance().getPortfolioStepService().findPortfolioStep(stepId);
            }
            // A closed portfolio is neither locked nor extended. The method returns before
            // responseData is assigned, so no portfolio map is built for it.
            if (pf.isPortfolioClosed()) { return; } // Portfolio is closed.
            // The UpdateLock parameter extends an existing lock and passes the raw step id.
            // Without the parameter, the portfolio is locked and the loaded step object is passed.
            if (hasParameter("UpdateLock")) {
                updatePortfolioLock(pf, stepId, reqContext, conn);
            } else {
                // This is the default and locks the portfolio.
                lockPortfolio(pf, pfStep, reqContext, conn);
            }
            // Prepare response parameters.
            responseData = toPortfolioMap(pf, reqContext, conn);
        } else {
            // Only request types 2 and 4 reach the lock logic.
            throw methodNotAllowed();
        }
    }

    /**
     * Unlocks the given portfolio.
     *
     * @param reqContext the current <tt>RequestContext</tt> object.
     * @param conn       the current database connection.
     * @throws SQLException      if something goes wrong concerning the database.
     * @throws ServiceException  if something goes wrong concerning the service.
     * @throws WorkflowException if something goes wrong concerning the process.
     */
    @Override
    protected void doDelete(RequestContext reqContext, Connection conn)
            throws SQLException, ServiceException, WorkflowException {
        if (getRequestType() == 2 ||
            getRequestType() == 4) {
            Long portfolioId = getLongParameter("Portfolio");
            Long stepId = getLongParameter("WorkflowStep");
            ServiceLocator.getInstance().getWorkflowAccessChecker().checkWorkflowRights(null, portfolioId, stepId,
                    "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.unlockPortfolio");
            WorkflPortfolio pf = ServiceLocator.getInstance().getPortfolioService().findPortfolioById(portfolioId);
            // Unlike updateRecord, this path has no closed-portfolio check before unlocking.
            unlockPortfolio(pf, stepId, true, reqContext, conn);
            // Prepare response parameters.
            responseData = toPortfolioMap(pf, reqContext, conn);
        } else {
            throw methodNotAllowed();
        }
    }

    /**
     * Locks the portfolio for the session's user (status 7); a lock held by another user is
     * refused with 409.
     */
    private final void lockPortfolio(WorkflPortfolio pf, WorkflPfStep pfStep, RequestContext reqContext, Connection conn)
            throws SQLException, ServiceException, WorkflowException {
        Long userId = getUserId().getId();
        if (pf.getLockedBy() != null && !pf.getLockedBy().equals(userId)) {
            throw new WorkflowException("The portfolio with ID '" + pf.getId() + "' is locked by another user.", 409);
        }
        writeLock(pf, userId, 7, reqContext, conn);
    }

    /**
     * Renews the session user's lock of the portfolio; only the lock owner may renew it (409).
     */
    private final void updatePortfolioLock(WorkflPortfolio pf, Long stepId, RequestContext reqContext, Connection conn)
            throws SQLException, ServiceException, WorkflowException {
        if (!getUserId().getId().equals(pf.getLockedBy())) {
            throw new WorkflowException("The portfolio with ID '" + pf.getId() + "' is not locked by you.", 409);
        }
        writeLock(pf, pf.getLockedBy(), 7, reqContext, conn);
    }

    /**
     * Transforms the passed in <tt>WorkflPortfolio</tt> instance into a map
     * provided as a simple map for the REST response parser.
     *
     * @param pf         the data object to be transformed.
     * @param reqContext the actual request context.
     * @param conn       the currently valid database connection.
     * @return A map holding all the data object's field values ready for REST
     *         response assembly.
     * @throws SQLException      if anything goes wrong with the database.
     * @throws ServiceException  if anything goes wrong with the service.
     * @throws WorkflowException if anything goes wrong in the workflow process.
     */
    private final Map<String, Object> toPortfolioMap(WorkflPortfolio pf,
                                                             RequestContext reqContext,
                                                             Connection conn)
            throws SQLException, ServiceException, WorkflowException {
        Map<String, Object> pfMap = new HashMap<String, Object>();
        // The same id is written under both "id" and "portfolioid".
        pfMap.put("id", pf.getId());
        pfMap.put("portfolioid", pf.getId());
        pfMap.put("templateid", pf.getWorkflowTemplateId());
        pfMap.put("workflpfstatusid", pf.getWorkflPfStatusId());
        pfMap.put("portfoliostate",
                pf.getPortfolioState());
        pfMap.put("lockedbyuserid", pf.getLockedBy());
        // Add some supplement information.
        WorkflowConf conf = ServiceLocator.getInstance().getWorkflowConfigService().getWorkflowConf(
                getOrgId());
        // The check interval and lock duration come from the organization's workflow
        // configuration, not from the portfolio. The configuration is fetched again on every call,
        // so once per portfolio during a check-in.
        pfMap.put("portfoliocheckinterval", conf.getPortfolioChckIntvl());
        pfMap.put("portfoliolockduration", conf.getPortfolioLockDur());
        // If the session is an external signer session, use the external
        // signer session id, otherwise the id of the current user.
        Long extHash;
        // The value under "exthash" depends on the session type: an external signer session
        // supplies its session id, any other session supplies the current user id.
        if (session instanceof ExternalSignerSession) {
            extHash = ((ExternalSignerSession) session).getSessionId();
        } else {
            extHash = getUserId().getId();
        }
        pfMap.put("exthash", extHash);
        return pfMap;
    }

    /**
     * Checks in (i.e. unlocks) all portfolios of the given user.
     *
     * @param userId     the ID of the user to become unlocked from portfolios.
     * @param reqContext the currently valid request context.
     * @param conn       the currently valid database connection.
     * @return a map of updated portfolios related to the given user.
     * @throws WorkflowException if something goes wrong.
     * @throws SQLException      if anything goes wrong with the database.
     * @throws ServiceException  if anything goes wrong with the service.
     */
    public Map<String, Object> checkInUserPortfolios(Long userId,
                                                             RequestContext reqContext,
                                                             Connection conn)
            throws WorkflowException, SQLException, ServiceException {
        // A null user id is rejected with status 400 before any search is run.
        if (userId == null) {
            throw new WorkflowException(
                    "Cannot checkin (unlock) portfolios of user. " +
                    "UserIdId is null.",
                    400);
        }
        Logger.info(
                "Checking in (unlocking) all user portfolios of " +
                "user with ID '" + userId + "'.");
        // Store unlocked portfolios for response.
        Map<String, Object> lockedPfs = new HashMap<String, Object>();
        WorkflowPortfolioService2 pfSrv =
                new WorkflowPortfolioService2(reqContext,
                                                                      getDatabase());
        // Search portfolios locked by the user.
        WorkflPortfolio pfQry =
                new WorkflPortfolio();
        // Both fields are search criteria, so only the user's locked portfolios that have status
        // id 7 are checked in.
        pfQry.setWorkflPfStatusId(PortfolioState.PORTFOLIO_LOCKED.getStateId());
        pfQry.setLockedBy(userId);
        List<WorkflPortfolio> pfs = pfSrv.findByExample(pfQry, conn);
        // Unlock portfolios.
        for (WorkflPortfolio pf : pfs) {
            // The portfolio map is built after the check-in. The returned entry therefore reflects
            // the portfolio object as it is after checkInPortfolio.
            unlockPortfolio(pf, null, false, reqContext, conn);
            lockedPfs.put(String.valueOf(pf.getId()),
                            toPortfolioMap(pf, reqContext, conn));
        }
        // Keys are portfolio ids as strings. The map is empty when the user has no matching
        // portfolio.
        return lockedPfs;
    }

}
