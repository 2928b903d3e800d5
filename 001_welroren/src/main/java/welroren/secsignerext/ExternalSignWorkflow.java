package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import welroren.workflow.bo.WorkflApprovData;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;

public class ExternalSignWorkflow extends AbstractWorkflowPortfolioPreparer {

    //<editor-fold desc="stati used in this class">
    private static final int cancelStatuses[] = new int[] {
        1, 2, 6, 7
    };
    private static final int deleteStatuses[] = new int[] {
        24, 1, 6, 7, 3
    };
    /** stati checked before handling a delegation approval or denial */
    private static final int lockStates[] = new int[] {
        1, 6
    };

    private static final int ACTION_TYPES[] = new int[] {
        2, 6
    };
    //</editor-fold>

    /**
     * Specifies the workflow status values, this handler can handle.
     *
     * @return a set containing the status codes of the workflows that may be handled by this handler
     */
    @Override
    protected Set<Integer> getStatusCodes() {
        return handledStatusCodes;
    }

    // ================================================================================================================
    // PROCESS REQUEST
    // ================================================================================================================
    @Override
    protected void processWorkflow(RequestContext requestContext, Connection connection)
            throws SQLException, ServiceException, WorkflowException {
        // check if request is authorized

        checkRequestAuthorized(requestContext, connection);

        /*
         * Determine, what should be done
         */
        /*
         * 1. What is the user asking for?
         */
        if (getRequestType() == 0) {
            // get portfolio IDs from parameter
            Set portfolioIds = MapUtil.getLongSet(getParameters(), "portfolioIds");
            if (portfolioIds.isEmpty()) {
                // get all open Portfolios
                String senderEmail = findValueAfterKey("Signer", 0);
                // get excluded hosts
                Set excludedHosts = ServiceRegistry.getInstance().getExcludedHostProvider()
                        .getExcludedHosts(command.getOrigin(), senderEmail);
                responseMap = getPortfolioLister().listOpenPortfolios(excludedHosts, null, null);
            } else {
                // We have portfolio id parameter...
                // first check permissions for all workflow portfolios
                Iterator portfolioIdIterator = portfolioIds.iterator();
                while (portfolioIdIterator.hasNext()) {
                    Long portfolioId = (Long) portfolioIdIterator.next();
                    checkAuthorization(portfolioId, null,
                            "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioDetails");
                }
                // then proceed...
                responseMap = getPortfolioLister().listPortfolios(portfolioIds);
            }
        } else {
            /*
             * 2. get requested portfolios
             */
            if (hasKey(
                new String[] {
                    "WfPfAnnotOptions"
                })) {

                // get parameters from request
                Long sigAnnotId = getId("SigAnnot");
                Long portfolioId = getLongParam(
                        new String[] {
                            "portfolioid"
                        });
                Long wfStepId = getLongParam(
                        new String[] {
                            "workflowstepid"
                        });

                Long templateId = getLongParam(
                        new String[] {
                            "templateid"
                        });

                responseMap = getAnnotationOptions(templateId, portfolioId, wfStepId, sigAnnotId,
                        connection);
            } else {
                String responseType =
                        command.findFirstKey("PortfolioProcess", "Download",
                                "DownloadProtocol");
                if (!StringUtils.isEmpty(responseType)) {
                    responseMap = dispatchAction(responseType, getParameters(), requestContext, connection);
                } else {
                    /*
                     * return some requested portfolios...
                     */
                    // get parameters from request
                    String authToken = command.getSegment(0);

                    boolean isSignerOrUser = ("Signer".equals(authToken) || "User".equals(authToken));
                    boolean isSigner = "Signer".equals(authToken);
                    String creatorAuthToken =
                            "Creator".equals(authToken) ? findValueAfterKey("Creator", 0) : getValue("Creator");
                    String email = "Signer".equals(authToken) ? findValueAfterKey("Signer", 0) : null;
                    if (email == null && "User".equals(authToken)) {
                        // check, if standard user
                        email = getValue("User");
                    }
                    // get excludedhosts
                    Set excludedHosts = ServiceRegistry.getInstance().getExcludedHostProvider()
                            .getExcludedHosts(command.getOrigin(), findValueAfterKey("Signer", isSigner ? 1 : 0));
                    if (StringUtils.isNotEmpty(email)) {
                        Long externalUserId = Long.valueOf(email);
                        boolean isPending = hasKey(
                            new String[] {
                                "Pending"
                            });
                        responseMap = getPortfolioLister().listSignerPortfolios(externalUserId, isPending, excludedHosts);
                    } else if (StringUtils.isNotEmpty(creatorAuthToken)) {

                        Long hostParent = Long.valueOf(creatorAuthToken);
                        Boolean all = MapUtil.getBoolean(getParameters(), "deleted");
                        Boolean open = MapUtil.getBoolean(getParameters(), "started");
                        responseMap = getPortfolioLister().listCreatorPortfolios(hostParent, open, all, excludedHosts);
                    } else {
                        // now get the portfolios
                        if (hasKey(
                            new String[] {
                                "AllOpenWorkflows"
                            })) {
                            // checks, if the request comes from a
                            // WorkflowAdministrator, then it builds the list
                            // of all open Workflows
                            getRoleChecker().requireRole(
                                    "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.getAdminWorkflowList",
                                    UserRole2.WORKFLOW_ADMINISTRATOR, UserRole2.WORKFLOW_OBSERVER);
                            responseMap = getPortfolioLister().listAllOpenWorkflows(excludedHosts);
                        } else if (hasKey(
                            new String[] {
                                "ReviewWorkflows"
                            })) {
                            // may only be called by a workflow reviewer
                            getRoleChecker().requireRole(
                                    "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.getReviewerWorkflowList",
                                    UserRole2.WORKFLOW_REVIEWER);
                            responseMap = getPortfolioLister().listReviewWorkflows(excludedHosts);
                        } else if (hasKey(
                            new String[] {
                                "AllDeletedWorkflows"
                            })) {
                            // builds the list of all deleted workflows
                            responseMap = getPortfolioLister().listDeletedWorkflows(excludedHosts);
                        } else {
                            String processSelected = getValue("SignatureProcess");
                            if (processSelected != null) {
                                responseMap = loadSignatureProcess(processSelected, requestContext, connection);
                            } else {
                                responseMap =
                                        getPortfolioDetails(getId("SPPortfolio"),
                                        getId("WorkflowStep"), requestContext,
                                        connection);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks the request for a key that matches the given {@code key} and returns the 'sibling' value.
     * That is, the @key has to precede the string that is returned.
     * Use {@code count} to specify the occurrence of the {@code key} to get the value for, e.g. use {@code 0} to find the
     * first occurrence.
     *
     * @param key the key word, e.g. 'Signer'.
     * @param count '0' for the first occurrence, '1' for the second one, etc.
     * @return the string value of the key at position {@code count} or null, if there was no value found.
     */
    @Nullable
    private final String findValueAfterKey(@NotNull String key, int count) {
        int currCount = 0;
        String value = null;
        String localKey = key;
        for (int i = 0; i < command.getSegmentCount() - 1; i++) {
            if (localKey.equals(command.getSegment(i))) {
                if (currCount == count) {
                    value = command.getSegment(i + 1);
                    break;
                } else {
                    currCount++;
                }
            }
        }
        return value;
    }

    @Override
    protected void processWorkflowAction(RequestContext requestContext, Connection connection)
            throws SQLException, ServiceException, WorkflowException {
        checkWorkflowProof(requestContext, connection);
        // check if request is authorized
        checkRequestAuthorized(requestContext, connection);

        /*
         * determine, what should be done
         */

        // get the action as string
        String reqVal =
                command.findFirstKey(
                    "VerifySignedDocuments", "DenyPostalApproval", "ApproveSignedDocuments",
                    "DenySignedDocuments", "AskForPostalApproval", "Cancel", "Revoke", "UndoRevoke", "Refuse",
                    "Resubmit", "CloneAsNewWorkflow", "Delete", "AddBack", "Finish", "Sign", "Approve", "Deny",
                    "AllowInval", "DenyInval", "Delegate", "Inform", "SendPortfolio");
        // first, perform actions that do not need to check any further info
        if (!StringUtils.isEmpty(reqVal)) {
            responseMap = dispatchAction(reqVal, getParameters(), requestContext, connection);
        }

        // a signer request, optionally starting the workflow
        else if (hasKey(
            new String[] {
                "Signer"
            })) {
            Long portfolioId = getId("SPPortfolio");
            WorkflPortfolio portfolio =
                    getPortfolio(portfolioId);
            responseMap = processSignerRequest(portfolio, requestContext, connection, getParameters());

            // and the user wants to start?
            if (hasKey(
                new String[] {
                    "Start"
                })) {
                startWorkflow(portfolioId, (List) null, requestContext,
                        connection);
            }
        }
        else if (hasKey(
            new String[] {
                "SecSignerWebRun"
            })) {
            responseMap =
                    getPortfolioDetails(getId("SPPortfolio"),
                    getId("WorkflowStep"), requestContext, connection);
        }
        // it may be a user who wants to resort some portfolios
        else if (hasKey(
            new String[] {
                "Resort"
            })) {
            responseMap = resortPortfolios(getId("SPPortfolio"), getParameters(), requestContext, connection);
        }
        // it may be a user who wants to merge some portfolios
        else if (hasKey(
            new String[] {
                "Merge"
            })) {
            responseMap = mergePortfolios(getId("SPPortfolio"), getParameters(), requestContext, connection);
        }
        // it may be a user who wants to perform an action of
        // WfPfAnnotOptions
        else if (hasKey(
            new String[] {
                "WfPfAnnotOptions"
            })) {

            Long sigAnnotId = getId("SigAnnot");

            responseMap =
                    processAnnotationOptions(
                            getLongParam(
                                    new String[] {
                                        "portfolioid"
                                    }),
                            getLongParam(
                                    new String[] {
                                        "workflowstepid"
                                    }), sigAnnotId, requestContext, connection);
        }
        // now delegate the action to this action processor
        else {
            responseMap = processPortfolioAction(getId("SPPortfolio"), getId("WorkflowStep"), getParameters(),
                    requestContext, connection);
        }
    }

    @Override
    protected void processWorkflowStep(RequestContext requestContext, Connection connection)
            throws SQLException, ServiceException, WorkflowException {
        if (hasKey(
            new String[] {
                "WorkflowStep"
            })) {
            handleWorkflowStep(
                    getId("SPPortfolio"), getId("WorkflowStep"), requestContext,
                    connection);
        } else if (hasIdParameter()) {
            removePortfolios(getIdParameter(0), hasKey(
                    new String[] {
                        "Delete"
                    }), requestContext, connection);
        } else {
            throw createBadRequestException();
        }
    }

    /**
     * Performs actions which do not need to check additional information in addition to the parameters and headers
     * of the action request.
     *
     * @param action the action to be performed
     * @param paramMap the request parameters
     * @return a Map containing the results of the action
     * @throws WorkflowException
     * @throws SQLException
     * @throws ServiceException
     */
    private final Map<String, Object> dispatchAction(String action, Map<String, Object> paramMap,
            RequestContext requestContext, Connection connection) throws WorkflowException,
            SQLException, ServiceException {
        switch (action) {
            case "PortfolioProcess": {
                if (getRequestType() != 2 && getRequestType() != 4) {
                    throw createBadRequestException();
                }
                return getPortfolioProcess(getId("SPPortfolio"), getId("WorkflowStep"), requestContext, connection);
            }
            case "Cancel":
            case "Delete": {
                // get the portfolio
                WorkflPortfolio pfp =
                        getPortfolio(getPortfolioIdFor(action));
                cancelPortfolio(pfp, "Delete".equals(action), requestContext, connection);
                break;
            }
            case "Revoke": {
                // get the portfolio
                WorkflPortfolio pfp =
                        getPortfolio(getPortfolioIdFor(action));
                revokePortfolio(pfp, requestContext, connection);
                break;
            }
            case "UndoRevoke": {
                // get the portfolio
                WorkflPortfolio pfp =
                        getPortfolio(getPortfolioIdFor(action));
                undoRevokePortfolio(pfp, requestContext, connection);
                break;
            }
            case "AddBack": {
                // get the portfolio
                WorkflPortfolio pfp =
                        getPortfolio(getPortfolioIdFor(action));
                addBackPortfolio(pfp, requestContext, connection);
                break;
            }
            case "Refuse": {
                Long portfolioId =
                        getPortfolioIdFor(action);
                // get portfolio
                WorkflPortfolio portfolio = findPortfolio(portfolioId, false);
                if (portfolio == null) {
                    throw new ServiceException("Cannot refuse workflow because workflow portfolio with ID '"
                            + portfolioId + "' could not be found.");
                }
                // get step
                Long portfolioStepId = portfolio.getCurrentStepId();
                WorkflPfStep portfolioStep =
                        ServiceRegistry.getInstance().getPfStepService().findById(portfolioStepId);
                if (portfolioStep == null) {
                    throw new ServiceException("Cannot refuse workflow because workflow portfolio step with ID '"
                            + portfolioStepId + "' could not be found.");
                }

                checkAuthorization(portfolioId, portfolioStepId,
                        "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.refuseWorkflow");

                ServiceRegistry.getInstance().getWorkflowActionService().refuse(portfolio, portfolioStep,
                        getParameters());
                break;
            }
            case "Resubmit": {
                Long portfolioId = getPortfolioIdFor(action);
                // get portfolio
                WorkflPortfolio portfolio = findPortfolio(portfolioId, false);
                // perform the clone
                try {
                    Long newCloneId =
                            ServiceRegistry.getInstance().getCloneService().cloneForResubmit(portfolio);
                    // remember the new portfolio id in response
                    responseMap.put("clonepid", newCloneId);
                } catch (ValidationException ex) {
                    throw new ServiceException("Could not create a clone of portfolio " + portfolioId + ": ", ex);
                }
                break;
            }
            case "CloneAsNewWorkflow": {
                Long portfolioId = getPortfolioIdFor(action);
                // get portfolio
                WorkflPortfolio portfolio = findPortfolio(portfolioId, false);
                // perform the clone
                try {
                    Long newCloneId =
                            ServiceRegistry.getInstance().getCloneService().cloneAsNewWorkflow(portfolio);
                    // remember the new portfolio id in response
                    responseMap.put("clonepid", newCloneId);
                } catch (ValidationException ex) {
                    throw new ServiceException("Could not create a new workflow clone of portfolio " + portfolioId + ": ", ex);
                }
                break;
            }
            case "VerifySignedDocuments": {
                Long portfolioId = getPortfolioIdFor(action);
                verifySignedDocuments(portfolioId, requestContext, connection);
                break;
            }
            case "ApproveSignedDocuments": {
                Long portfolioId =
                        getPortfolioIdFor(action);
                approveSignedDocuments(portfolioId, requestContext, connection);
                break;
            }
            case "DenySignedDocuments": {
                Long portfolioId =
                        getPortfolioIdFor(action);
                denySignedDocuments(portfolioId, requestContext, connection);
                break;
            }

            case "AskForPostalApproval": {
                Long portfolioId =
                        getPortfolioIdFor(action);
                askForPostalApproval(portfolioId, requestContext, connection);
                break;
            }
            case "DenyPostalApproval": {
                Long portfolioId =
                        getPortfolioIdFor(action);
                denyPostalApproval(portfolioId, requestContext, connection);
                break;
            }
            case "AllowInval": {
                Long portfolioId =
                        getPortfolioIdFor(action);
                WorkflPortfolio portfolio = findPortfolio(portfolioId, false);
                WorkflPfStep step = null;
                if (portfolio.getCurrentStepId() != null) {
                    step =
                            DaoFactory.get(
                                    WorkflPfStepDao.class).findById(
                                    portfolio.getCurrentStepId(), connection);
                }
                if (step == null) {
                    throw new ServiceException("Step of portfolio with ID " + portfolioId + " could not be found.");
                }
                checkAuthorization(portfolioId,
                        step.getStepId(),
                        "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.approveWorkflow");

                ServiceRegistry.getInstance().getWorkflowActionService().allowInvalidation(portfolio, step);
                break;
            }
            case "DenyInval": {
                Long portfolioId =
                        getPortfolioIdFor(action);
                WorkflPortfolio portfolio = findPortfolio(portfolioId, false);
                WorkflPfStep step = null;
                if (portfolio.getCurrentStepId() != null) {
                    step =
                            DaoFactory.get(
                                    WorkflPfStepDao.class).findById(
                                    portfolio.getCurrentStepId(), connection);
                }
                if (step == null) {
                    throw new ServiceException("Step of portfolio with ID " + portfolioId + " could not be found.");
                }
                checkAuthorization(portfolioId,
                        step.getStepId(),
                        "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.denyApprovalForWorkflow");

                ServiceRegistry.getInstance().getWorkflowActionService().denyInvalidation(portfolio, step);
                break;
            }
            case "Download":
            case "DownloadProtocol": {
                Long portfolioId =
                        getPortfolioIdFor(action);
                // get portfolios
                return getPortfolioDetails(
                                portfolioId, (Long) null, requestContext,
                                connection);
            }
            case "Delegate": {
                Long portfolioId =
                        getPortfolioIdFor(action);

                DelegateRequest delegateReq = toDelegateRequest(paramMap);
                Map<String, Object> resultMap =
                        delegateWorkflowSigner(portfolioId,
                                getId("WorkflowStep"), delegateReq,
                                requestContext, connection);

                // if the current user is an external signer and the delegation succeeded
                if (CurrentUser instanceof ExternalSignerSession
                        && Objects.equals(resultMap.get("delegated"), Boolean.TRUE)) {
                    ((ExternalSignerSession) CurrentUser).setAttribute("delegated", Boolean.TRUE);
                }

                return resultMap;
            }
            case "Approve": {
                Long portfolioId =
                        getPortfolioIdFor(action);
                Long approvalId =
                        getId("Approve");
                return approveDelegation(portfolioId, getId("WorkflowStep"), approvalId, requestContext, connection);
            }
            case "Deny": {
                Long portfolioId =
                        getPortfolioIdFor(action);
                Long approvalId =
                        getId("Deny");
                return denyDelegation(portfolioId, getId("WorkflowStep"), approvalId, requestContext, connection);
            }

            case "Sign": {
                Long portfolioId =
                        getPortfolioIdFor(action);
                Long executionId = getExecutionId();
                return signPortfolio(portfolioId, executionId, paramMap, requestContext, connection);
            }
            case "Finish": {
                Long portfolioId =
                        getPortfolioIdFor(action);
                String finishReason = getValue(action);
                return finishPortfolio(portfolioId,
                        getId("WorkflowStep"), finishReason, requestContext, connection);
            }
            case "Inform":
                informSigners(getId("SPPortfolio"), requestContext, connection);

                break;

            case "SendPortfolio": {

                Long workflowPfId = getId("SPPortfolio");
                Long workflowPfStepId = getId("WorkflowStep");
                SendOptions sendOptions =
                        SendOptionsMapper.fill(
                                paramMap,
                                new SendOptions());
                ServiceRegistry.getInstance().getPortfolioSender().send(workflowPfId,
                        workflowPfStepId, sendOptions);

                break;
            }
            default:
                throw createUnknownActionException();
        }

        // return the response object
        return responseMap;
    }

    //<editor-fold desc="process actions">
    // ================================================================================================================
    // PROCESS ACTIONS
    // ================================================================================================================

    /**
     * delegate the order to the next signer
     *
     * @param pid
     * @param sid
     * @param delegateRequest
     * @return
     * @throws WorkflowException
     */
    private final Map<String, Object> delegateWorkflowSigner(
            Long pid,
            Long sid,
            DelegateRequest delegateRequest,
            RequestContext requestContext,
            Connection connection
    ) throws WorkflowException {
        // check if this request is authorized
        checkAuthorization(pid, sid,
                "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.delegateWorkflowSigner");

        try {
            WorkflowConf conf = loadWorkflowConf(getTenantId(), requestContext, connection);
            if (!conf.isSignerDelegationAllowed()) {
                throw new ServiceException(
                        "Signers may not delegate their workflow step action" + ", see workflowconf.allowsignerdelegat");
            }

            validateDelegateRequest(pid, sid, delegateRequest, requestContext, connection);

            if (conf.isDirectDelegationEnabled()) {
                insertSignerDelegate(pid, sid, delegateRequest, requestContext, connection);
            } else {
                requestDelegationApproval(pid, sid, delegateRequest, requestContext, connection);
                responseMap.put("delegated", Boolean.TRUE);
            }
        } catch (ServiceException | SQLException | WorkflowException e) {
            Logger.logException(e);
            String message =
                    "Error while handling signer delegation request. Reason: " + e.getLocalizedMessage();
            if (e instanceof WorkflowException) {
                throw new WorkflowException(message, ((WorkflowException) e).getHttpStatus(), e);
            } else {
                throw new WorkflowException(message, e);
            }
        }

        // send the response object
        return responseMap;
    }

    private final void validateDelegateRequest(
            Long pid,
            Long sid,
            DelegateRequest delegateRequest,
            RequestContext requestContext,
            Connection connection) throws WorkflowException {
        try {
            String userEmail = delegateRequest.getEmail();

            if (StringUtils.isEmpty(userEmail)) {
                throw new WorkflowException(
                        "user email was empty", 400);
            }
            WorkflPfStep step = getStep(sid);
            if (getAuthMethodChecker().requiresPhoneNumber(step)) {
                String phoneNumber = delegateRequest.getPhoneNumber();
                String countryCode = delegateRequest.getPhoneCountryCode();
                String trailingNumber = delegateRequest.getPhoneTrailing();

                boolean phoneNumberIsEmpty = !StringUtils.isNotEmpty(phoneNumber);
                boolean numberPartsAreIncomplete =
                        (!StringUtils.isNotEmpty(countryCode) || !StringUtils.isNotEmpty(trailingNumber));
                if (phoneNumberIsEmpty && numberPartsAreIncomplete) {
                    throw new WorkflowException(
                            "user phone number was empty or incomplete", 400);
                }
            }
        } catch (WorkflowException ex) {
            int httpStatus = ex.getHttpStatus();
            String message = "Error while validating delegate request. Reason: "
                    + ex.getLocalizedMessage();
            throw new WorkflowException(message, httpStatus, ex);
        }
    }

    /**
     * Handles the approval of a signer delegation request
     *
     * @param pid
     * @param sid
     * @param approvalId
     * @return
     * @throws WorkflowException
     */
    private final Map<String, Object> approveDelegation(
            Long pid,
            Long sid,
            Long approvalId,
            RequestContext requestContext,
            Connection connection) throws WorkflowException {
        // check if this request is authorized
        checkAuthorization(pid, sid,
                "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.approveWorkflow");

        try {
            // get workflow portfolio
            WorkflPortfolio portfolio =
                    getPortfolio(pid);

            ServiceRegistry.getInstance().getStatusChecker().checkStatus(portfolio, lockStates, null);

            // read the record to be approved
            ApprovDataDeleter cx =
                    new ApprovDataDeleter(requestContext, getDaoContext());

            WorkflApprovData ud = new WorkflApprovData();
            ud.setId(approvalId);
            List list = cx.findMatching(ud, connection);
            if (list.isEmpty()) {
                throw new WorkflowException(
                        "Error while trying to approve a signer delegate request with no approval data", 404);
            }
            ud = (WorkflApprovData) list.get(0);

            DelegateRequest delegateRequest = new DelegateRequest();
            delegateRequest.setEmail(ud.getEmail());
            delegateRequest.setTitle(ud.getTitle());
            delegateRequest.setFirstName(ud.getFirstName());
            delegateRequest.setLastName(ud.getLastName());
            delegateRequest.setPhoneNumber(ud.getPhoneNumber());
            delegateRequest.setDelegationScenario(ApprovDataDeleter.scenarioName(ud.getDelegationScenario()));

            // delegate the order to the next signer
            Long hpId = insertSignerDelegate(pid, sid, delegateRequest,
                    requestContext, connection);

            // insert history entry
            HistoryEntry he =
                    HistoryEntry.create(portfolio, 17, null);
            ServiceRegistry.getInstance().getHistoryService().addEntry(portfolio, hpId, he);
        } catch (ServiceException | SQLException | WorkflowException e) {
            String message = "Error while handling approval of delegation request. Reason: "
                    + e.getLocalizedMessage();
            throw new WorkflowException(message, e);
        }

        return responseMap;
    }

    /**
     * Handles the denial of a signer delegation request
     *
     * @param pid
     * @param sid
     * @param approvalId
     * @return
     * @throws WorkflowException
     */
    private final Map<String, Object> denyDelegation(
            Long pid,
            Long sid,
            Long approvalId,
            RequestContext requestContext,
            Connection connection) throws WorkflowException {
        // check if this request is authorized
        checkAuthorization(pid, sid,
                "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.denyApprovalForWorkflow");

        try {
            // get workflow portfolio
            WorkflPortfolio portfolio =
                    getPortfolio(pid);

            ServiceRegistry.getInstance().getStatusChecker().checkStatus(portfolio, lockStates, null);

            // get workflow point
            WorkflPfStep step = getStep(sid);

            // insert history entry
            HistoryEntry he =
                    HistoryEntry.create(portfolio, 18, null);
            ServiceRegistry.getInstance().getHistoryService().addEntry(portfolio, step.getStepId(), he);

            notifyDelegatingSigner(portfolio, step, he);

            // unlock
            unlockPortfolio(portfolio, step, false, requestContext, connection);
        } catch (ServiceException | SQLException | WorkflowException e) {
            String message = "Error while handling denial of delegation request. Reason: "
                    + e.getLocalizedMessage();
            throw new WorkflowException(message, e);
        }

        return responseMap;
    }

    /**
     * Performs the delegation according to the requested delegation scenario.
     *
     * @param pid
     * @param sid
     * @param delegateRequest
     * @return
     * @throws ServiceException
     */
    private final Long insertSignerDelegate(
            Long pid,
            Long sid,
            DelegateRequest delegateRequest,
            RequestContext requestContext,
            Connection connection) throws ServiceException {
        Long hpId = sid;
        try {
            ApprovDataDeleter.DelegationScenario delMode =
                    ApprovDataDeleter.DelegationScenario.fromValue(delegateRequest.getDelegationScenario());

            boolean handledDelegationScenario = false;

            ServiceRegistry.getInstance().getSignerDelegator();
            Map extrAttrs = WorkflowStepDelegator.buildExtraAttributes(delegateRequest);

            switch (delMode) {
                // delegate the order to the next signer
                case DELEGATE_TO_OTHER_SIGNER: {
                    // get workflow portfolio
                    WorkflPortfolio pfp =
                            getPortfolio(pid);
                    // get workflow point
                    WorkflPfStep wfpoint = getStep(sid);
                    ServiceRegistry.getInstance().getSignerDelegator()
                            .delegate(getTenantId(),
                            getCurrentUserId(), pfp, wfpoint, extrAttrs,
                            getServerUrl(), getSession()
                            .getLocale(), getUserContext());
                    handledDelegationScenario = true;
                    break;
                }
                // ask for checking. Make an intermediate step first after the current step.
                case DELEGATE_FIRST_TO_CHECKER:
                    // get new handler point
                    hpId =
                            insertCheckerStep(pid, sid, delegateRequest, requestContext,
                                    connection);
                    handledDelegationScenario = true;
                    break;
                // ask for second signature. Insert an additional step that is equal to the current one.
                case DELEGATE_ALSO_TO_SECOND_SIGNER:
                    insertSecondSignerStep(pid, sid, delegateRequest, requestContext, connection);
                    break;
                default:
                    break;
            }

            if (handledDelegationScenario) {
                responseMap.put("delegated", Boolean.TRUE);

                // unlock the portfolio
                WorkflPortfolio pfPortfolio = null;
                try {
                    pfPortfolio =
                            getPortfolio(pid);
                    unlockPortfolioAtStep(pfPortfolio, pfPortfolio.getCurrentStepId(), true, requestContext,
                            connection);
                } catch (WorkflowException | ServiceException | SQLException e) {
                    throw new ServiceException("Error while unlocking WorkflPortfolio for workflowPortfolioId (delegated) "
                            + pid + " Reason: " + e.getLocalizedMessage(), e);
                }
            }

        } catch (ServiceException | WorkflowException | SQLException e) {
            String message =
                    "Error while inserting signer delegate. Reason: " + e.getLocalizedMessage();
            throw new ServiceException(message, e);
        }

        return hpId;
    }
    //</editor-fold>

    private static DelegateRequest toDelegateRequest(Map<String, Object> parameterMap) {
        DelegateRequest delegateRequest = new DelegateRequest();
        delegateRequest.setFirstName(MapUtil.getString(parameterMap, new String[] {"userfirstname"}));
        delegateRequest.setLastName(MapUtil.getString(parameterMap, new String[] {"userlastname"}));
        delegateRequest.setTitle(MapUtil.getString(parameterMap, new String[] {"usertitle"}));
        delegateRequest.setEmail(MapUtil.getString(parameterMap, new String[] {"useremail"}));
        delegateRequest.setPhoneCountryCode(MapUtil.getString(parameterMap, new String[] {"userphonenumbercountrycode"}));
        delegateRequest.setPhoneTrailing(MapUtil.getString(parameterMap, new String[] {"userphonenumbertrailing"}));
        delegateRequest.setDelegationScenario(MapUtil.getString(parameterMap, new String[] {"delegationscenario"}));
        return delegateRequest;
    }
}
