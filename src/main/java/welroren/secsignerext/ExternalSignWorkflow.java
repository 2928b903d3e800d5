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
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.zip.ZipOutputStream;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WflPfDocSigAnnot;
import welroren.workflow.bo.WorkflPfDocAccess;
import welroren.workflow.bo.WorkflowStep;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Collectors;
import welroren.workflow.bo.WfPfAnnotOptions;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflowPreset;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import welroren.bo.SigAnnotation;
import welroren.secpki.bo.RemSigProvAccnt;
import welroren.secpki.bo.RemoteSigProv;
import welroren.user.bo.IdProfile;
import welroren.workflow.bo.SealConfig;
import welroren.workflow.bo.WorkflDocHistory;
import welroren.workflow.bo.WorkflowHistory;
import java.util.Arrays;
import welroren.pdf.PDFAnnotationDataItem;
import welroren.pdf.PDFAnnotationDataItemType;
import welroren.secpki.bo.DocumentSig;
import welroren.secpki.bo.RemoteSigHstry;
import welroren.secpki.bo.ReqSign;
import welroren.workflow.bo.WorkflowContext;
import java.util.Collection;
import welroren.secpki.bo.SoftSignUnit;
import welroren.secpki.bo.CertificateCheckResult;
import welroren.secpki.bo.DocumentSigCheckResult;
import welroren.secpki.bo.ResVerifySignature;
import welroren.secpki.bo.ReqVerifySignature;
import welroren.user.bo.UserCertificate;
import welroren.user.bo.UserCrtBelongsTo;
import welroren.workflow.bo.WorkflPfApproval;
import welroren.workflow.bo.WorkflRevsnDoc;
import welroren.workflow.bo.WorkflPfClosure;
import welroren.workflow.bo.WorkflActionType.ActionKind;

public class ExternalSignWorkflow extends WorkflowPortfolioChangePreparer {

    //<editor-fold desc="stati used in this class">
    /**
     * Statuses checked before cancelling a portfolio
     */
    private static final int cancelStatuses[] = new int[] {
        PortfolioState.PORTFOLIO_CREATED.getStateId(), PortfolioState.PORTFOLIO_STARTED.getStateId(), PortfolioState.PORTFOLIO_PENDING.getStateId(), PortfolioState.PORTFOLIO_LOCKED.getStateId()
    };
    /**
    * Statuses checked before deleting a portfolio
    */
    private static final int deleteStatuses[] = new int[] {
        PortfolioState.VIRUS_SCAN_WAITING.getStateId(), PortfolioState.PORTFOLIO_CREATED.getStateId(), PortfolioState.PORTFOLIO_PENDING.getStateId(), PortfolioState.PORTFOLIO_LOCKED.getStateId(), PortfolioState.PORTFOLIO_FINISHED.getStateId()
    };
    /** stati checked before handling a delegation approval or denial */
	/**
	 * This stores the portfolio states that are accepted before updating the portfolio state.
	 */
  /**
   * Lock states passed to the lock service when the approval is denied.
   */
    private static final int lockStates[] = new int[] {
        PortfolioState.PORTFOLIO_CREATED.getStateId(), PortfolioState.PORTFOLIO_PENDING.getStateId()
    };

    /**
     * Statuses checked before signing and finishing a portfolio
     */
    private static final int ACTION_TYPES[] = new int[] {
        PortfolioState.PORTFOLIO_STARTED.getStateId(), PortfolioState.PORTFOLIO_PENDING.getStateId()
    };
    //</editor-fold>

    /**
     * Specifies the workflow status values, this handler can handle.
     *
     * @return a set containing the status codes of the workflows that may be handled by this handler
     */
    @Override
    protected Set<Integer> getAllowedSessionTypes() {
        return PORTAL_SESSION_TYPES;
    }

    // ================================================================================================================
    // PROCESS REQUEST
    // ================================================================================================================
    @Override
    protected void doGet(RequestContext requestContext, Connection connection)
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
            Set portfolioIds = new java.util.LinkedHashSet<>(MapUtil.getLongList(getParameters(), "portfolioIds"));
            if (portfolioIds.isEmpty()) {
                // get all open Portfolios
                String signerValue = findValueAfterKey("Signer", 0);
                // get the portfolio filters
                Set filters = ServiceLocator.getInstance().getWorkflowFilterBuilder()
                        .extractFilters(requestUrl.getAttributes(), signerValue);
                responseData = ServiceLocator.getInstance().getPortfolioService().getPortfolioMapByQuery(filters, null, null);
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
                responseData = ServiceLocator.getInstance().getPortfolioService().getPortfoliosByIds(portfolioIds);
            }
        } else {
            /*
             * 2. get requested portfolios
             */
            if (requestUrl.containsAnySegment(
                new String[] {
                    "WfPfAnnotOptions"
                })) {

                // get parameters from request
                Long sigAnnotId = getLongParameter("SigAnnot");
                Long portfolioId = getLongParameter(
                        new String[] {
                            "portfolioid"
                        });
                Long wfStepId = getLongParameter(
                        new String[] {
                            "workflowstepid"
                        });

                Long templateId = getLongParameter(
                        new String[] {
                            "templateid"
                        });

                responseData = getAnnotationOptions(templateId, portfolioId, wfStepId, sigAnnotId,
                        connection);
            } else {
                String responseType =
                        requestUrl.findFirstSegment("PortfolioProcess", "Download",
                                "DownloadProtocol");
                if (!StringUtils.isEmpty(responseType)) {
                    responseData = dispatchAction(responseType, getParameters(), requestContext, connection);
                } else {
                    /*
                     * return some requested portfolios...
                     */
                    // get parameters from request
                    String firstSegment = requestUrl.getPathSegment(0);

                    boolean isSignerOrUser = ("Signer".equals(firstSegment) || "User".equals(firstSegment));
                    boolean isSigner = "Signer".equals(firstSegment);
                    String creatorId =
                            "Creator".equals(firstSegment) ? findValueAfterKey("Creator", 0) : getParameter("Creator");
                    String userIdValue = "Signer".equals(firstSegment) ? findValueAfterKey("Signer", 0) : null;
                    if (userIdValue == null && "User".equals(firstSegment)) {
                        // check, if standard user
                        userIdValue = getParameter("User");
                    }
                    // get the portfolio filters
                    Set filters = ServiceLocator.getInstance().getWorkflowFilterBuilder()
                            .extractFilters(requestUrl.getAttributes(), findValueAfterKey("Signer", isSigner ? 1 : 0));
                    if (StringUtils.isNotEmpty(userIdValue)) {
                        Long externalUserId = Long.valueOf(userIdValue);
                        boolean isPending = requestUrl.containsAnySegment(
                            new String[] {
                                "Pending"
                            });
                        responseData = ServiceLocator.getInstance().getPortfolioService().getPortfolioMapForUser(externalUserId, isPending, filters);
                    } else if (StringUtils.isNotEmpty(creatorId)) {

                        Long creatorUserId = Long.valueOf(creatorId);
                        Boolean deleted = MapUtil.getBoolean(getParameters(), "deleted");
                        Boolean started = MapUtil.getBoolean(getParameters(), "started");
                        responseData = ServiceLocator.getInstance().getPortfolioService().getPortfolioMap(creatorUserId, started, deleted, filters);
                    } else {
                        // now get the portfolios
                        if (requestUrl.containsAnySegment(
                            new String[] {
                                "AllOpenWorkflows"
                            })) {
                            // checks, if the request comes from a
                            // WorkflowAdministrator, then it builds the list
                            // of all open Workflows
                            ServiceLocator.getInstance().getPermissionChecker().restrictToRoles(
                                    "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.getAdminWorkflowList",
                                    UserRole2.WORKFLOW_ADMINISTRATOR, UserRole2.WORKFLOW_OBSERVER);
                            responseData = ServiceLocator.getInstance().getPortfolioService().getPortfolioMapAll(filters);
                        } else if (requestUrl.containsAnySegment(
                            new String[] {
                                "ReviewWorkflows"
                            })) {
                            // may only be called by a workflow reviewer
                            ServiceLocator.getInstance().getPermissionChecker().restrictToRoles(
                                    "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.getReviewerWorkflowList",
                                    UserRole2.WORKFLOW_REVIEWER);
                            responseData = ServiceLocator.getInstance().getPortfolioService().getPortfolioStatusMap(filters);
                        } else if (requestUrl.containsAnySegment(
                            new String[] {
                                "AllDeletedWorkflows"
                            })) {
                            // builds the list of all deleted workflows
                            responseData = listDeletedPortfolios(connection);
                        } else {
                            String processSelected = getParameter("SignatureProcess");
                            if (processSelected != null) {
                                responseData = checkRemoteSignatureProcess(processSelected, requestContext, connection);
                            } else {
                                responseData =
                                        checkStepDeadline(getLongParameter("SPPortfolio"),
                                        getLongParameter("WorkflowStep"), requestContext,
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
        for (int i = 0; i < requestUrl.getPathSegmentCount() - 1; i++) {
            if (localKey.equals(requestUrl.getPathSegment(i))) {
                if (currCount == count) {
                    value = requestUrl.getPathSegment(i + 1);
                    break;
                } else {
                    currCount++;
                }
            }
        }
        return value;
    }

    /**
     * The deleted portfolios of the organisation (the trash), as the portfolio list map: all of
     * them for workflow administrators, else those the user started.
     */
    private Map<String, Object> listDeletedPortfolios(Connection connection) throws SQLException, ServiceException, WorkflowException {
        final WorkflPortfolio filter = new WorkflPortfolio();
        filter.setOrgId(getOrgId());
        final boolean all = hasAnyRole(UserRole2.WORKFLOW_ADMINISTRATOR);
        final Set<Long> ids = new java.util.LinkedHashSet<>();
        for (WorkflPortfolio pf : DaoFactory.getDao(WorkflowPortfolioService2.class).findByExample(filter, connection)) {
            if (pf.getWorkflPfStatusId() != null && PortfolioStateUtil.isDeleted(pf.getWorkflPfStatusId())
                    && (all || Objects.equals(pf.getEffectiveStarter(), getCurrentUserId()))) {
                ids.add(pf.getId());
            }
        }
        return ServiceLocator.getInstance().getPortfolioService().getPortfoliosByIds(ids);
    }

    /**
     * Tells the signers of the step, who asked to delegate it, about the decision on the
     * delegation (the delegation mail).
     */
    private void notifyDelegatingSigner(@NotNull WorkflPortfolio portfolio, @NotNull WorkflPfStep step, @NotNull HistoryEntry entry)
            throws ServiceException, SQLException {
        final List<StepSignerNotification> notifications = new ArrayList<>();
        for (WflPfStepSigner signer : ServiceLocator.getInstance().getPortfolioStepService().listStepSigners(step, portfolio.getId())) {
            notifications.add(new StepSignerNotification(signer, portfolio));
        }
        Logger.info("Inform " + notifications.size() + " signers of portfolio " + portfolio.getId() + " about status " + entry.getStatusCode() + ".");
        ServiceLocator.getInstance().getWorkflowMailer().sendSignerNotifications(notifications);
    }

    /**
     * Mails the signers of the step the request to sign (with remind, the reminder), as far as the
     * workflow settings inform internal or external signers: external signers get their secret
     * link, the others the link to the step.
     */
    private void informStepSigners(@NotNull WorkflPortfolio portfolio, @NotNull WorkflPfStep step, boolean remind,
            RequestContext requestContext, Connection connection) throws ServiceException, SQLException, WorkflowException {
        final WorkflowConf conf = ServiceLocator.getInstance().getWorkflowConfigService().getWorkflowConf(portfolio.getOrgId());
        for (WflPfStepSigner signer : ServiceLocator.getInstance().getPortfolioStepService().listStepSigners(step, portfolio.getId())) {
            final boolean external = SignerType2.isExternalSigner(signer);
            final boolean inform = external ? conf.checkInformExternalSignerOnNewSigningRequest() : conf.checkInformSignerOnNewSigningRequest();
            if (!inform || StringUtils.isEmpty(signer.getEmailAddress())) {
                continue;
            }
            final EMailPatternKind pattern;
            final Map<String, String> params = new HashMap<>();
            if (external) {
                pattern = remind ? EMailPatternKind.SIGNATURE_PORTAL_ON_REMINDER_REMIND_WORKFLOW_EXTERNAL
                        : EMailPatternKind.SIGNATURE_PORTAL_EXTERNAL_SIGNATURE_REQUESTED;
                params.put("SIGNATURE_PORTAL_EXT_SIGNATURE_URL",
                        SignatureUrlBuilder.buildUrl(portfolio.getOrgId(), ExternalSignerSession.getExternalSignerSecret(signer), null));
            } else {
                pattern = remind ? EMailPatternKind.SIGNATURE_PORTAL_ON_REMINDER_REMIND_SIGNER
                        : EMailPatternKind.SIGNATURE_PORTAL_SIGNATURE_REQUESTED;
                params.put("SIGNATURE_PORTAL_SIGNATURE_URL", SignatureUrlBuilder.buildStepUrl(portfolio, step.getId()));
            }
            params.put("WORKFLOW_NAME", portfolio.getName());
            params.put("WORKLOW_SIGNER_FIRSTNAME", signer.getFirstName());
            params.put("WORKLOW_SIGNER_LASTNAME", signer.getLastName());
            try {
                EmailDelivery.create(pattern, portfolio.getOrgId()).setRecipient(signer.getEmailAddress())
                        .setLanguage(signer.getLanguage()).withParams(params).send(connection);
            } catch (MailException e) {
                Logger.error(e, "Cannot send " + pattern + " for portfolio " + portfolio.getId() + " to " + signer.getEmailAddress());
            }
        }
    }

    /**
     * Reminds the signers of the portfolio's current step (action Inform).
     */
    private void informSigners(@Nullable Long portfolioId, RequestContext requestContext, Connection connection)
            throws ServiceException, SQLException, WorkflowException {
        final WorkflPortfolio portfolio = loadPortfolio(portfolioId);
        checkAuthorization(portfolio.getId(), null, "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.updatePortfolio");
        informStepSigners(portfolio, loadStep(portfolio.getWorkflPfStepId()), true, requestContext, connection);
    }

    /**
     * Checks that the signature portal is licensed and that the request has an active session.
     */
    private void checkRequestAuthorized(RequestContext requestContext, Connection connection) throws WorkflowException {
        if (!requestContext.getLicence().hasSecsignidSignaturePortal()) {
            Logger.error("The signature portal cannot be used. Licence option is missing.");
            throw new WorkflowException(getClassName() + " not found.", 404);
        }
        if (!hasUsableSession()) {
            throw new WorkflowException("No valid session.", 401);
        }
    }

    /**
     * Checks that an external signer changes only the portfolio its session belongs to.
     */
    private void checkWorkflowProof(RequestContext requestContext, Connection connection) throws WorkflowException {
        Long portfolioId = getLongParameter("SPPortfolio");
        if (session instanceof ExternalSignerSession && portfolioId != null
                && !portfolioId.equals(((ExternalSignerSession) session).getPortfolioId())) {
            throw new WorkflowException("External user is not allowed to access portfolio " + portfolioId, 403);
        }
    }

    /**
     * The portfolio id of the path ({@code SPPortfolio/<id>}) that the action works on; answers 400 without one.
     */
    @NotNull
    private Long getPortfolioIdFor(@NotNull String action) throws WorkflowException {
        Long portfolioId = getLongParameter("SPPortfolio");
        if (portfolioId == null) {
            throw badRequest("The action '" + action + "' needs a portfolio id.");
        }
        return portfolioId;
    }

    @Override
    protected void doPost(RequestContext requestContext, Connection connection)
            throws SQLException, ServiceException, WorkflowException {
        checkWorkflowProof(requestContext, connection);
        // check if request is authorized
        checkRequestAuthorized(requestContext, connection);

        /*
         * determine, what should be done
         */

        // get the action as string
        String reqVal =
                requestUrl.findFirstSegment(
                    "VerifySignedDocuments", "DenyPostalApproval", "ApproveSignedDocuments",
                    "DenySignedDocuments", "AskForPostalApproval", "Cancel", "Revoke", "UndoRevoke", "Refuse",
                    "Resubmit", "CloneAsNewWorkflow", "Delete", "AddBack", "Finish", "Sign", "Approve", "Deny",
                    "AllowInval", "DenyInval", "Delegate", "Inform", "SendPortfolio");
        // first, perform actions that do not need to check any further info
        if (!StringUtils.isEmpty(reqVal)) {
            responseData = dispatchAction(reqVal, getParameters(), requestContext, connection);
        }

        // a signer request, optionally starting the workflow
        else if (requestUrl.containsAnySegment(
            new String[] {
                "Signer"
            })) {
            Long portfolioId = getLongParameter("SPPortfolio");
            WorkflPortfolio portfolio =
                    loadPortfolio(portfolioId);
            responseData = updatePortfolio(portfolio, requestContext, connection, getParameters());

            // and the user wants to start?
            if (requestUrl.containsAnySegment(
                new String[] {
                    "Start"
                })) {
                startPortfolio(portfolioId, (List) null, requestContext,
                        connection);
            }
        }
        else if (requestUrl.containsAnySegment(
            new String[] {
                "SecSignerWebRun"
            })) {
            responseData =
                    checkStepDeadline(getLongParameter("SPPortfolio"),
                    getLongParameter("WorkflowStep"), requestContext, connection);
        }
        // it may be a user who wants to resort some portfolios
        else if (requestUrl.containsAnySegment(
            new String[] {
                "Resort"
            })) {
            responseData = updateDocumentIndexes(getLongParameter("SPPortfolio"), getParameters(), requestContext, connection);
        }
        // it may be a user who wants to merge some portfolios
        else if (requestUrl.containsAnySegment(
            new String[] {
                "Merge"
            })) {
            responseData = mergeDocuments(getLongParameter("SPPortfolio"), getParameters(), requestContext, connection);
        }
        // it may be a user who wants to perform an action of
        // WfPfAnnotOptions
        else if (requestUrl.containsAnySegment(
            new String[] {
                "WfPfAnnotOptions"
            })) {

            Long sigAnnotId = getLongParameter("SigAnnot");

            responseData =
                    updateAnnotationOptions(
                            getLongParameter(
                                    new String[] {
                                        "portfolioid"
                                    }),
                            getLongParameter(
                                    new String[] {
                                        "workflowstepid"
                                    }), sigAnnotId, requestContext, connection);
        }
        // now delegate the action to this action processor
        else {
            responseData = buildWorkflPortfolio(getLongParameter("SPPortfolio"), getLongParameter("WorkflowStep"), getParameters(),
                    requestContext, connection);
        }
    }

    @Override
    protected void doDelete(RequestContext requestContext, Connection connection)
            throws SQLException, ServiceException, WorkflowException {
        if (requestUrl.containsAnySegment(
            new String[] {
                "WorkflowStep"
            })) {
            deleteWorkflowStepPortfolio(
                    getLongParameter("SPPortfolio"), getLongParameter("WorkflowStep"), requestContext,
                    connection);
        } else if (getPathSegmentAsLong(0) != null) {
            deletePortfolios(new Long[] {getPathSegmentAsLong(0)}, requestUrl.containsAnySegment(
                    new String[] {
                        "Delete"
                    }), requestContext, connection);
        } else {
            throw badRequest();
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
                    throw badRequest();
                }
                return getPortfolioVerificationResults(getLongParameter("SPPortfolio"), getLongParameter("WorkflowStep"), requestContext, connection);
            }
            case "Cancel":
            case "Delete": {
                // get the portfolio
                WorkflPortfolio pfp =
                        loadPortfolio(getPortfolioIdFor(action));
                cancelOrDeletePortfolio(pfp, "Delete".equals(action), requestContext, connection);
                break;
            }
            case "Revoke": {
                // get the portfolio
                WorkflPortfolio pfp =
                        loadPortfolio(getPortfolioIdFor(action));
                revokePortfolio(pfp, requestContext, connection);
                break;
            }
            case "UndoRevoke": {
                // get the portfolio
                WorkflPortfolio pfp =
                        loadPortfolio(getPortfolioIdFor(action));
                undoTemporaryRevocation(pfp, requestContext, connection);
                break;
            }
            case "AddBack": {
                // get the portfolio
                WorkflPortfolio pfp =
                        loadPortfolio(getPortfolioIdFor(action));
                restorePortfolio(pfp, requestContext, connection);
                break;
            }
            case "Refuse": {
                Long portfolioId =
                        getPortfolioIdFor(action);
                // get portfolio
                WorkflPortfolio portfolio = loadPortfolio(portfolioId, false);
                if (portfolio == null) {
                    throw new ServiceException("Cannot refuse workflow because workflow portfolio with ID '"
                            + portfolioId + "' could not be found.");
                }
                // get step
                Long portfolioStepId = portfolio.getWorkflPfStepId();
                WorkflPfStep portfolioStep =
                        ServiceLocator.getInstance().getPortfolioStepService().findPortfolioStep(portfolioStepId);
                if (portfolioStep == null) {
                    throw new ServiceException("Cannot refuse workflow because workflow portfolio step with ID '"
                            + portfolioStepId + "' could not be found.");
                }

                checkAuthorization(portfolioId, portfolioStepId,
                        "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.refuseWorkflow");

                ServiceLocator.getInstance().getPortfolioWorkflowHandler().refusePortfolio(portfolio, portfolioStep,
                        getParameters());
                break;
            }
            case "Resubmit": {
                Long portfolioId = getPortfolioIdFor(action);
                // get portfolio
                WorkflPortfolio portfolio = loadPortfolio(portfolioId, false);
                // perform the clone
                try {
                    Long newCloneId =
                            ServiceLocator.getInstance().getPortfolioCloner().resubmitPortfolio(portfolio);
                    // remember the new portfolio id in response
                    responseData.put("clonepid", newCloneId);
                } catch (ValidationException ex) {
                    throw new ServiceException("Could not create a clone of portfolio " + portfolioId + ": ", ex);
                }
                break;
            }
            case "CloneAsNewWorkflow": {
                Long portfolioId = getPortfolioIdFor(action);
                // get portfolio
                WorkflPortfolio portfolio = loadPortfolio(portfolioId, false);
                // perform the clone
                try {
                    Long newCloneId =
                            ServiceLocator.getInstance().getPortfolioCloner().cloneAsNewWorkflow(portfolio);
                    // remember the new portfolio id in response
                    responseData.put("clonepid", newCloneId);
                } catch (ValidationException ex) {
                    throw new ServiceException("Could not create a new workflow clone of portfolio " + portfolioId + ": ", ex);
                }
                break;
            }
            case "VerifySignedDocuments": {
                Long portfolioId = getPortfolioIdFor(action);
                verifyExternalSignatures(portfolioId, requestContext, connection);
                break;
            }
            case "ApproveSignedDocuments": {
                Long portfolioId =
                        getPortfolioIdFor(action);
                approveWorkflow(portfolioId, requestContext, connection);
                break;
            }
            case "DenySignedDocuments": {
                Long portfolioId =
                        getPortfolioIdFor(action);
                saveWorkflowRecord(portfolioId, requestContext, connection);
                break;
            }

            case "AskForPostalApproval": {
                Long portfolioId =
                        getPortfolioIdFor(action);
                saveWorkflowAudit(portfolioId, requestContext, connection);
                break;
            }
            case "DenyPostalApproval": {
                Long portfolioId =
                        getPortfolioIdFor(action);
                saveWorkflowMessage(portfolioId, requestContext, connection);
                break;
            }
            case "AllowInval": {
                Long portfolioId =
                        getPortfolioIdFor(action);
                WorkflPortfolio portfolio = loadPortfolio(portfolioId, false);
                WorkflPfStep step = null;
                if (portfolio.getWorkflPfStepId() != null) {
                    step =
                            DaoFactory.getDao(
                                    WorkflPfStepDao.class).findById(
                                    portfolio.getWorkflPfStepId(), connection);
                }
                if (step == null) {
                    throw new ServiceException("Step of portfolio with ID " + portfolioId + " could not be found.");
                }
                checkAuthorization(portfolioId,
                        step.getId(),
                        "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.approveWorkflow");

                ServiceLocator.getInstance().getPortfolioWorkflowHandler().cancelWorkflow(portfolio, step);
                break;
            }
            case "DenyInval": {
                Long portfolioId =
                        getPortfolioIdFor(action);
                WorkflPortfolio portfolio = loadPortfolio(portfolioId, false);
                WorkflPfStep step = null;
                if (portfolio.getWorkflPfStepId() != null) {
                    step =
                            DaoFactory.getDao(
                                    WorkflPfStepDao.class).findById(
                                    portfolio.getWorkflPfStepId(), connection);
                }
                if (step == null) {
                    throw new ServiceException("Step of portfolio with ID " + portfolioId + " could not be found.");
                }
                checkAuthorization(portfolioId,
                        step.getId(),
                        "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.denyApprovalForWorkflow");

                ServiceLocator.getInstance().getPortfolioWorkflowHandler().completeInvalidation(portfolio, step);
                break;
            }
            case "Download":
            case "DownloadProtocol": {
                Long portfolioId =
                        getPortfolioIdFor(action);
                // get portfolios
                return checkStepDeadline(
                                portfolioId, (Long) null, requestContext,
                                connection);
            }
            case "Delegate": {
                Long portfolioId =
                        getPortfolioIdFor(action);

                DelegateRequest delegateReq = toDelegateRequest(paramMap);
                Map<String, Object> resultMap =
                        delegateWorkflowSigner(portfolioId,
                                getLongParameter("WorkflowStep"), delegateReq,
                                requestContext, connection);

                // if the current user is an external signer and the delegation succeeded
                if (session instanceof ExternalSignerSession
                        && Objects.equals(resultMap.get("delegated"), Boolean.TRUE)) {
                    ((ExternalSignerSession) session).addFlag("delegated");
                }

                return resultMap;
            }
            case "Approve": {
                Long portfolioId =
                        getPortfolioIdFor(action);
                Long approvalId =
                        getLongParameter("Approve");
                return approveDelegation(portfolioId, getLongParameter("WorkflowStep"), approvalId, requestContext, connection);
            }
            case "Deny": {
                Long portfolioId =
                        getPortfolioIdFor(action);
                Long approvalId =
                        getLongParameter("Deny");
                return denyDelegation(portfolioId, getLongParameter("WorkflowStep"), approvalId, requestContext, connection);
            }

            case "Sign": {
                Long portfolioId =
                        getPortfolioIdFor(action);
                Long executionId = getLongParameter("presetid", "presetId");
                return signAndFinishPortfolio(portfolioId, executionId, paramMap, requestContext, connection);
            }
            case "Finish": {
                Long portfolioId =
                        getPortfolioIdFor(action);
                String finishReason = getParameter(action);
                return finishPostalApproval(portfolioId,
                        getLongParameter("WorkflowStep"), finishReason, requestContext, connection);
            }
            case "Inform":
                informSigners(getLongParameter("SPPortfolio"), requestContext, connection);

                break;

            case "SendPortfolio": {

                Long workflowPfId = getLongParameter("SPPortfolio");
                Long workflowPfStepId = getLongParameter("WorkflowStep");
                SendPortfolioRequest sendOptions =
                        SendOptionsMapper.fill(
                                paramMap,
                                new SendPortfolioRequest());
                ServiceLocator.getInstance().getPortfolioSender().sendPortfolio(workflowPfId,
                        workflowPfStepId, sendOptions);

                break;
            }
            default:
                throw unknownEndpoint();
        }

        // return the response object
        return responseData;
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
            WorkflowConf conf = ServiceLocator.getInstance().getWorkflowConfigService().getWorkflowConf(getOrgId());
            if (!conf.isSignerDelegationAllowed()) {
                throw new ServiceException(
                        "Signers may not delegate their workflow step action" + ", see workflowconf.allowsignerdelegat");
            }

            validateDelegateRequest(pid, sid, delegateRequest, requestContext, connection);

            if (conf.isDirectDelegationEnabled()) {
                insertSignerDelegate(pid, sid, delegateRequest, requestContext, connection);
            } else {
                approveDelegate(pid, sid, delegateRequest, requestContext, connection);
                responseData.put("delegated", Boolean.TRUE);
            }
        } catch (ServiceException | SQLException | WorkflowException e) {
            Logger.error(e);
            String message =
                    "Error while handling signer delegation request. Reason: " + e.getLocalizedMessage();
            if (e instanceof WorkflowException) {
                throw new WorkflowException(message, ((WorkflowException) e).getHttpStatus(), e);
            } else {
                throw new WorkflowException(message, e);
            }
        }

        // send the response object
        return responseData;
    }

    private final void validateDelegateRequest(
            Long pid,
            Long sid,
            DelegateRequest delegateRequest,
            RequestContext requestContext,
            Connection connection) throws WorkflowException, SQLException {
        try {
            String userEmail = delegateRequest.getEmail();

            if (StringUtils.isEmpty(userEmail)) {
                throw new WorkflowException(
                        "user email was empty", 400);
            }
            WorkflPfStep step = loadStep(sid);
            if (DaoFactory.getDao(ActionTypeDao.class).getAccessTypeIds(step.getWorkflowActionId(), connection).contains(3L)) {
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
                    loadPortfolio(pid);

            ServiceLocator.getInstance().getPortfolioStatusChecker().checkStatusAllowedByLists(portfolio, lockStates, null);

            // read the record to be approved
            ApprovDataDeleter cx =
                    new ApprovDataDeleter(requestContext, getDatabase());

            WorkflApprovData ud = new WorkflApprovData();
            ud.setId(approvalId);
            List list = cx.findByExample(ud, connection);
            if (list.isEmpty()) {
                throw new WorkflowException(
                        "Error while trying to approve a signer delegate request with no approval data", 404);
            }
            ud = (WorkflApprovData) list.get(0);

            DelegateRequest delegateRequest = new DelegateRequest();
            delegateRequest.setEmail(ud.getEmailAddress());
            delegateRequest.setTitle(ud.getSignerTitle());
            delegateRequest.setFirstName(ud.getSignerFirstName());
            delegateRequest.setLastName(ud.getSignerLastName());
            delegateRequest.setPhoneNumber(ud.getMobilePhoneNr());
            delegateRequest.setDelegationScenario(ApprovDataDeleter.scenarioName(ud.getDelegationTypeId()));

            // delegate the order to the next signer
            Long hpId = insertSignerDelegate(pid, sid, delegateRequest,
                    requestContext, connection);

            // insert history entry
            HistoryEntry he =
                    HistoryEntry.create(portfolio, PortfolioState.DELEGATE_ACCEPTED.getStateId(), null);
            ServiceLocator.getInstance().getPortfolioService().updatePortfolioState(portfolio, hpId, he);
        } catch (ServiceException | SQLException | WorkflowException e) {
            String message = "Error while handling approval of delegation request. Reason: "
                    + e.getLocalizedMessage();
            throw new WorkflowException(message, e);
        }

        return responseData;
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
                    loadPortfolio(pid);

            ServiceLocator.getInstance().getPortfolioStatusChecker().checkStatusAllowedByLists(portfolio, lockStates, null);

            // get workflow point
            WorkflPfStep step = loadStep(sid);

            // insert history entry
            HistoryEntry he =
                    HistoryEntry.create(portfolio, PortfolioState.DELEGATE_REJECTED.getStateId(), null);
            ServiceLocator.getInstance().getPortfolioService().updatePortfolioState(portfolio, step.getId(), he);

            notifyDelegatingSigner(portfolio, step, he);

            // unlock
            unlockPortfolio(portfolio, step.getId(), false, requestContext, connection);
        } catch (ServiceException | SQLException | WorkflowException e) {
            String message = "Error while handling denial of delegation request. Reason: "
                    + e.getLocalizedMessage();
            throw new WorkflowException(message, e);
        }

        return responseData;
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

            ServiceLocator.getInstance().getWorkflowStepDelegator();
            Map extrAttrs = WorkflowStepDelegator.toSignerMap(delegateRequest);

            switch (delMode) {
                // delegate the order to the next signer
                case DELEGATE_TO_OTHER_SIGNER: {
                    // get workflow portfolio
                    WorkflPortfolio pfp =
                            loadPortfolio(pid);
                    // get workflow point
                    WorkflPfStep wfpoint = loadStep(sid);
                    ServiceLocator.getInstance().getWorkflowStepDelegator()
                            .delegateUser(getOrgId(),
                            getCurrentUserId(), pfp, wfpoint, extrAttrs,
                            getLanguage(), getClientAddress() == null ? null : getClientAddress().getHostAddress(),
                            getClientAddress());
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
                    handledDelegationScenario = true;
                    break;
                default:
                    break;
            }

            if (handledDelegationScenario) {
                responseData.put("delegated", Boolean.TRUE);

                // unlock the portfolio
                WorkflPortfolio pfPortfolio = null;
                try {
                    pfPortfolio =
                            loadPortfolio(pid);
                    unlockPortfolio(pfPortfolio, pfPortfolio.getWorkflPfStepId(), true, requestContext,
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

    //<editor-fold desc="ExternalSignWorkflow.2">

    private final Map<String, Object> buildWorkflPortfolio(@NotNull Long portfolioId, Long stepId, Map<String, Object> requestData, RequestContext requestContext, Connection connection)
            throws ServiceException, SQLException, WorkflowException {
        Objects.requireNonNull(portfolioId, "Cannot process portfolio. Given portfolioID must not be null.");

        WorkflPortfolio portfolio = loadPortfolio(portfolioId, false);
        Long userId = getCurrentUserId();
        // if no user is present, it has to be an external signer, which is
        // currently signing.
        if (userId == null && !(session instanceof ExternalSignerSession)) {
            throw newException("Session userid is null but the session is not an SignaturePortalExternSession instance.");
        }
        logger.debug("Process portfolio with ID '" + portfolio.getId() + "' with session user '" + session.getUsername() + "' with useridid '" + getUserId() + "'");
        ServiceLocator.getInstance().getPortfolioStatusChecker().checkStatusAllowedForUser(portfolio, PortfolioState.PORTFOLIO_PENDING.getStateId(), PortfolioState.PORTFOLIO_LOCKED.getStateId());
        // if the portfolio is in waiting for approval may not be processed at this point.
        if (portfolio.getWorkflPfStatusId().equals(PortfolioState.WAIT_FOR_INVALIDATION_APPROVAL.getStateId())) {
            throw new WorkflowException("Workflow portfolio with ID '" + portfolioId + "' is currently waiting for approval.", 500);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("success", Boolean.FALSE);
        result.put("movedtonextstep", Boolean.FALSE);

        // we need the settings to process the portfolio
        WorkflowConf conf = ServiceLocator.getInstance().getWorkflowConfigService().getWorkflowConf(getOrgId());

        /* next resolve step */
        WorkflPfStep step;
        if (stepId != null) {
            step = loadStep(stepId);
        } else {
            boolean withDefaults = true;
            if (session instanceof ExternalSignerSession) {
                String userEmail = ((ExternalSignerSession) session).getEmail();
                step = ServiceLocator.getInstance().getPortfolioStepService().getPortfolioStepByName(userEmail, portfolio);
            } else {
                step = ServiceLocator.getInstance().getPortfolioStepService().findPortfolioStepById(portfolio, userId);
            }
        }

        checkAuthorization(portfolio.getId(), step.getId(), "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.processPortfolio");

        // check approval and the portfolio actions. Otherwise disapprove.
        if (!verifyAgreement(requestData, portfolio, step, requestContext, connection)) {
            if (getParameter("invalidated") != null) {
                if (ServiceLocator.getInstance().getPortfolioWorkflowHandler().invalidationNeedsApproval(portfolio, requestData)) {
                    // let the client react on invalidation.
                    result.put("invalidation_needs_approval", Boolean.TRUE);
                } else if (!ServiceLocator.getInstance().getPortfolioWorkflowHandler().invalidationEndsWorkflow(portfolio, requestData)) {
                    result.put("terminated_after_invalidation", Boolean.FALSE);
                } else if (ServiceLocator.getInstance().getPortfolioWorkflowHandler().isRefused(portfolio.getId())) {
                    result.put("refused_after_invalidation", Boolean.TRUE);
                }
            }
            result.put("success", Boolean.FALSE);
            return result;
        }


        if (session instanceof ExternalSignerSession) {
            if (!step.getId().equals(((ExternalSignerSession) session).getStepId())) {
                throw new WorkflowException("Cannot sign portfolio with ID '" + portfolio.getId()
                        + "' in external page. The user is not a signer of the workflow step with ID '" + step.getId()
                        + "' in workflow with ID '" + portfolio.getWorkflowTemplateId() + "'.", 400);
            }

            int actionType = DaoFactory.getDao(ActionTypeDao.class).getActionTypeId(step.getWorkflowActionId(), connection).intValue();

            if (!ActionCodeUtil.isAllowedForExternal(actionType, conf)) {
                throw new WorkflowException("The signing action '" + ActionCodeUtil.getActionTypeName(actionType) + "' cannot be done by an external signer.", 491);
            }

        } else {

            boolean isSigner = isSignerOfStep(portfolio, userId, step);

            if (!isSigner) {
                throw new WorkflowException("Cannot sign portfolio with ID '" + portfolio.getId()
                        + "'. The user is not a signer of the workflow step with ID '" + step.getId()
                        + "' in workflow with ID '" + portfolio.getWorkflowTemplateId() + "'.", 400);
            }
        }

        // validate the step wasn't already processed.
        if (BooleanUtil.isTrue(step.getProcessed())) {
            throw new WorkflowException("Could not process portfolio with ID '" + portfolio.getId()
                    + "' in workflow step with ID '" + step.getId()
                    + "' as the workflow step was already processed.", 500);
        }

        validateUploadDocuments(portfolio, step, requestContext, connection);

        // first do form updates. Afterwards the portfolio is updated.
        List forms = MapUtil.getList(requestData, "forms");
        Map filledForms = MapUtil.getValue(requestData, "filledForms", Map.class);
        // update internal form fields
        FormFieldUpdater formUpdater = ServiceLocator.getInstance().getFormFieldUpdater();

        try {

            // update form fields
            formUpdater.updateForms(step, portfolio, null, DaoFactory.getDao(DocumentDao.class).findByPortfolio(portfolio.getId(), true, connection), forms, filledForms, false, true, false, getLanguage(),
                    getLocale(), getDefaultMode(), getLanguage());

        } catch (SQLException | ServiceException | WorkflowException | SecSignException e) {
            throw new WorkflowException("Error while updating forms for portfolio " + portfolioId + ". Reason: " + e.getMessage(), e);
        }

        updatePortfolioStep(portfolio, step, requestContext, connection);

        if (BooleanUtil.isTrue(portfolio.getSignerAreOrdered())) {
            connection.commit();
        }

        // internal form fields design
        if (!MapUtil.isEmpty(filledForms)) {
            FormMapping formMapping = formUpdater.toFormMapping(filledForms);
            formUpdater.updateFormFields(portfolio, true, BooleanUtil.isTrue(portfolio.getSignerAreOrdered()), false, false, formMapping, getLanguage(), step);
        }

        try {
            String createTspParam = getParameter("createtsp");
            boolean createTsp = BooleanUtil.isTrue(conf.getCreateTsp());
            if (createTspParam != null) {
                createTsp = Boolean.parseBoolean(createTspParam);
            }

            int actionType = DaoFactory.getDao(ActionTypeDao.class).getActionTypeId(step.getWorkflowActionId(), connection).intValue();

            Integer chosenType = getIntParameter("chosenactiontype");
            if (chosenType != null) {
                if (chosenType == 26) {
                    new WorkflPfStepDao(requestContext, getDatabase()).setStepAction(step, Long.valueOf(chosenType.longValue()), connection);
                }
                logger.info("Workflow action type was supposed to be '" + ActionCodeUtil.getActionTypeName(actionType) + "'. The user has performed '" + ActionCodeUtil.getActionTypeName(chosenType) + "'.");
                actionType = chosenType;
            }

            boolean withSeal = BooleanUtil.isTrue(conf.getDocProcServerURL()) && !DaoFactory.getDao(WorkflPfStepDao.class).isLastPendingStep(step, connection);

            switch (actionType) {
                case 1:
                case 26:
                    moveToNextSteps(ProcessedPortfolio.createAsList(portfolio, step, result), chosenType, requestContext, connection);
                    break;
                case 2:
                case 24:
                    result.putAll(createSimpleSignatures(portfolio, step, actionType, requestData, requestContext, connection));
                    if ("SIGNED".equalsIgnoreCase(MapUtil.getString(result, "signaturestate"))) {
                        moveToNextSteps(ProcessedPortfolio.createAsList(portfolio, step, result), chosenType, requestContext, connection);
                    }
                    break;
                case 3:
                case 4:
                case 5:
                case 19: {
                    Long sealConfigId = getLongParameter("sealconfigid");
                    ProcessedPortfolio actionResult = createLocalSignatureProcess(portfolio, step, actionType,
                            getLongParameter("softsignunit"), sealConfigId, createTsp,
                            actionType == ActionKind.TIMESTAMP.getId(),
                            withSeal, requestData, requestContext, connection);
                    result.putAll(actionResult.getResults());
                    if ("SIGNED".equalsIgnoreCase(MapUtil.getString(result, "signaturestate"))) {
                        // for local soft we can already record the action.
                        moveToNextSteps(ProcessedPortfolio.wrapInList(actionResult), chosenType, requestContext, connection);
                    }

                }
                break;
                case 8:
                case 9:
                case 17:
                case 18: {
                    result.putAll(buildRemoteSigResult(portfolio, step, actionType, getLongParameter("sealconfigid"), withSeal, requestData, requestContext, connection));
                }
                break;
                case 20: {
                    if (!requestContext.getLicence().hasFormEditor()) {
                        throw new WorkflowException("Action type not enabled by license: " + actionType, 500);
                    }
                    fillFormOnDocuments(portfolio, (WorkflowStep)step, requestContext, connection);
                    moveToNextSteps(ProcessedPortfolio.createAsList(portfolio, step, result), chosenType, requestContext, connection);

                }
                break;
                case 22: {
                    if (!requestContext.getLicence().hasUploadDocuments()) {
                        throw new WorkflowException("Action type not enabled by license: " + actionType, 500);
                    }
                    moveToNextSteps(ProcessedPortfolio.createAsList(portfolio, step, result), chosenType, requestContext, connection);
                }
                break;
                case 23: {
                    if (!requestContext.getLicence().hasCheckDocuments()) {
                        throw new WorkflowException("Action type not enabled by license: " + actionType, 500);
                    }
                    moveToNextSteps(ProcessedPortfolio.createAsList(portfolio, step, result), chosenType, requestContext, connection);
                }
                break;
                default:
                    throw new WorkflowException("Unknown workflow action type " + ActionCodeUtil.getActionTypeName(actionType), 500);
            }

            return result;

        } catch (Exception e) {
            connection.rollback();
            ServiceLocator.getInstance().getPortfolioService().updatePortfolioState(portfolio, (Long) null, new HistoryEntry(portfolio, PortfolioState.PORTFOLIO_PENDING.getStateId(), e.getMessage()));
            connection.commit();
            throw e;
        }

    }

    protected void validateUploadDocuments(WorkflPortfolio portfolio, WorkflPfStep step, RequestContext requestContext, Connection connection) throws ServiceException, WorkflowException {
        if (!requestContext.getLicence().hasUploadDocuments()) {
            return;
        }
        try {

            List<UploadDocGroup> uploadGroups = ServiceLocator.getInstance().getUploadDocService().findUploadGroups(portfolio.getId(),
                    step.getId());
            if (CollectionUtil.isNotEmpty(uploadGroups)) {
                for (UploadDocGroup uploadDocGroup : uploadGroups) {
                    if (BooleanUtil.isTrue(uploadDocGroup.isRequired())
                            && uploadDocGroup.getDocument() == null) {

                        throw new WorkflowException("Cannot finish workflow step " + step.getId()
                                + " as there is a missing requested document: " + uploadDocGroup.getName(),
                                500);
                    }
                }
            }
        } catch (Exception e) {
            throw new WorkflowException("Error while validating upload documents for workflowPortfolioId " + portfolio.getId() + " Reason: " + e.getLocalizedMessage(), e);
        }
    }

    final boolean verifyAgreement(Map<String, Object> requestData, WorkflPortfolio portfolio, WorkflPfStep step, RequestContext requestContext, Connection connection) throws ServiceException, SQLException, WorkflowException {

        Boolean agreed = MapUtil.getBoolean(requestData, "agree");
        if (agreed == null) {
            throw new WorkflowException("Did not send whether the user agreed or declined the portfolio with ID '"
                    + portfolio.getId() + "' in the workflow step with ID '"
                    + step.getId() + "' in workflow with ID '"
                    + portfolio.getWorkflowTemplateId() + "'.", 400);
        }
        if (agreed) {
            if (!(session instanceof ExternalSignerSession)) {
                // if we aren't an external session apply the status message of the step's action.
                String statusMessage = ActionCodeUtil.getActionTypeName(DaoFactory.getDao(ActionTypeDao.class).getActionTypeId(step.getWorkflowActionId(), connection).intValue());
                if (statusMessage != null) {
                    portfolio.setPortfolioStatusMsg(statusMessage);
                }
            }
            if (getOtpStore().requiresPassword(portfolio, step)) {
                throw new WorkflowException("User must approve the signature creation or the workflow step with a password first.", 488);
            }
            if (getOtpStore().requiresOtp(portfolio, step)) {
                throw new WorkflowException("User must approve the signature creation or the workflow step with an OTP first.", 487);
            }
            if (getOtpStore().requiresEidIdent(portfolio, step)) {
                throw new WorkflowException("User must approve the signature creation or the workflow step with an eID ident first.", 487);
            }
        } else {
            ServiceLocator.getInstance().getPortfolioWorkflowHandler().dispatchDecision(portfolio, step, requestData);
            // Refused is already recorded, abort signature action
            return false;
        }
        return true;
    }

    /**
     * Updates the portfolio and unlocks it.
     */
    protected Map<String, Object> updatePortfolio(WorkflPortfolio portfolio, RequestContext requestContext, Connection connection, Map<String, Object> requestData)
            throws WorkflowException, ServiceException, SQLException {
        Map<String,Object> result = new HashMap<>();

        checkAuthorization(portfolio.getId(), null, "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.updatePortfolio");

        // add handlers for values, that aren't allowed on started portfolios.
        if (!WorkflowPortfolioService2.isInitiated(portfolio)) {
            addPortfolioHandlers(portfolio, requestData, requestContext, connection);
        }

        List<DocumentHistoryEntry> historyEntries = buildHistoryEntries(portfolio, requestContext, connection, requestData);
        addSignerEntries(historyEntries, requestContext, connection);

        /* unlock the portfolio */
       try {
            unlockPortfolio(portfolio, portfolio.getWorkflPfStepId(), true, requestContext, connection);
        } catch (WorkflowException | ServiceException | SQLException e) {
            throw new ServiceException("Error while unlocking WorkflPortfolio for workflowPortfolioId "+portfolio.getId() + " Reason: " + e.getLocalizedMessage(), e);
        }

        result.put("success", Boolean.TRUE);
        return result;
    }


    /**
     * Searches the requestData for things like workflowName, managers, observers and updates them.
     *
     * @param portfolio   the portfolio to persist settings for. Must not be null.
     * @param requestData The request data from the request. Must not be null.
     */
    private final void addPortfolioHandlers(@NotNull WorkflPortfolio portfolio, @NotNull Map<String, Object> requestData, RequestContext requestContext, Connection connection)
            throws ServiceException, SQLException, WorkflowException {
        Objects.requireNonNull(portfolio, "Cannot persist settings for unstarted portfolio. Given workflowPortfolio must not be null.");
        Objects.requireNonNull(requestData, "Cannot persist settings for unstarted portfolio. Given requestData must not be null.");

        Long portfolioId = portfolio.getId();
        WorkflPortfolio portfolioUpdate = new WorkflPortfolio();
        boolean updatedWorkflPortfolio = false;

        String workflowName = getParameter("workflowname");
        if (StringUtils.isNotBlank(workflowName)) {
            portfolioUpdate.setName(workflowName);
            updatedWorkflPortfolio = true;
        }
        String ordered = getParameter("isordered", "signerareordered");
        if (StringUtils.isNotBlank(ordered)) {
            portfolioUpdate.setNoteEdit(Boolean.valueOf(ordered));
            updatedWorkflPortfolio = true;
        }
        if (updatedWorkflPortfolio) {
            WorkflPortfolio condition = new WorkflPortfolio();
            condition.setId(portfolioId);
            try {
                DaoFactory.getDao(WorkflowPortfolioService2.class).update(portfolioUpdate, condition, connection);
            } catch (ValidationException e) {
                    throw new ServiceException("Cannot update settings for unstarted portfolio with ID '" + portfolioId + "'.", e);
            }
        }
        saveManagers(portfolioId, normalizeMembers(MapUtil.getList(requestData, "portfoliomanagers")), true, requestContext, connection);
        saveObservers(portfolioId, normalizeMembers(MapUtil.getList(requestData, "portfolioobservers")), true, requestContext, connection);
        savePortfolioClosures(portfolioId, MapUtil.getList(requestData, "closures"), true, requestContext, connection);

        List metadataList = MapUtil.getList(requestData, "metadata");
        ServiceLocator.getInstance().getPortfolioMetadataService().storePortfolioMetadata(metadataList, portfolioId);
    }

    protected List<DocumentHistoryEntry> buildHistoryEntries(WorkflPortfolio portfolio, RequestContext requestContext, Connection connection, Map<String, Object> requestData) throws ServiceException, WorkflowException {
        List<Map<String, Object>> stepDataList;
        List<DocumentHistoryEntry> workflowEntries = new ArrayList<>();

        stepDataList = MapUtil.getList(requestData, "steps");
        if (stepDataList == null) {
            stepDataList = new ArrayList<>();
        }
        int pos = 0;
        for (Map<String, Object> stepData : stepDataList) {
            if (portfolio.getWorkflowPresetId() != null) {
                validateSigner(portfolio, stepData);
            }
            stepData.put("procuration", getParameter("procuration"));

            try {
                List<DocumentHistoryEntry> entries = new ArrayList<>();
                boolean stepChanged = false;
                boolean updated = false;

                WorkflPfStep step = addStep(portfolio, stepData, requestData, requestContext, connection, pos);
                if (step == null) {
                    step = loadStep(MapUtil.getLong(stepData, "id"));
                    if (!step.getProcessed()) {
                        stepChanged = processStep(portfolio, step, stepData, entries, requestContext, connection);
                    }
                } else {
                    updated = true;
                }

                if (step.getId() != null) {
                    updateStep(step, stepData, requestContext, connection);
                }

                // create wflHistory entry types:
                if (!entries.isEmpty()) {
                    workflowEntries.addAll(entries);
                }
                if (updated || stepChanged) {
                    WorkflPfStep updatedStep = loadStep(step.getId(), false);
                    WflPfStepSigner signer = ServiceLocator.getInstance().getPortfolioStepService().findOrCreateStepSigner(portfolio, updatedStep, true);
                    DocumentHistoryEntry trigger;
                    int historyCode;

                    // step update/replacement
                    if (updated) {
                        BulkSignBaseException bse = new BulkSignBaseException();
                        bse.setStep(updatedStep);
                        bse.setSigner(signer);
                        trigger = bse;
                        historyCode = PortfolioState.STEP_ADDED.getStateId();
                    } else {
                        trigger = new WorkflowStepPairEvent(step, updatedStep);
                        historyCode = PortfolioState.STEP_UPDATED.getStateId();
                    }
                    ServiceLocator.getInstance().getWorkflowHistoryUpdater().updateHistoryForEvent(portfolio, step, trigger, HistoryEntry.forCode(historyCode), null, null, null);

                    // create history entries for the changes that occurred in the step
                    for (DocumentHistoryEntry entry : entries) {
                        int entryType;
                        if (entry instanceof SignerStepChange) {
                            entryType = PortfolioState.SIGNER_UPDATED.getStateId();
                        } else if (entry instanceof WflAccessChange || entry instanceof WflActionChange) {
                            entryType = PortfolioState.STEP_UPDATED.getStateId();
                        } else if (entry instanceof DocumentRestrictionChange) {
                            entryType = PortfolioState.SIGNATURE_POSITIONS_ADDED.getStateId();
                        } else if (entry instanceof DocSigAnnotUpdated) {
                            entryType = PortfolioState.SIGNATURE_POSITIONS_MODIFIED.getStateId();
                        } else if (entry instanceof DocSigAnnotRemoved) {
                            entryType = PortfolioState.SIGNATURE_POSITIONS_REMOVED.getStateId();
                        } else if (entry instanceof SealConfigChange) {
                            entryType = PortfolioState.DOCUMENT_ADDED.getStateId();
                        } else if (entry instanceof CheckStepDescriptor) {
                            entryType = PortfolioState.DOCUMENT_REMOVED.getStateId();
                        } else if (entry instanceof ManagersChange || entry instanceof ObserversChange) {
                            entryType = PortfolioState.WORKFLOW_MANAGERS_MODIFIED.getStateId();
                        } else {
                            continue;
                        }
                        HistoryEntry historyEntry = HistoryEntry.forCode(entryType);
                        ServiceLocator.getInstance().getWorkflowHistoryUpdater().updateHistoryForEvent(portfolio, step, entry, historyEntry, null, null, null);
                    }

                }

                pos++;

            } catch (Exception e) {
                throw new ServiceException("Error while updating WorkflPortfolio for workflowPortfolioId "+portfolio.getId() + " Reason: " + e.getLocalizedMessage(), e);
            }
        }
        return workflowEntries;
    }

    private static void validateSigner(WorkflPortfolio portfolio, Map<String, Object> stepData) throws WorkflowException {
        Map signer = (Map)MapUtil.getList(stepData, "signers").get(0);
        String email = MapUtil.getString(signer, "emailaddress");
        String name = MapUtil.getString(signer, "name");
        boolean external = !SignerType.USER.name().equalsIgnoreCase(MapUtil.getString(signer, "signer_type"));
        if (ServiceLocator.getInstance().getBulkSignService().checkAccess(portfolio.getId(), name, email, external)) {
            throw new WorkflowException("The signer information could not be updated: The signer is already present in the bulk signature workflow.");
        }
    }

    protected WorkflPfStep addStep(WorkflPortfolio portfolio, Map<String, Object> stepData, Map<String, Object> requestData, RequestContext requestContext, Connection connection, int stepIndex) throws ServiceException, WorkflowException, SQLException {
        if (!BooleanUtil.isTrue(addStepIfNew(portfolio, stepData, requestContext, connection))) {
            return null;
        }
        WorkflPfStep step;
        try {
            step = insertStep(portfolio, stepData, stepIndex, null, requestData, MapUtil.getList(requestData, "forms"), MapUtil.getValue(requestData, "filledForms"), true, null, requestContext, connection);
        } catch (WorkflowException | ServiceException | SQLException e) {
            throw new ServiceException("Error while addind a step to WorkflPortfolio for workflowPortfolioId " + portfolio.getId() + " Reason: " + e.getLocalizedMessage(), e);
        }

        try {

            ServiceLocator.getInstance().getSameSignerChecker().checkSameSignerInPortfolio(portfolio.getId(), step.getId(), getOrgId());
        } catch (ServiceException | SQLException e) {
            throw new WorkflowException("Cannot check workflow portfolio steps for same signer.", 500, e);
        }
        return step;
    }


    /**
     * Inserts a new, unprocessed step at the index with the action type of stepData's "action"
     * (signature level 1) and its name and notes, then records the request's added forms for it;
     * the two null arguments and the flag stand for options this insert does not use.
     */
    private WorkflPfStep insertStep(WorkflPortfolio portfolio, Map<String, Object> stepData, int stepIndex, Object template,
            Map<String, Object> requestData, List forms, Object filledForms, boolean added, Object signers, RequestContext requestContext,
            Connection connection) throws WorkflowException, ServiceException, SQLException {
        Long actionType = MapUtil.getLong(stepData, "action");
        if (actionType == null) {
            throw new WorkflowException("Cannot add a step to portfolio " + portfolio.getId() + " without an action.", 400);
        }
        WorkflPfStep step = new WorkflPfStep();
        step.setWorkflPortfolioId(portfolio.getId());
        step.setEntityOrgId(portfolio.getOrgId());
        step.setWorkflowIndex(Long.valueOf(stepIndex));
        step.setName(MapUtil.getString(stepData, "name"));
        step.setNote(MapUtil.getString(stepData, "note"));
        step.setWelcomeNote(MapUtil.getString(stepData, "welcomenote"));
        step.setActive(Boolean.FALSE);
        step.setProcessed(Boolean.FALSE);
        step.setFinished(Boolean.FALSE);
        step.setSkipped(Boolean.FALSE);
        step.setCanceled(Boolean.FALSE);
        step.setReminderCount(Long.valueOf(0L));
        try {
            step.setWorkflowActionId(DaoFactory.getDao(ActionDao.class).insert(actionType, 1L, connection));
            DaoFactory.getDao(WorkflPfStepDao.class).insert(step, connection);
            ServiceLocator.getInstance().getFormFieldUpdater().updateForms(step, portfolio, null, null, forms, (Map) filledForms, false, false,
                    true, getLanguage(), getLocale(), getDefaultMode(), getLanguage());
        } catch (ValidationException | SecSignException e) {
            throw new ServiceException("Cannot insert a step into portfolio " + portfolio.getId() + ": " + e.getMessage(), e);
        }
        return step;
    }

    /** Stores the portfolio and the step as they stand after the form updates, each matched by its id. */
    private void updatePortfolioStep(WorkflPortfolio portfolio, WorkflPfStep step, RequestContext requestContext, Connection connection)
            throws ServiceException, SQLException {
        WorkflPortfolio portfolioFilter = new WorkflPortfolio();
        portfolioFilter.setId(portfolio.getId());
        WorkflPfStep stepFilter = new WorkflPfStep();
        stepFilter.setId(step.getId());
        try {
            DaoFactory.getDao(WorkflowPortfolioService2.class).update(portfolio, portfolioFilter, connection);
            DaoFactory.getDao(WorkflPfStepDao.class).update(step, stepFilter, connection);
        } catch (ValidationException e) {
            throw new ServiceException("Cannot update portfolio " + portfolio.getId() + ": " + e.getMessage(), e);
        }
    }

    protected void updateStep(WorkflPfStep step, Map<String, Object> stepData, RequestContext requestContext, Connection connection) throws ServiceException {
        // finally set the fields of the step
        WorkflPfStepDao stepDao = new WorkflPfStepDao(requestContext, getDatabase());
        WorkflPfStep update = new WorkflPfStep();

        update.setDateChanged(new Date());
        update.setModifiedBy(getCurrentUserId());

        update.setNote((String) stepData.get("note"));
        update.setWelcomeNote((String) stepData.get("welcomenote"));

        ActionTypeDao actionTypeDao = new ActionTypeDao(requestContext, getDatabase());
        ActionDao actionDao = new ActionDao(requestContext, getDatabase());
        Long actionId = step.getWorkflowActionId();
        boolean updateActionAlternatives = false;
        try {
            Long actionType = actionTypeDao.getActionTypeId(step.getWorkflowActionId(), connection);
            Long alternAction = actionTypeDao.getSigApprovalTypeId(step.getWorkflowActionId(), connection);
            Long newActionType = MapUtil.getLong(stepData, "action");
            if (!actionType.equals(newActionType)) {
                // we have to identify the new action
                if (actionTypeDao.hasMultipleOptions(actionId, connection)) {
                    throw new ServiceException("Can't update update the action type of a WorkflPfStep because it contains multiple alternative options and not just one.");
                }
                Long newActionId = actionDao.deriveAction(actionId, newActionType, alternAction, null, connection);
                update.setWorkflowActionId(newActionId);
                step.setWorkflowActionId(newActionId);
                updateActionAlternatives = true;
            }
        } catch (SQLException | ValidationException e) {
            throw new ServiceException("Error while updating WorkflPfStep for workflpfstepid "+stepData.get("id") + " and setting new WorkflowAction Reason: " + e.getLocalizedMessage(), e);
        }

        WorkflPfStep stepWhere = new WorkflPfStep();
        stepWhere.setId(step.getId());

        try {
            long updated = stepDao.update(update, stepWhere, connection);
            logger.info("Updated " + updated + " workflow steps with ID '" + step.getId() + "'.");
            if (updateActionAlternatives) {
                // clean old alternative ids
                actionDao.deleteAction(actionId, connection);
            }
        } catch (ValidationException | SQLException e) {
            throw new ServiceException("Error while updating WorkflPfStep for workflpfstepid "+stepData.get("id") + " Reason: " + e.getLocalizedMessage(), e);
        }
    }

    protected boolean processStep(WorkflPortfolio portfolio, WorkflPfStep step, Map<String, Object> stepData,
                                  List<DocumentHistoryEntry> entries, RequestContext requestContext, Connection connection) throws ServiceException, SQLException, WorkflowException {
        // first the step edit, afterwards the rest.
        boolean edit = BooleanUtil.isTrue(editStepIfModified(portfolio, stepData, requestContext, connection));
        if (edit) {
            return false;
        }
        updateAccessProtection(portfolio, step, stepData, entries, requestContext, connection);
        updateSigApproval(portfolio, step, stepData, entries, requestContext, connection);
        updateDocAccess(step, stepData, entries, requestContext, connection);
        // modify signers
        updateStepSigners(step, stepData, entries, portfolio, requestContext, connection);
        updateSigAnnotations(step, stepData, entries, portfolio, requestContext, connection);
        updateManagersAndObservers(step, stepData, entries, portfolio, requestContext, connection);
        return true;
    }

    //</editor-fold>

    //<editor-fold desc="ExternalSignWorkflow.3">


    private final Map<String, Object> signAndFinishPortfolio(Long workflowPortfolioId,
                                                             Long workflowId,
                                                             Map<String, Object> qrCodeData,
                                                             RequestContext ctx,
                                                             Connection conn)
            throws ServiceException, SQLException, WorkflowException {

        WorkflPortfolio wPortfolio = loadPortfolio(workflowPortfolioId);
        WorkflowPreset defaultWorkflow = findPreset(workflowId);
        WorkflowConf defaultSettings = ServiceLocator.getInstance().getWorkflowConfigService().getWorkflowConf(getOrgId());

        startWorkflow(wPortfolio, defaultWorkflow, defaultWorkflow.getActionTypeId(), defaultSettings, ctx, conn);

        // The portfolio is reloaded because starting the workflow changes its status. The object
        // from before the start would be checked against the old state.
        WorkflPortfolio wPortfolioAfterStart = loadPortfolio(workflowPortfolioId, false);
        ServiceLocator.getInstance().getPortfolioStatusChecker().checkStatusAllowedByLists(wPortfolioAfterStart, ACTION_TYPES, new int[]{PortfolioState.PORTFOLIO_LOCKED.getStateId()});

        // This check runs after the workflow was started, so a missing session user fails only
        // once the start has taken effect.
        if (getUserId() == null)
            throw newException("Session userid is null. Cannot sign and finish portfolio with ID '" + workflowPortfolioId + "'.");

        //Use the first step of the portfolio
        List<WorkflPfStep> steps = DaoFactory.getDao(WorkflPfStepDao.class).findByPortfolioId(wPortfolioAfterStart.getId(), conn);
        if (steps.isEmpty())
            throw newException("Cannot sign portfolio as no steps were found.");
        // The first step is whatever the DAO returns first. Its order decides which step gets
        // signed.
        WorkflPfStep zeroStep= steps.get(0);

        return buildWorkflPortfolio(workflowPortfolioId,
                                    zeroStep.getId(),
                                    qrCodeData,
                                    ctx,
                                    conn);
    }

    protected void moveToNextSteps(List<ProcessedPortfolio> listOfStepsToMove, Integer customReason,
                                   RequestContext ctx,
                                   Connection conn)
            throws ServiceException, SQLException, WorkflowException {
        moveToNextSteps(listOfStepsToMove, null, customReason, ctx, conn);
    }

    private final void moveToNextSteps(List<ProcessedPortfolio> listOfStepsToMove,
                                       DocumentHistoryEntry trigger,
                                       Integer customReason,
                                       RequestContext ctx,
                                       Connection conn)
            throws ServiceException, SQLException, WorkflowException {
        PortfolioStepService psService = ServiceLocator.getInstance().getPortfolioStepService();
        PortfolioService portService=ServiceLocator.getInstance().getPortfolioService();
        SignerConfigSupplier sqsSignerSessionSupplier = ServiceLocator.getInstance().getSignerConfigSupplier();
        final List<FinishedPortfolio> finishedPortfolios = new ArrayList<>();

        // Process the portfolios ordered by their IDs
        List<ProcessedPortfolio>
                listOfStepsToMoveOrdered =
                listOfStepsToMove.stream().sorted(Comparator.comparing(e -> e.getPortfolio().getId())).collect(Collectors.toList());

        for (ProcessedPortfolio portStepPair : listOfStepsToMoveOrdered) {
            WorkflPortfolio processingPortfolioBo = portStepPair.getPortfolio();
            WorkflPfStep processedStepBo = portStepPair.getStep();
            // A null processed flag counts as not processed. A step already marked processed
            // throws and stops the whole batch, after earlier portfolios in the sorted order were
            // already moved on this connection.
            if(BooleanUtil.isTrue(processedStepBo.getProcessed())){
                throw new WorkflowException("Could not move portfolio with ID '"+ processingPortfolioBo.getId()
                        + "' in workflow step with ID '" + processedStepBo.getId() + "' to next workflow portfolio step "
                        + "as the workflow step was already processed.", 500);
            }

            // Check first if the portfolio is in a state when we can process it.
            int portfolioStatus = processingPortfolioBo.getPortfolioState();
            // A portfolio that is not processable is skipped with only a warning. Its step stays
            // unprocessed and its pair gets none of the attributes set at the end of the loop.
            if (!PortfolioStateUtil.isProcessable(PortfolioStateUtil.toPortfolioStatus(portfolioStatus))) {
                Logger.warn("Cannot process portfolio with ID '"+processingPortfolioBo.getId()
                        +"' and move to next workflow step as this portfolio is in state " + portfolioStatus);
                continue;
            }

            // Set this step as processed
            WorkflPfStep whereToSetOtherValues = new WorkflPfStep();
            whereToSetOtherValues.setId(processedStepBo.getId());
            WorkflPfStep otherValuesToSet = new WorkflPfStep();
            otherValuesToSet.setProcessed(Boolean.TRUE);
            if(session instanceof  ExternalSignerSession){
                otherValuesToSet.setProcessedByUserIdId(((ExternalSignerSession)session).getSignerId());
            }else{
                otherValuesToSet.setProcessedByUserIdId(getCurrentUserId());
            }
            otherValuesToSet.setProcessedAt(new Date());
            long count;
            try {
                count = DaoFactory.getDao(WorkflPfStepDao.class).update(otherValuesToSet, whereToSetOtherValues, conn);
            } catch (ValidationException | ServiceException | SQLException ex) {
                throw newException("Could not set workflow step processed", ex);
            }
            // The filter holds only the step ID, so anything other than exactly one updated row
            // means the step is missing or the ID is not unique. Either case aborts the move.
            if(count!=1L){
                throw new WorkflowException("Could not set workflow step processed. Updated "+count
                        +" steps in database. Should have been exactly one.", 500);
            }

            WorkflPfStep nextStep = null;
            // A portfolio of a direct signature preset has no workflow: no next step is looked
            // up, so every processed step finishes the portfolio.
            if (!BooleanUtil.isTrue(processingPortfolioBo.getWflPresetDirectSig())) {
                nextStep = DaoFactory.getDao(WorkflPfStepDao.class).getNextSteps(processingPortfolioBo.getId(), conn).stream().findFirst().orElse(null);
            }
            boolean lastStep=nextStep==null;

            if (lastStep) {
                Logger.info("Finish portfolio with ID '"+processingPortfolioBo.getId()+"' as workflow step '"+processedStepBo.getId()+"' was last workflow step.");
            } else {
                Logger.info("Move portfolio with ID '"+processingPortfolioBo.getId()+"' from workflow step '"+processedStepBo.getId()+"' to next workflow step '"+nextStep.getId()+"'.");
            }

            // Choose the history entry type from the signature flag of the processed step
            int historyEntryType;
            // A CheckSignerItem trigger always gives entry type 21, whatever the signature flag of
            // the page. Otherwise flags 1, 19, 20, 22 and 23 map to 21, 23, 30, 31 and 32, and any
            // other flag gives 20.
            if (trigger instanceof CheckSignerItem) {
                historyEntryType = PortfolioState.VIEWED_PENDING.getStateId();
            } else {
                switch (DaoFactory.getDao(ActionTypeDao.class).getActionTypeId(processedStepBo.getWorkflowActionId(), conn).intValue()) {
                    case 1:
                        historyEntryType = PortfolioState.VIEWED_PENDING.getStateId();
                        break;
                    case 19:
                        historyEntryType = PortfolioState.TIMESTAMPED_PENDING.getStateId();
                        break;
                    case 20:
                        historyEntryType = PortfolioState.FILLED_PENDING.getStateId();
                        break;
                    case 22:
                        historyEntryType = PortfolioState.STEP_UPLOADED.getStateId();
                        break;
                    case 23:
                        historyEntryType = PortfolioState.STEP_CHECKED_DOCUMENTS.getStateId();
                        break;
                    default:
                        historyEntryType = PortfolioState.SIGNED_PENDING.getStateId();
                }
            }


            HistoryEntry sigPageseHistorie = new HistoryEntry(processingPortfolioBo, historyEntryType, null);
            Long nextStepPrimaryKey = nextStep != null ? nextStep.getId() : null;

            if (!BooleanUtil.isTrue(processingPortfolioBo.getWflPresetDirectSig())) {
                // Create signatures from this step as documents in next step if needed
                copySignaturesToNextStep(processingPortfolioBo.getId(), processedStepBo.getId(), nextStepPrimaryKey, ctx, conn);
            }

            // The processed step leaves the signing collection it was in, whether or not the
            // portfolio finishes.
            sqsSignerSessionSupplier.getSignerConfig().removeWorkflow(processingPortfolioBo.getId(), processedStepBo.getId());

            ServiceLocator.getInstance().getPortfolioService().updatePortfolioState(processingPortfolioBo, nextStepPrimaryKey, sigPageseHistorie);
            // Record the workflow history
            ServiceLocator.getInstance().getWorkflowHistoryUpdater().updateHistoryForEvent(processingPortfolioBo, processedStepBo, trigger, sigPageseHistorie, customReason, null, null);

            if (lastStep) {
                HistoryEntry historyEntryWorkflowMessage = new HistoryEntry(processingPortfolioBo, PortfolioState.PORTFOLIO_FINISHED.getStateId(), null);

                // Finishing writes a second status update with no current step and the finish
                // event. This comes after the step-move update above.
                ServiceLocator.getInstance().getPortfolioService().updatePortfolioState(processingPortfolioBo, (Long) null, historyEntryWorkflowMessage);

                // workflow history
                ServiceLocator.getInstance().getWorkflowHistoryUpdater().updateHistory(processingPortfolioBo, processedStepBo, historyEntryWorkflowMessage, null, null);
                // When the step entry already has type 31, no extra type 31 entry is added for
                // upload documents, so it is never recorded twice.
                if(historyEntryType != PortfolioState.STEP_UPLOADED.getStateId()){
                    // Add the upload entry if the step has upload documents
                    try {
                        if(CollectionUtil.isNotEmpty(ServiceLocator.getInstance().getUploadDocService().findUploadDocuments(processingPortfolioBo.getId(), processedStepBo.getId()))){
                            ServiceLocator.getInstance().getWorkflowHistoryUpdater().updateHistory(processingPortfolioBo, processedStepBo, HistoryEntry.create(processingPortfolioBo, PortfolioState.STEP_UPLOADED.getStateId()), null, null);
                        }
                    } catch (SQLException e) {
                        throw new WorkflowException("Error while fetching upload documents for workflowPortfolioId " + processingPortfolioBo.getId() + " Reason: " + e.getLocalizedMessage(), e);
                    }
                }
                // Finishing is collected here and done in one batch after the loop. This way every
                // portfolio in the batch is moved before any of them is documented, sealed or
                // reported as finished.
                FinishedPortfolio pfAsStarterForUserService = FinishedPortfolio.create(processingPortfolioBo, processedStepBo, historyEntryWorkflowMessage, portStepPair.getNotificationSettings(), portStepPair.getDeliverySettings());
                finishedPortfolios.add(pfAsStarterForUserService);

                // The finish entry is the latest history entry
                sigPageseHistorie=historyEntryWorkflowMessage;
            } else {
                // Inform the signers of the next step
                informStepSigners(processingPortfolioBo, nextStep, false, ctx, conn);
            }
            // This receives the finish event for a last step and the step entry otherwise, because
            // of the reassignment above.
            portService.removeStepAction(processingPortfolioBo,processedStepBo,sigPageseHistorie);
            portStepPair.putResult("portfolioid", processingPortfolioBo.getId());
            portStepPair.putResult("movedtonextstep", Boolean.TRUE);
            portStepPair.putResult("processedworkflowstep", processedStepBo.getId());
            portStepPair.putResult("nextworkflowstep ", nextStepPrimaryKey);
        }

        // Finish the portfolios whose last step was processed
        if (!finishedPortfolios.isEmpty()) {
            finishPortfolios(finishedPortfolios, ctx, conn);

            ServiceLocator.getInstance().getWorkflowClosureDispatcher().dispatchClosures(finishedPortfolios);
        }
    }

    /**
     * Create signatures from the last step as documents for a new step.
     *
     * @param workflowPortfolioId DB ID of the portfolio
     * @param workflowStepId DB ID of the current workflow step.
     * @param newWorkflowStepId DB ID of the new workflow step. May be null if the portfolio will finish now.
     * @param ctx the request context
     * @param conn the connection to use for queries
     * @throws ServiceException If portfolio cannot be loaded or the existing files or signatures cannot be read or written
     * @throws SQLException If database error occurs
     * @throws WorkflowException If the portfolio has no documents or a document cannot be updated.
     */
    private final void copySignaturesToNextStep(final Long workflowPortfolioId,
                                                final Long workflowStepId,
                                                final Long newWorkflowStepId,
                                                RequestContext ctx,
                                                Connection conn)
            throws ServiceException, SQLException, WorkflowException {
        // Create Signature as document for next step if necessary
        DocumentDao wDocumentBl=new DocumentDao(ctx,getDatabase());
        final WorkflPortfolio portfolio=loadPortfolio(workflowPortfolioId);
        List<WorkflDocument> oldWorkflDocList=wDocumentBl.findByPortfolio(workflowPortfolioId, true, conn);

        // An empty portfolio throws even when it is about to finish. The early return for
        // finishing without a final step configuration comes only after this check.
        if(CollectionUtil.isEmpty(oldWorkflDocList)){
            throw new WorkflowException("Workflow portfolio with ID '"+workflowPortfolioId +"' and workflow step "
                    + "with ID '"+workflowStepId+"' in workflow  with ID '"+portfolio.getWorkflowTemplateId()+"' is empty.", 500);
        }

        if (newWorkflowStepId == null && !BooleanUtil.isTrue(portfolio.getSealDocsAtEnd())) {
            return;
        }

        for (WorkflDocument curWorkflDoc : oldWorkflDocList) {
            byte[] postData;
            try {
                postData = DocumentDao.readSignatureBytes(curWorkflDoc, 20);
            } catch (Exception ex) {
                throw new ServiceException("Could not read the workflow signature with ID "+curWorkflDoc.getId()
                        +" to copy it to the next workflow step: "+ex.getMessage(), ex);
            }
            // A null view means the document is unsigned, and the document keeps its current
            // content.
            if (postData == null) {
                Logger.info("Workflow document with ID "+curWorkflDoc.getId()+" does not have a signature. Leave unchanged.");
                continue;
            }
            Logger.info("Workflow document with ID "+curWorkflDoc.getId()+" was signed. For next step use signature as document.");

            final WorkflDocument filter = new WorkflDocument();
            filter.setId(curWorkflDoc.getId());

            final WorkflDocument upd= new WorkflDocument();

            // Only documents whose view is document or container data are rewritten. For others
            // the loop continues without an update.
            if(StringUtils.isKnownHeader(postData) || StringUtils.isContainerData(postData, null)){
                byte[] newData=null;
                File newPdf=null;
                StorageFile tempFileHandle=StorageManager.getInstance().getStorageFile();
                /**
                 * We write the new document directly to a file if storage is configured.
                 * Otherwise we just read the bytes to be stored in the database.
                 */
                if(null == tempFileHandle){
                    try {
                        String srcPath = curWorkflDoc.getStoragePath();
                        if(null != srcPath){
                            Logger.info("Copying the signature in workflow document "+curWorkflDoc.getFileName()+" from the storage file "+srcPath+" to the database use "
                                    + "it as document in the next workflow step.");
                            newData = FileUtils.readBytes(srcPath);
                        }else{
                            Logger.info("Copying the signature in workflow document "+curWorkflDoc.getFileName()+" from the database to the database use "
                                    + "it as document in the next workflow step.");
                            newData = curWorkflDoc.getContent();
                        }
                    } catch (Exception ex) {
                        throw new ServiceException("Could not read the signature in workflow document "+curWorkflDoc.getFileName()
                                +" from a storage file to use it as document in the next workflow step: "+ex.getMessage(), ex);
                    }
                }else{
                    try {
                        newPdf = tempFileHandle.createFile();
                        String srcPath = curWorkflDoc.getStoragePath();
                        if(null != srcPath){
                            Logger.info("Copying the signature in workflow document "+curWorkflDoc.getFileName()+" from the storage file "+srcPath
                                    +" to the storage file "+newPdf.getAbsolutePath()
                                    +" to use it as document in the next workflow step.");
                            Files.copy(new File(srcPath).toPath(), newPdf.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        }else{
                            Logger.info("Writing the the signature in workflow document "+curWorkflDoc.getFileName()
                                    +" to the storage file "+newPdf.getAbsolutePath()+" to use it as document in the next workflow step.");
                            BytesFileDumper.write(newPdf, curWorkflDoc.getContent());
                        }
                    } catch (Exception ex) {
                        throw new ServiceException("Could not write the signature in workflow document "+curWorkflDoc.getFileName()
                                +" to a storage file to use it as document in the next workflow step: "+ex.getMessage(), ex);
                    }
                }

                upd.setContent(newData);
                // Exactly one of data and storage path is non-null at this point, depending on the
                // branch taken above. Mime type and checksum are carried over unchanged from the
                // existing document.
                upd.setStoragePath(newPdf==null ? null : newPdf.getAbsolutePath());
                upd.setMimeType(curWorkflDoc.getMimeType());
                upd.setChecksum(curWorkflDoc.getChecksum());
                try {
                    wDocumentBl.update(upd, filter, conn);
                } catch (ValidationException ex) {
                    throw newException("Cannot insert workflow document to next workflow step for portfolio with ID '"+workflowPortfolioId+"'.", ex);
                }
            }
        }
    }

    /**
     * Finish the given portfolios.
     *
     * Portfolios are documented if configured or if they have revised documents.
     * The workflow protocol is written for sealed portfolios and, depending on the
     * protocol configuration, appended to the documents. Sealed portfolios are
     * collected and signed at the end.
     *
     * @param finished the list of portfolios to finish
     * @param ctx request context
     * @param conn database connection
     * @throws WorkflowException Workflow error
     * @throws ServiceException Service error
     * @throws SQLException SQL error
     */
    private final void finishPortfolios(List<FinishedPortfolio> finished, RequestContext ctx, Connection conn)
            throws WorkflowException, ServiceException, SQLException {
        final DocumentDao documentDao = new DocumentDao(ctx, getDatabase());
        final RevisionDocumentDao revisionDao = new RevisionDocumentDao(ctx, getDatabase());
        final WorkflowConf workflowSettings = ServiceLocator.getInstance().getWorkflowConfigService().getWorkflowConf(getOrgId());
        checkOrgLicence(getOrgId());
        final boolean addProtocolToSimple = workflowSettings.getSettingBoolean("add_protocol_to_simple_signed_documents");
        final boolean addProtocolToAll = workflowSettings.getSettingBoolean("add_protocol_to_all_documents");

        final List<DocumentedPortfolio> toDocument = new ArrayList<>();
        final List<PortfolioDocumentContext> toSign = new ArrayList<>();

        for (FinishedPortfolio fp : finished) {
            WorkflPortfolio portfolio = fp.getPortfolio();
            WorkflPfStep workflowStepPfStep = fp.getStep();
            //Document the portfolio if configured or if it has revised documents
            boolean shallDocument = WorkflowConfigService2.shallDocument(workflowSettings, portfolio)
                    || revisionDao.countRevisions(portfolio.getId(), conn) > 0L;
            final boolean doSeal = WorkflowConfigService2.shallSeal(workflowSettings, portfolio);
            //If the documents are needed, we require at least one file!
            List<WorkflDocument> documents = null;
            // The documents are loaded only when they are needed for documenting or for a
            // protocol. Then at least one document is required, so an empty portfolio cannot
            // finish.
            if(shallDocument||addProtocolToSimple||addProtocolToAll){
                try {
                    documents = documentDao.findByPortfolio(portfolio.getId(), true, conn);
                } catch (SQLException ex) {
                    throw new WorkflowException("Cannot finish workflow portfolio with ID '"+portfolio.getId()
                            +" because workflow documents cannot be read from the database: "+ex.getMessage(), 500, ex);
                }
                if (CollectionUtil.isEmpty(documents)) {
                    throw new WorkflowException("Cannot finish workflow portfolio with ID '"+portfolio.getId()
                            +"' because the portfolio does not contain any documents.", 500);
                }
            }
            if(shallDocument){
                toDocument.add(DocumentedPortfolio.create(portfolio, workflowStepPfStep, documents, fp.getNotificationSettings(), fp.getDeliverySettings()));
            }
            UploadedFile myWorkflowProtocol = null;
            // The status 42 is set on the in-memory object only, before the protocol is built from
            // it. Whenever a protocol flag is set, this block runs, so the protocol appended below
            // is never null.
            if(doSeal||addProtocolToSimple||addProtocolToAll){
                portfolio.setWorkflPfStatusId(Integer.valueOf(PortfolioState.SEALED.getStateId()));
                //Write the workflow protocol for the portfolio
                myWorkflowProtocol= WorkflowProtocolBuilder.createCompleteProtocol(portfolio, false, false, ctx,conn);
            }
            // Documented portfolios do not get the protocol here. Theirs is built again and
            // appended after processDocumentedPortfolios has run.
            if(!shallDocument && (addProtocolToSimple||addProtocolToAll)){
                //Append the workflow protocol to the documents
                documentDao.appendProtocol(documents, myWorkflowProtocol, addProtocolToSimple, addProtocolToAll,conn);
            }
            // A sealed portfolio adds one protocol document for the portfolio, plus one for each
            // signer that needs a protocol. All of them are signed together at the end.
            if(doSeal){
                toSign.add(new PortfolioDocumentContext(portfolio, workflowStepPfStep.getId(), DocumentDao.protocolDocument(myWorkflowProtocol)));
                //Get all signers for this portfolio
                List<WflPfStepSigner> stepSigners=DaoFactory.getDao(StepSignerDao.class).findByPortfolioId(portfolio.getId(), conn);
                // A sealed portfolio must still have its steps. If none are found, finishing
                // throws even though the signer list was already read.
                if(new WorkflPfStepDao(ctx,getDatabase()).findByPortfolioId(portfolio.getId(), conn).isEmpty()){
                    throw newException("Did not get the list of workflow portfolio steps for the portfolio with ID '"+portfolio.getId()
                            +"' which was finished just now.");
                }
                for(WflPfStepSigner curSigner : stepSigners) {
                    if(SignerType2.needsProtocol(curSigner)){
                        final UploadedFile
                                curWorkflowProtocol= WorkflowProtocolBuilder.createSignerProtocol(portfolio, curSigner,
                                false, ctx, conn);
                        final PortfolioDocumentContext ctxLine = new PortfolioDocumentContext(portfolio, curSigner.getWorkflPfStepId(), DocumentDao.protocolDocument(curWorkflowProtocol));
                        toSign.add(ctxLine);
                    }
                }
            }
            //Archive the portfolio on finish if archiving is enabled and a QR code view exists
            if (ctx.getServerSettings().isArchivingEnabled() && PortfolioStateUtil.isFinished(fp.getMetaData().getStatusCode())) {
                try {
                    if (DaoFactory.getDao(QRCodeViewDao.class).findByUri(portfolio.getQrCodeUri(), conn).isPresent()) {
                        ServiceLocator.getInstance().getPortfolioArchiver().archivePortfolio(loadPortfolio(portfolio.getId()),portfolio.getQrCodeUri(), getCurrentUserId(), getOrgId(), this::runSignatureCheck);
                    }
                } catch (Exception e) {
                    Logger.warn(e, "Error during trying to archiving portfolio.");
                }
            }
        }
        if(!toDocument.isEmpty()){
            processDocumentedPortfolios(toDocument, ctx, conn);
            if(addProtocolToSimple || addProtocolToAll){
                //Write the workflow protocol and append it to the documents
                for(DocumentedPortfolio curPortfolio:toDocument){
                    UploadedFile newProtocol= WorkflowProtocolBuilder.createCompleteProtocol(curPortfolio.getPortfolio(), false, false,
                            ctx,conn);
                    documentDao.appendProtocol(curPortfolio.getDocuments(), newProtocol, addProtocolToSimple,
                            addProtocolToAll,conn);
                }
            }
        }
        // Signing comes last, after documenting and appending protocols for all portfolios in the
        // batch.
        if(!toSign.isEmpty()){
            storeSignatures( toSign, ctx, conn);
        }
    }

    private final void restorePortfolio(@NotNull WorkflPortfolio workflowPortfolio, RequestContext ctx, Connection conn) throws ServiceException, SQLException, WorkflowException {
        Objects.requireNonNull(workflowPortfolio, "Cannot restore WorkflowPortfolio. " +
            "Given portfolio must not be null.");
        if (workflowPortfolio.getId() == null) {
            throw newException("Cannot restore WorkflowPortfolio. " +
                "ID of given portfolio must not be null.");
        }

        // The portal endpoint is called before any history check, so it is reached even when the
        // restore is then rejected.
        checkAuthorization(workflowPortfolio.getId(), null, "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.addBackPortfolio");

        PortfolioStateTransitioner portfolioHistory = new PortfolioStateTransitioner(ctx, getDatabase());
        List<Integer> historyList = portfolioHistory.findStatusHistory(workflowPortfolio.getId(), conn);
        if (CollectionUtil.isEmpty(historyList)) {
            throw newException("Cannot restore WorkflowPortfolio. " +
                "No status for given portfolio found.");
        }
        // A single-entry history is rejected here whether or not it is a deletion: if it is one,
        // this check throws, and if not, the next check does. So only histories of two or more
        // entries reach the state lookup.
        if (historyList.size()==1
                && PortfolioStateUtil.isDeleted(historyList.get(0))) {
            throw newException("Cannot restore WorkflowPortfolio. " +
                "Given portfolio was deleted before creation.");
        }
        if (!PortfolioStateUtil.isDeleted(historyList.get(0))) {
            throw newException("Cannot restore WorkflowPortfolio. " +
                "Given portfolio was not deleted.");
        }
        //Skip repeated deletion entries to find the last state before the deletion
        Integer newPortfolioState = historyList.get(1);
        // After the two checks above the list holds at least two entries, so index 1 always
        // exists. Entries equal to 26 are skipped, and if every entry from index 1 on is 26, the
        // last one is kept.
        for (int i=1; i<historyList.size(); ++i) {
            newPortfolioState = historyList.get(i);
            if (!newPortfolioState.equals(PortfolioState.SIGNER_DELEGATED.getStateId())) {
                break;
            }
        }
        // States 2, 24 and 7 are restored as 6, so a restored portfolio never comes back in one of
        // those three states.
        if(newPortfolioState.intValue()==PortfolioState.PORTFOLIO_STARTED.getStateId() || newPortfolioState.intValue()==PortfolioState.VIRUS_SCAN_WAITING.getStateId() || newPortfolioState.intValue()==PortfolioState.PORTFOLIO_LOCKED.getStateId()){
            newPortfolioState = PortfolioState.PORTFOLIO_PENDING.getStateId();
        }
        boolean isSignedOrFinished = false;
        // States 3 and 42 both restore to 3. For these the current step stays processed and no
        // signers are informed, so the method returns right after the history entry.
        if(newPortfolioState.intValue()==PortfolioState.PORTFOLIO_FINISHED.getStateId() || newPortfolioState.intValue()==PortfolioState.SEALED.getStateId()){
            newPortfolioState = PortfolioState.PORTFOLIO_FINISHED.getStateId();
            isSignedOrFinished = true;
        }
        String restoreMessage = "Restored portfolio to status " + newPortfolioState;

        //save the new state in main table
        HistoryEntry restoreWorkflowPortfolioStatusEvent = new HistoryEntry(workflowPortfolio, newPortfolioState, restoreMessage);
        // The status update and history use the portfolio's current step. That step must load,
        // because its ID is read on the next line.
        WorkflPfStep workflPfStep = loadStep(workflowPortfolio.getWorkflPfStepId());
        ServiceLocator.getInstance().getPortfolioService().updatePortfolioState(workflowPortfolio, workflPfStep.getId(), restoreWorkflowPortfolioStatusEvent);
        //record workflow history
        ServiceLocator.getInstance().getWorkflowHistoryUpdater().updateHistoryForEvent(workflowPortfolio, workflPfStep, null, restoreWorkflowPortfolioStatusEvent, null, null, null);

        if (isSignedOrFinished) {
            //if the last state was a finished one, then old step is processed. So do nothing, after default historyentry
            return;
        }
        //if the new portfolio is in a restored state, then this step is not processed
        workflPfStep.setProcessed(Boolean.FALSE);
        DaoFactory.getDao(WorkflPfStepDao.class).markUnprocessed(workflPfStep.getId(), conn);

        // The restored state is converted before the check, so the signers of the current step are
        // informed only when that state is processable.
        if(PortfolioStateUtil.isProcessable(PortfolioStateUtil.toPortfolioStatus(newPortfolioState.intValue()))) {
            informStepSigners(workflowPortfolio, workflPfStep, true, ctx, conn);
        }
        ServiceLocator.getInstance().getPortfolioService().removeStepAction(workflowPortfolio,workflPfStep,restoreWorkflowPortfolioStatusEvent);
    }


    private final void cancelOrDeletePortfolio(WorkflPortfolio portfolioBo, boolean deleteWorklowPortfolio, RequestContext ctx, Connection conn) throws ServiceException, SQLException, WorkflowException {
        if (portfolioBo == null || portfolioBo.getId() == null) {
            throw newException("Cannot cancel the workflow portfolio. " +
                    "The ID of given portfolio is null.");
        }

        //cancel/remove portfolio
        if (deleteWorklowPortfolio) {
            // The portal endpoint is called before the session and status checks, so it is reached
            // even when they then throw.
            checkAuthorization(portfolioBo.getId(), null, "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.deletePortfolio");
        }else{
            checkAuthorization(portfolioBo.getId(), null, "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.cancelWorkflow");
        }

        if (getUserId() == null && !(session instanceof ExternalSignerSession))
            throw newException("Session userid is null but the session is not an SignaturePortalExternSession instance.");

        if (deleteWorklowPortfolio) {
            // Delete and cancel validate against different status lists. 24 and 3 are in the
            // delete list only, and 2 is in the cancel list only.
            ServiceLocator.getInstance().getPortfolioStatusChecker().checkStatusAllowedByLists(portfolioBo, deleteStatuses,  null);
        }else{
            ServiceLocator.getInstance().getPortfolioStatusChecker().checkStatusAllowedByLists(portfolioBo, cancelStatuses,  null);
        }

        WorkflPfStep actualWorkflowStep=null;
        if(portfolioBo.getWorkflPfStepId()!=null){
            try{
                // A failure to load the current step is only traced. The step is then chosen from
                // all of the portfolio's steps.
                actualWorkflowStep = loadStep(portfolioBo.getWorkflPfStepId());
            }catch(Exception ex){
                //Only log, the step is searched in the list of steps below
                Logger.trace(ex);
            }
        }
        if(actualWorkflowStep==null){
            List<WorkflPfStep> steps = new WorkflPfStepDao(ctx, getDatabase()).findByPortfolioId(portfolioBo.getId(), conn);
            // A portfolio without steps gets only a portfolio history entry with type 8, even on
            // cancel, because a workflow history entry needs a step.
            if(steps.isEmpty()){
                Logger.error("The portfolio with ID '"+portfolioBo.getId()
                        +"' shall be "+(deleteWorklowPortfolio?"deleted":"canceled")+" but does not have any steps. "
                        + "Will mark the portfolio as deleted directly.");
                //since we don't have the step we can't create the WorkflHistory - so just write the portfolio history
                HistoryEntry historyEntry = new HistoryEntry(portfolioBo, PortfolioState.PORTFOLIO_DELETED.getStateId(), "Portfolio is deleted as it does not have any steps.");
                ServiceLocator.getInstance().getPortfolioService().updatePortfolioState(portfolioBo, (Long)null, historyEntry );

                return;//Nothing more to do
            }
            // The last step in DAO order whose processed flag is not false wins, and null counts
            // as processed. If none match, the step stays null and is passed on as null.
            for (WorkflPfStep curStep : steps) {
                if (BooleanUtil.isNotFalse(curStep.getProcessed())) {
                    actualWorkflowStep = curStep;
                }
            }
        }

        final String reason = getParameter("declinereasonfromsigner", "declinereasonfromstarter");

        if (deleteWorklowPortfolio) {
            HistoryEntry entry = new HistoryEntry(portfolioBo, PortfolioState.PORTFOLIO_DELETED.getStateId(), reason);
            ServiceLocator.getInstance().getPortfolioService().createHistoryEntry(portfolioBo, actualWorkflowStep, entry);
        }else{
            ServiceLocator.getInstance().getPortfolioService().createHistoryEntry(portfolioBo, actualWorkflowStep, new HistoryEntry(portfolioBo, PortfolioState.PORTFOLIO_CANCELED.getStateId(), reason));
        }
    }

    private final void revokePortfolio(@NotNull WorkflPortfolio workflowPortfolio,
                                       RequestContext ctx,
                                       Connection conn)
            throws ServiceException, SQLException, WorkflowException {
        Objects.requireNonNull(workflowPortfolio, "Cannot revoke the workflow portfolio. The given portfolio is null.");
        Objects.requireNonNull(workflowPortfolio.getId(), "Cannot revoke the workflow portfolio. The ID of given portfolio is null.");

        //call portal portfolio rest endpoint
        callRevokePortfolio(workflowPortfolio, ctx, conn);

        // The revoke endpoint is called before this check, so it is reached even for an unfinished
        // portfolio.
        if (workflowPortfolio.isPortfolioOpen()) {
            throw new WorkflowException("Workflow portfolio with ID '" + workflowPortfolio.getId() + "' is in unfinished state.", 500);
        }

        Long docId = getLongParameter(new String[]{"docId"});
        // The revocation type comes from the "type" request parameter, and its history type is
        // written before the document is revoked.
        RevocationType type = RevocationType.fromUrlKey(getParameter(new String[]{"type"}));
        final String reason = getParameter(new String[]{"reason"});

        HistoryEntry entry;
        entry = HistoryEntry.create(workflowPortfolio, type.getCode());

        ServiceLocator.getInstance().getPortfolioService().updatePortfolioState(workflowPortfolio, (Long)null, entry);

        ServiceLocator.getInstance().getDocumentRevocationService().revokeDocument(getCurrentUserId(), docId, type, reason);
    }

    private final void undoTemporaryRevocation(WorkflPortfolio workflowPortfolio,
                                          RequestContext ctx,
                                          Connection conn)
            throws ServiceException, SQLException, WorkflowException {
        Objects.requireNonNull(workflowPortfolio, "Cannot revoke the workflow portfolio. The given portfolio is null.");
        Objects.requireNonNull(workflowPortfolio.getId(), "Cannot revoke the workflow portfolio. The ID of given portfolio is null.");

        final Long docId = getLongParameter(new String[]{"docId"});

        //call portal portfolio rest endpoint
        callRevokePortfolio(workflowPortfolio, ctx, conn);

        PortfolioState finishedState = PortfolioState.PORTFOLIO_FINISHED;

        DocumentRevocationService docRevoke = ServiceLocator.getInstance().getDocumentRevocationService();
        docRevoke.undoRevokeDocument(getCurrentUserId(), docId, finishedState);

        // The status entry with type 3 is written only once no revoked documents remain, so
        // undoing one of several revocations leaves the status unchanged.
        if (! docRevoke.hasRevokedDocuments(workflowPortfolio.getId())) {
            HistoryEntry entry;
            entry = HistoryEntry.create(workflowPortfolio, PortfolioState.PORTFOLIO_FINISHED.getStateId(), "Undo temporary revocation");
            ServiceLocator.getInstance().getPortfolioService().updatePortfolioState(workflowPortfolio, (Long)null, entry);
        }
    }

    private final void callRevokePortfolio(@NotNull WorkflPortfolio workflowPortfolio,
                                           RequestContext ctx,
                                           Connection conn)
            throws WorkflowException {

        checkAuthorization(workflowPortfolio.getId(), null, "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.revokePortfolio");
    }

    private final void setAnnotationOptions(final @NotNull WfPfAnnotOptions dt, final @NotNull Long workflowPortfolioId,
            final Connection conn) throws SQLException, ServiceException, WorkflowException {
        Objects.requireNonNull(dt, "Given annotation options object must not be null.");
        Long signatureAnnotationId = dt.getSigAnnotationId();
        Objects.requireNonNull(workflowPortfolioId, "Portfolio ID must not be null.");
        Objects.requireNonNull(signatureAnnotationId, "Signature Annotation ID must not be null.");

        checkAuthorization(workflowPortfolioId, null, "welroren.secsignid.rest.signatureportal.v1.SPSignatureAnnotation.setSigAnnotationOptionsForWorkflow");
        //Set the portfolio annotation ID to null
        dt.setId((Long) null);
        try {
            DaoFactory.getDao(AnnotationOptionsDao.class).insert(dt, null, workflowPortfolioId, null, conn);
        } catch (ValidationException ex) {
            throw newException("Cannot insert annotation options for portfolio ID '"
                    + workflowPortfolioId + "' and signature annotation ID '"
                    + signatureAnnotationId + "'.", ex);
        }
    }
    //</editor-fold>

    //<editor-fold desc="ExternalSignWorkflow.4">

    /**
     * Saves portfolio-wide display options for one signature annotation after the access check. It
     * always returns an empty map.
     */
    private final Map<String, Object> updateAnnotationOptions(@NotNull Long portfolioId, @Nullable Long stepId, @NotNull Long annotationId, RequestContext requestContext, Connection conn)
            throws SQLException, ServiceException, WorkflowException {
        Objects.requireNonNull(portfolioId, "Portfolio ID must not be null.");
        Objects.requireNonNull(annotationId, "Signature Annotation ID must not be null.");
        checkAuthorization(portfolioId, stepId, "welroren.secsignid.rest.signatureportal.v1.SPSignatureAnnotation.setSigAnnotationOptionsForWorkflow");
        SigAnnotation annotation = ServiceLocator.getInstance().getSignatureConfigUtil().findSignatureAnnotation(annotationId, getOrgId());
        // A null enabled flag counts as enabled; only an explicit false is refused.
        if (annotation == null || Boolean.FALSE.equals(annotation.isEnabled())) {
            throw new ServiceException("Cannot set annotation options for signature annotation ID '" + annotationId + "': not allowed.");
        }
        // Without "showname" nothing is saved and an empty map is returned. The other flags may be
        // absent, because Boolean.parseBoolean returns false for null.
        if (getParameter("showname") == null) {
            Logger.info("Given portfolio-wide annotation settings are null.");
            Logger.info("No update will be performed.");
            return new HashMap();
        }
        boolean showname = Boolean.parseBoolean(getParameter("showname"));
        final String p_showdate = getParameter("showdate");
        boolean showdate = Boolean.parseBoolean(p_showdate);
        final String p_showreason = getParameter("showreason");
        boolean showreason = Boolean.parseBoolean(p_showreason);
        // The reason is stored as sent and may be null.
        final String reason = getParameter("reason");
        WfPfAnnotOptions createOrUpdate = new WfPfAnnotOptions();
        createOrUpdate.setSigAnnotationId(annotationId);
        createOrUpdate.setShowName(showname);
        createOrUpdate.setShowDate(showdate);
        createOrUpdate.setShowReason(showreason);
        createOrUpdate.setReason(reason);
        try {
            DaoFactory
                    .getDao(AnnotationOptionsDao.class)
                    .saveOptions(createOrUpdate, null, portfolioId, null, conn);
        } catch (ValidationException e) {
            throw newException("Cannot update annotation options for portfolio ID '" + portfolioId + "' and signature annotation ID '" + annotationId + "'.", e);
        }
        return new HashMap<>();
    }

    /**
     * Returns the showname, showdate, showreason and reason settings for one annotation in a
     * portfolio.
     */
    private final Map<String, Object> getAnnotationOptions(@Nullable Long stepId, @Nullable Long portfolioId, @Nullable Long documentId, @NotNull Long annotationId, Connection conn)
            throws SQLException, ServiceException, WorkflowException {
        // A null portfolioId throws NullPointerException here.
        Objects.requireNonNull(portfolioId, "Portfolio ID must not be null.");
        Objects.requireNonNull(annotationId, "Signature Annotation ID must not be null.");
        ServiceLocator.getInstance().getWorkflowAccessChecker().checkWorkflowRights(stepId, portfolioId, documentId, "welroren.secsignid.rest.v1.SignatureAnnotation.getSignatureAnnotationDetailsForWorkflows",
                "welroren.secsignid.rest.signatureportal.v1.SPSignatureAnnotation.getSigAnnotationForWorkflowActionList");
        // Lookup order is the options saved on the portfolio, then those of its workflow template,
        // then the annotation's own defaults.
        List<WfPfAnnotOptions> options = DaoFactory.getDao(AnnotationOptionsDao.class).findOptions(null, null, portfolioId, conn);
        if (options.isEmpty()) {
            WorkflPortfolio portfolio = loadPortfolio(portfolioId);
            if (portfolio.getWorkflowTemplateId() != null) {
                WfPfAnnotOptions fromTemplate = DaoFactory
                        .getDao(AnnotationOptionsDao.class)
                        .findOptions(null, portfolio.getWorkflowTemplateId(), null, conn).stream().findFirst().orElse(null);
                if (fromTemplate != null) {
                    options.add(fromTemplate);
                    // Template options are applied to the portfolio before they are returned.
                    setAnnotationOptions(fromTemplate, portfolioId, conn);
                }
            }
        }
        if (options.stream().noneMatch(o -> o.getSigAnnotationId().equals(annotationId))) {
            SigAnnotation defaultAnnotation = ServiceLocator.getInstance().getSignatureConfigUtil().findSignatureAnnotation(annotationId, getOrgId());
            if (defaultAnnotation == null) {
                throw new WorkflowException("Cannot find signature annotation with ID '" + annotationId + "'.", 404);
            } else {
                final Map<String, Object> defaultSettings = new HashMap<>();
                defaultSettings.put("showname", defaultAnnotation.getShowName());
                defaultSettings.put("showdate", defaultAnnotation.getShowDate());
                defaultSettings.put("showreason", defaultAnnotation.getShowReason());
                defaultSettings.put("reason", defaultAnnotation.getReason());
                return defaultSettings;
            }
        }
        // Only entries for the requested annotation remain. Two or more entries for it are
        // rejected with 404.
        options = options
                .stream()
                .filter(o -> o.getSigAnnotationId().equals(annotationId))
                .collect(Collectors.toList());
        if (options.size() > 1) {
            throw new WorkflowException("Expected to find one entry of annotation options for portfolio ID '" + portfolioId + "' and sigannot ID '" + annotationId + "', but found " + options.size() + ".", 404);
        }
        final Map<String, Object> result = new HashMap<>();
        result.put("showname", options.get(0).getShowName());
        result.put("showdate", options.get(0).getShowDate());
        result.put("showreason", options.get(0).getShowReason());
        result.put("reason", options.get(0).getReason());
        return result;
    }

    /**
     * Builds the portfolio's download: a ZIP under "download" of the documents the step may read (all
     * without a step), each as its signed version when it has one and withSignatures is set.
     */
    private Map<String, Object> prepareDownloads(WorkflPortfolio portfolio, Long stepId, RequestContext context, Connection conn, Boolean withSignatures)
            throws ServiceException, SQLException {
        List<WorkflDocument> documents = DaoFactory.getDao(DocumentDao.class).findByPortfolio(portfolio.getId(), true, conn);
        if (stepId != null) {
            documents = ArchiveDownloader.getDocumentList(documents, portfolio, stepId, false, BooleanUtil.isTrue(withSignatures), context, conn);
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            final Set<String> names = new HashSet<>();
            for (WorkflDocument document : documents) {
                byte[] signature = BooleanUtil.isTrue(withSignatures) ? DocumentDao.readSignatureBytes(document, Integer.MAX_VALUE) : null;
                byte[] bytes = signature != null ? signature : DocumentDao.readDocumentBytes(document, Integer.MAX_VALUE);
                if (bytes != null) {
                    ArchiveDownloader.addEntry(zip, document.getFileName(), bytes, null, names, false);
                }
            }
        } catch (IOException e) {
            throw new ServiceException("Cannot build the download of portfolio " + portfolio.getId() + ": " + e.getMessage(), e);
        }
        final Map<String, Object> result = new HashMap<>();
        result.put("download", new UploadedFile(out.toByteArray(), "application/zip", portfolio.getName() + ".zip"));
        return result;
    }

    /**
     * Stores the files as new active documents of the portfolio, of the document type and with the
     * pattern id documentPatterns gives for their file name; the step, signer and revision
     * arguments are not used. Returns the new documents' ids under "documentids".
     */
    private Map<String, Object> addDocumentsToPortfolio(Object step, Long portfolioId, Object signer, Object revision, String documentType,
            List<UploadedFile> files, Map<String, Object> documentPatterns, RequestContext context, Connection conn) throws ServiceException, SQLException {
        final DocumentDao documentDao = new DocumentDao(context, getDatabase());
        final List<Long> documentIds = new ArrayList<>();
        for (UploadedFile file : files) {
            final WorkflDocument document = new WorkflDocument();
            document.setWorkflPortfolioId(portfolioId);
            document.setFileName(file.getFileName());
            document.setMimeType(file.getContentType());
            document.setDocumentType(documentType);
            document.setContent(file.getContent());
            document.setFileSize(file.getLength());
            document.setActive(Boolean.TRUE);
            document.setPatternId(MapUtil.getLong(documentPatterns, file.getFileName()));
            try {
                documentDao.insert(document, conn);
            } catch (ValidationException e) {
                throw new ServiceException("Cannot add document '" + file.getFileName() + "' to portfolio " + portfolioId, e);
            }
            documentIds.add(document.getId());
        }
        final Map<String, Object> result = new HashMap<>();
        result.put("documentids", documentIds);
        return result;
    }

    private final Map<String, Object> checkStepDeadline(Long portfolioId, Long stepId, RequestContext context, Connection conn)
            throws SQLException, WorkflowException, ServiceException {
        checkAuthorization(portfolioId, stepId, "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioDetails");
        final WorkflPortfolio portfolio = loadPortfolio(portfolioId);
        final Long currentUserId = getCurrentUserId();
        final boolean isOwnProcess = isExternallyOwned(portfolio) || !isOwnedByCurrentUser(portfolio);
        final boolean oneStepWasProcessed = !WorkflowPortfolioService2.isNotStarted(portfolio);
        final WorkflPfStep currentWorkflowStep = ServiceLocator.getInstance().getPortfolioStepService().findPortfolioStepByIds(portfolio, stepId, currentUserId);
        // Authentication checks run only when all of these hold: the portfolio has started, the
        // current user owns it, it is not externally owned, the user is not restricted and a step
        // was resolved. The first missing factor is reported, in the order OTP, password, eID.
        if (oneStepWasProcessed && !isOwnProcess && !session.isExternalSession() && currentWorkflowStep != null) {
            Logger.info("Check workflow step access for portfolio with ID '" + portfolio.getId() + "' and current process workflow step with ID '" + currentWorkflowStep.getId() + "'.");
            if (getOtpStore().isOtpRequired(portfolio, currentWorkflowStep)) {
                throw new WorkflowException("User must authenticate with an OTP first.", 485);
            }
            if (getOtpStore().isPasswordRequired(portfolio, currentWorkflowStep)) {
                throw new WorkflowException("User must authenticate with a password first.", 486);
            }
            if (getOtpStore().isEidForAccessRequired(portfolio, currentWorkflowStep)) {
                // OTP and eID share status 485 and only password uses 486, so a caller cannot tell
                // OTP from eID by status alone.
                throw new WorkflowException("User must authenticate with an eID first.", 485);
            }
        }
        final boolean isDownloadPossible = requestUrl.containsAnySegment("Download");
        final boolean isProtocolDeliverable = requestUrl.containsAnySegment("DownloadProtocol");
        final boolean allSigners = hasParameter("download-signers-all");
        final boolean openSigners = hasParameter("download-signers-open");
        final boolean finishedSigners = hasParameter("download-signers-finished");
        // Details are returned only when no download action or download setting applies and
        // neither option flag is set. Any one of these sends the request to prepareDownloads
        // instead.
        if (!isDownloadAction() &&
                !hasParameter("download-portfolio-extsig", "download-portfolio-before-revision", "download-portfolio-for-secsigner-webrun", "download-extsigned-docs") &&
                !isDownloadPossible &&
                !isProtocolDeliverable) {
            // If the three signer flags give no filter, the details of the given step are
            // returned.
            final SignerExportFilter exportFilter = SignerExportFilter.fromFlags(allSigners, openSigners, finishedSigners);
            if (exportFilter != null) {
                return ServiceLocator.getInstance().getPortfolioService().getPortfolioDetails(portfolio, exportFilter);
            } else {
                return ServiceLocator.getInstance().getPortfolioService().getPortfolioSignerInfo(portfolioId, stepId);
            }
        } else {
            return prepareDownloads(portfolio, stepId, context, conn, Boolean.TRUE);
        }
    }

    /**
     * Ends the portfolio with the status (for example 8, deleted): at its current step, or without
     * a step only in the portfolio's state.
     */
    private void cancelPortfolio(@NotNull WorkflPortfolio portfolio, int statusCode, RequestContext context, Connection conn)
            throws ServiceException, SQLException, WorkflowException {
        final HistoryEntry entry = new HistoryEntry(portfolio, statusCode, null);
        if (portfolio.getWorkflPfStepId() == null) {
            ServiceLocator.getInstance().getPortfolioService().updatePortfolioState(portfolio, null, entry);
        } else {
            ServiceLocator.getInstance().getPortfolioService().createHistoryEntry(portfolio, loadStep(portfolio.getWorkflPfStepId()), entry);
        }
    }

    /**
     * Checks that the signature portal is licensed; without the licence no portfolio of the
     * organisation is finished.
     */
    private static void checkOrgLicence(Long orgId) throws WorkflowException {
        if (!RequestContext.getCurrent().getLicence().hasSecsignidSignaturePortal()) {
            throw new WorkflowException("The signature portal is not licensed for organisation " + orgId + ".", 403);
        }
    }

    /** The preset with the id, or the organisation's default preset without an id; null if there is none. */
    @Nullable
    private WorkflowPreset findPreset(@Nullable Long presetId) throws ServiceException, SQLException {
        final PresetService presets = ServiceLocator.getInstance().getPresetService();
        final Long id = presetId != null ? presetId : presets.findDefaultPresetId(getOrgId());
        return id == null ? null : presets.loadPreset(id, getOrgId());
    }

    /**
     * Whether the user may revoke documents of the portfolio: the workflow settings allow revoking,
     * and the user started the portfolio or holds the permission to revoke portfolios.
     */
    private boolean isRevokeAllowed(@NotNull WorkflowConf config, @NotNull WorkflPortfolio portfolio,
            RequestContext requestContext, Connection connection) {
        return BooleanUtil.isTrue(config.getAllowPartialFnEid()) && (isOwnedByCurrentUser(portfolio)
                || hasPermission("welroren.secsignid.rest.signatureportal.v1.SPPortfolio.revokePortfolio"));
    }

    /** The URL with the outcome of a signature process added as query parameter "action". */
    private static String withAction(@NotNull String url, @NotNull String action) {
        return url + (url.indexOf('?') < 0 ? '?' : '&') + "action=" + StringUtils.urlEncode(action);
    }

    /**
     * Links the closures (given by their ids, or as maps with "id") to the portfolio; with replace,
     * the closures linked before are dropped first. Without a list nothing changes.
     */
    private void savePortfolioClosures(@NotNull Long portfolioId, @Nullable List<Object> closures, boolean replace,
            RequestContext requestContext, Connection connection) throws SQLException, ServiceException {
        if (closures == null) {
            return;
        }
        final ClosureDeleter closureDao = new ClosureDeleter(requestContext, getDatabase());
        if (replace) {
            closureDao.deleteByPortfolioId(portfolioId, connection);
        }
        for (Object closure : closures) {
            final Object id = closure instanceof Map ? ((Map<?, ?>) closure).get("id") : closure;
            if (id == null || !StringUtils.isNumeric(id.toString())) {
                continue;
            }
            final WorkflPfClosure link = new WorkflPfClosure();
            link.setWorkflPortfolioId(portfolioId);
            link.setWorkflClosureId(Long.valueOf(id.toString()));
            try {
                closureDao.insert(link, connection);
            } catch (ValidationException e) {
                throw new ServiceException("Cannot link closure " + id + " to portfolio " + portfolioId + ".", e);
            }
        }
    }

    /** The total size of the documents for the log, e.g. "2048 bytes". */
    private static String formatTotalSize(@NotNull List<? extends SignableDocument> documents) {
        long total = 0L;
        for (SignableDocument document : documents) {
            total += document.getDocumentSize() == null ? 0L : document.getDocumentSize();
        }
        return total + " bytes";
    }

    /** Whether the user is one of the signers of the step. */
    private boolean isSignerOfStep(@NotNull WorkflPortfolio portfolio, @Nullable Long userId, @NotNull WorkflPfStep step)
            throws ServiceException, SQLException {
        for (WflPfStepSigner signer : ServiceLocator.getInstance().getPortfolioStepService().listStepSigners(step, portfolio.getId())) {
            if (userId != null && userId.equals(signer.getUserIdId())) {
                return true;
            }
        }
        return false;
    }

    /** Whether the session's user started (or, without a starter, created) the portfolio. */
    private boolean isOwnedByCurrentUser(@NotNull WorkflPortfolio portfolio) {
        final Long userId = getCurrentUserId();
        return userId != null && userId.equals(portfolio.getEffectiveStarter());
    }

    /** Whether no internal user started or created the portfolio. */
    private static boolean isExternallyOwned(@NotNull WorkflPortfolio portfolio) {
        return portfolio.getEffectiveStarter() == null;
    }

    /** Whether a user holds the lock of the portfolio. */
    private static boolean isLocked(@NotNull WorkflPortfolio portfolio) {
        return portfolio.getLockedBy() != null;
    }

    /** The fill mode of the request's forms: its "mode" parameter, null if not given. */
    protected String getDefaultMode() {
        return getParameter("mode");
    }

    /** The sort directions by index: 0 "asc", 1 "desc". */
    private static String directionLabel(int index) {
        return index == 0 ? "asc" : "desc";
    }

    /** The id of the sort direction of the index: the index itself. */
    private static Long directionId(int index) {
        return Long.valueOf(index);
    }

    private final Long pickIdByDirection(String direction) {
        final Long oppositeId;
        // equalsIgnoreCase returns false for a null direction. So null, or any label other than
        // directionLabel(0), picks directionId(0); only a match on label 0 picks directionId(1).
        if (directionLabel(0).equalsIgnoreCase(direction)) {
            oppositeId = directionId(1);
        } else {
            oppositeId = directionId(0);
        }
        return oppositeId;
    }

    /**
     * Handles each portfolio ID in the array; a null array is rejected with 400.
     */
    private final void deletePortfolios(Long[] portfolioIdsArr, boolean cancelWorkflow, RequestContext context, Connection conn)
            throws ServiceException, SQLException, WorkflowException {
        if (portfolioIdsArr == null) {
            throw new WorkflowException("Could not delete portfolios. Given ids are null.", 400);
        }
        final PortfolioStateTransitioner stateTransitioner = new PortfolioStateTransitioner(context, getDatabase());
        final WorkflowPortfolioService2 portfolioService = new WorkflowPortfolioService2(context, getDatabase());
        // Each ID is checked and handled in turn. An error on a later ID leaves the earlier ones
        // already changed on this connection.
        for (Long portfolioId : portfolioIdsArr) {
            checkAuthorization(portfolioId, null, "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.deletePortfolio");
            WorkflPortfolio deleteablePortfolio = loadPortfolio(portfolioId);
            // Cancellation runs for every status that isCancelable rejects, whether or not
            // cancelWorkflow is set.
            if (!PortfolioStateUtil.isClosed(deleteablePortfolio.getWorkflPfStatusId())) {
                cancelPortfolio(deleteablePortfolio, PortfolioState.PORTFOLIO_DELETED.getStateId(), context, conn);
            }
            // Without cancelWorkflow the portfolio is only cancelled and its record stays.
            if (cancelWorkflow) {
                stateTransitioner.transition(deleteablePortfolio, PortfolioState.DELETED_FROM_DB.getStateId(), conn);
                portfolioService.deletePortfolio(deleteablePortfolio.getId(), conn);
            }
        }
    }

    private final void deleteWorkflowStepPortfolio(Long portfolioId, Long stepId, RequestContext context, Connection conn)
            throws ServiceException, SQLException, WorkflowException {
        checkAuthorization(portfolioId, stepId, "welroren.secsignid.rest.signatureportal.v1.SPWorkflowStep.deleteWorkflowStepPortfolio");
        final WorkflPortfolio portfolio = loadPortfolio(portfolioId);
        final WorkflPfStep workflowStep = loadStep(stepId);
        // Processed steps are never deleted.
        if (BooleanUtil.isTrue(workflowStep.getProcessed())) {
            throw new WorkflowException("Cannot delete workflow steps that have been processed", 403);
        }

        WorkflPfStepDao workflPfStepDao =  new WorkflPfStepDao(context, getDatabase());
        // A current step ID must be set on the portfolio; a null one throws NullPointerException
        // here.
        boolean isCurrentStep = portfolio.getWorkflPfStepId().equals(workflowStep.getId());
        boolean isLastPendingStep = workflPfStepDao.isLastPendingStep(workflowStep, conn);

        // Check if this is the last remaining step of the workflow if portfolio noteEdit permission is enabled
        if (BooleanUtil.isTrue(portfolio.getNoteEdit()) && isCurrentStep && isLastPendingStep) {
            throw new WorkflowException("Cannot delete the only pending workflow step", 403);
        }

        final WflPfStepSigner pfStepSigner = ServiceLocator.getInstance().getPortfolioStepService().findOrCreateStepSigner(portfolio, workflowStep, true);
        final CheckSignerItem checksigner = new CheckSignerItem();
        checksigner.setPortfolio(portfolio);
        checksigner.setStep(workflowStep);
        checksigner.setSigner(pfStepSigner);
        checksigner.setStep(workflowStep);
        // Signer entries and the history record are written while the step row still exists.
        // deleteStep runs last.
        addSignerEntries(Collections.singletonList(checksigner), context, conn);
        final HistoryEntry historyEntry = HistoryEntry.create(portfolio, PortfolioState.STEP_DELETED.getStateId());

        // When noteEdit is on and this is the current step, the deletion goes through the step
        // payload. Otherwise only a history record is written.
        boolean isPortfolioCurrentWorkflowStep = BooleanUtil.isTrue(portfolio.getNoteEdit()) && portfolio.getWorkflPfStepId().equals(workflowStep.getId());
        if (isPortfolioCurrentWorkflowStep) {
            final List<ProcessedPortfolio> workflowStepPayload = ProcessedPortfolio.createAsList(portfolio, workflowStep, new HashMap<>());
            moveToNextSteps(workflowStepPayload, checksigner, null, context, conn);
        } else {
            ServiceLocator.getInstance().getWorkflowHistoryUpdater().updateHistoryForEvent(portfolio, workflowStep, checksigner, historyEntry, null, null, null);
        }

        try {
            workflPfStepDao.deleteStep(stepId, conn);
        } catch (SQLException e) {
            throw new ServiceException("Error while deleting WorkflPfStep for workflowStepId " + stepId + " Reason: "
                    + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Builds verification details per step, with the signed documents the caller may see, plus
     * invalidation, refusal and revocation details.
     */
    private final Map<String, Object> getPortfolioVerificationResults(Long portfolioId, Long stepId, RequestContext context, Connection conn)
            throws SQLException, WorkflowException, ServiceException {
        // External signers are refused before any lookup, and anonymous users right after.
        if (session instanceof ExternalSignerSession) {
            throw new WorkflowException("Cannot get portfolio process results for external signer.", 403);
        }
        final Long currentUserId = getCurrentUserId();
        if (currentUserId == null) {
            throw new WorkflowException("Cannot get portfolio verification details. A user must be logged in.", 401);
        }
        checkAuthorization(portfolioId, stepId, "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioVerificationResults");
        WorkflPortfolio portfolio = loadPortfolio(portfolioId);
        if (isOwnedByCurrentUser(portfolio)) {
            portfolio.setBulkSignProcessId(currentUserId);
        }
        if (isLocked(portfolio)) {
            portfolio.setLockedBy(currentUserId);
        }
        final Map<String, Object> result = new LinkedHashMap<>(AbstractDao.toMap(portfolio));
        // Unordered steps have no single current step: their open steps are listed instead.
        if (BooleanUtil.isFalse(portfolio.getSignerAreOrdered())) {
            result.put("opensteps", DaoFactory.getDao(WorkflPfStepDao.class).getNextSteps(portfolio.getId(), conn).stream().map(WorkflPfStep::getId).collect(Collectors.toList()));
        }
        final Set<Long> onlyTheseDocuments;
        final WorkflowConf config = ServiceLocator.getInstance().getWorkflowConfigService().getWorkflowConf(getOrgId());
        // With a step, the caller must be a signer of it and the config must allow the view.
        // Otherwise the result is returned without steps or detail lists. Without a step, no
        // document filter applies and "oldstatus" is added.
        if (stepId != null) {
            final WorkflPfStep workflowStep = loadStep(stepId);
            final WflPfStepSigner signer = ServiceLocator.getInstance().getPortfolioStepService().findStepSigner(portfolio, workflowStep, currentUserId);
            if (signer == null) {
                Logger.warn("Cannot get portfolio verification details with ID '" + portfolio.getId() + "'. The user is not a signer of the workflow step with ID '" + stepId + "' in workflow template with ID '" + portfolio.getWorkflowTemplateId() + "'.");
                return result;
            } else if (BooleanUtil.isFalse(config.getAllowPermalink())
                    && BooleanUtil.isFalse(config.getAllowCustSender())
                    && BooleanUtil.isFalse(config.getSignerautodelegate())) {
                Logger.warn("Cannot get portfolio verification details with ID '" + portfolio.getId() + "'. The information is switched off in the workflow config for a workflow participant.");
                return result;
            }
            final Long actionTypeId = DaoFactory.getDao(ActionTypeDao.class).getActionTypeId(workflowStep.getWorkflowActionId(), conn);
            // Action types 1 and 19 pass even when both refallow flags are false.
            if (BooleanUtil.isFalse(config.getAllowCustSender())
                    && BooleanUtil.isFalse(config.getSignerautodelegate())
                    && actionTypeId.intValue() != ActionKind.VIEW_AND_CHECK.getId()
                    && actionTypeId.intValue() != ActionKind.TIMESTAMP.getId()) {
                Logger.warn("Cannot get portfolio verification details with ID '" + portfolio.getId() + "'. The workflow action type is null in the workflow step with ID '" + stepId + "' in workflow with ID '" + portfolio.getWorkflowTemplateId() + "'.");
                return result;
            }
            onlyTheseDocuments = ArchiveDownloader.resolveDocumentIds(portfolio, signer, context, conn);
        } else {
            result.put("oldstatus", DaoFactory.getDao(PortfolioStateTransitioner.class).findStatus(portfolio.getId(), conn));
            onlyTheseDocuments = null;
        }
        final List<WorkflPfStep> steps =
                DaoFactory.getDao(WorkflPfStepDao.class).findByPortfolioId(portfolio.getId(), conn);
        // LinkedHashMap keeps the steps in the order findSteps returns them. The keys are step IDs
        // as strings.
        final Map<String, Object> stepMap = new LinkedHashMap<>();
        // key is workflow step ID
        result.put("steps", stepMap);
        if (!steps.isEmpty()) {
            for (final WorkflPfStep stepInfo : steps) {
                Logger.info("Get information for portfolio with ID '" + portfolio.getId() + "' about processed workflow step with ID '" + stepInfo.getId() + "' for workflow with ID '" + stepInfo.getWorkflPortfolioId() + "'.");
                final Map<String, Object> stepResult = ServiceLocator.getInstance().getPortfolioStepService().getStepAttributes(stepInfo, portfolio);
                final List<UploadDocGroup> uploadGroups = ServiceLocator.getInstance().getUploadDocService().findUploadGroups(portfolio.getId(), stepInfo.getId());
                if (CollectionUtil.isNotEmpty(uploadGroups)) {
                    final List<Map<String, Object>> uploadDocs = new ArrayList<>(uploadGroups.size());
                    for (UploadDocGroup group : uploadGroups) {
                        final Map<String, Object> doc = new HashMap<>();
                        doc.put("name", group.getName());
                        doc.put("required", group.isRequired());
                        uploadDocs.add(doc);
                    }
                    stepResult.put("uploaddocuments", uploadDocs);
                }
                final List<WorkflDocHistory> historyWithDocIds
                        = DaoFactory.getDao(PortfolioStateTransitioner.class).findHistory(portfolio, stepInfo, PortfolioState.signedStates, conn);

                if (CollectionUtil.isNotEmpty(historyWithDocIds)) {
                    // add status info for this step
                    final WorkflowHistory history = DaoFactory.getDao(PortfolioStateTransitioner.class).findById(historyWithDocIds.get(0).getWorkflowHistoryId(), conn);
                    if (history != null) {
                        stepResult.put("portfoliostatus", history.getStatusId());
                        stepResult.put("portfoliostatusmsg", history.getStatusMessage());
                    }
                    final List<WorkflDocHistory> filteredHistory;
                    if (stepId != null) {
                        // A step-scoped call with no resolved document set shows no documents, not
                        // all of them.
                        if (onlyTheseDocuments == null) {
                            filteredHistory = Collections.emptyList();
                        } else {
                            filteredHistory = historyWithDocIds
                                    .stream()
                                    .filter(h -> onlyTheseDocuments.contains(h.getDocumentId()))
                                    .collect(Collectors.toList());
                        }
                    } else {
                        filteredHistory = historyWithDocIds;
                    }
                    final List<Map<String, Object>> signedDocuments;
                    if (filteredHistory.isEmpty()) {
                        signedDocuments = Collections.emptyList();
                    } else if (filteredHistory.size() == 1) {
                        signedDocuments = Collections.singletonList(toSignedDocument(filteredHistory.get(0)));
                    } else {
                        // Duplicates by document ID are dropped and the first entry is kept. For
                        // example, entries for documents 5, 5 and 7 give two signed documents.
                        signedDocuments = CollectionUtil.copyOf(filteredHistory)
                                .stream()
                                .filter(BooleanUtil.distinctBy(WorkflDocHistory::getDocumentId))
                                .map(ExternalSignWorkflow::toSignedDocument)
                                .collect(Collectors.toList());
                    }

                    final List<Map<String, Object>> docsToReturn;
                    // Preset portfolios show only the documents assigned to this step.
                    if (portfolio.getWorkflowPresetId() != null) {
                        final List<Long> workflowDocsIds = ServiceLocator.getInstance().getPortfolioStepService().getDocumentIds(stepInfo.getId());

                        docsToReturn = signedDocuments.stream().filter(doc -> workflowDocsIds.contains(doc.get("documentid"))).collect(Collectors.toList());
                    } else {
                        docsToReturn = signedDocuments;
                    }

                    stepResult.put("signeddocuments", docsToReturn);
                } else {
                    // Null, not an empty list, marks a step without signed history. An empty list
                    // means history exists but everything was filtered out.
                    stepResult.put("signeddocuments", null);
                }

                stepMap.put(String.valueOf(stepInfo.getId()), stepResult);
            }
        }

        final PortfolioWorkflowHandler workflowHandler = ServiceLocator.getInstance().getPortfolioWorkflowHandler();

        result.put("invalidationDetails", workflowHandler.getInvalidationDetails(portfolio, getParameters()));
        result.put("refuseDetails", workflowHandler.getRefusalDetails(portfolio));
        result.put("revokeDetails", workflowHandler.getRevokedDocuments(portfolio, getLocale()));
        result.put("isUserAllowedToRevokeDocument", isRevokeAllowed(config, portfolio, context, conn));

        return result;
    }

    protected Map<String, Object> buildRemoteSigResult(WorkflPortfolio portfolio, WorkflPfStep step, int sortOrder, Long sigLimit, boolean isAutomation, Map<String, Object> params, RequestContext context, Connection conn) throws ServiceException, WorkflowException, SQLException {
        final List<HashEntry> toSign = collectDocumentsToSign(portfolio, step, null, isAutomation, sortOrder, params, context, conn);
        final Map<String, Object> sigProcessResult = createRemoteSignatureProcess(toSign, params, sortOrder, context, conn);
        // The step key is added to the process result under "workflowstepid".
        return MapUtil.withEntry(sigProcessResult, "workflowstepid", step.getId());
    }


    protected Map<String, Object> createRemoteSignatureProcess(List<HashEntry> signatureInputs, Map<String, Object> params
            , int sortOrder, RequestContext context, Connection conn) throws ServiceException, WorkflowException, SQLException {
        final Map<String, Object> result;
        final Long orgId = getOrgId();
        final boolean isExternalSigner   = session instanceof ExternalSignerSession;
        final IdProfile pfSignerProfile = getSignerProfile(context, conn);
        try {
            // signatureInputs must not be empty, or get(0) throws. The portfolio and the licence
            // sort order come from the first entry, while the licence covers every entry; 3 inputs
            // reserve 3.
            final HashEntry headEntry = signatureInputs.get(0);
            final WorkflPortfolio portfolio = loadPortfolio(headEntry.getPortfolioId());
            final Long sealId = reserveSignatureLicence(portfolio, headEntry.getSortOrder().intValue(), signatureInputs.size(), conn);
            SealRequest seal = null;
            final RemoteSigProv provider;
            if ((ActionCodeUtil.isRemoteAction(sortOrder) && ActionCodeUtil.isSealAction(sortOrder))) {
                final Long sealConfigId = MapUtil.getLong(params, "sealconfigid");
                if (sealConfigId == null) {
                    throw new WorkflowException("Cannot seal documents remotely. No seal config ID was given.", 400);
                }
                final SealConfig sealConfig = ServiceLocator.getInstance().getSealSignConfigService().getSealConfigById(sealConfigId, orgId);
                // The seal config is refused only when both workflow use and remote use are off.
                if (BooleanUtil.isFalse(sealConfig.getWorkflowUse()) && BooleanUtil.isFalse(sealConfig.getApiUse())) {
                    throw new WorkflowException("Cannot seal documents remotely. The seal config '" + sealConfig + "' is not configured for the usetype 'workflow'.", 403);
                }
                provider = ServiceLocator.getInstance().getSealSignConfigService().getRemoteSigProvForSealConfig(sealConfig, getOrgId());
                if (provider == null) {
                    throw new WorkflowException("Could not find a remote signature provider for seal config '" + sealConfig + "'.", 404);
                }
                seal = new SealRequest(sealConfig, SealEvent.Origin.UI);
                seal.setSealId(sealId);
                // The seal licence counter is checked against the number of inputs.
                checkSealLicenceCounter(seal, provider, signatureInputs.size(), conn);
            } else {
                provider = getRemoteSigProvider(params);
                if (provider == null) {
                    throw new WorkflowException("Could not find a remote signature provider.", 404);
                }
            }
            // Seal actions use no account. Otherwise an explicit remsigaccountid is tried first,
            // then the account for the provider's type.
            RemSigProvAccnt remSigAccount = null;
            if (!(ActionCodeUtil.isRemoteAction(sortOrder) && ActionCodeUtil.isSealAction(sortOrder))) {
                final Long accountId = MapUtil.getLong(params, "remsigaccountid");
                if (accountId != null) {
                    remSigAccount = DaoFactory.getDao(AccountUrlResolver.class).findAccount(accountId, orgId, conn);
                }
                if (remSigAccount == null) {
                    remSigAccount = ServiceLocator.getInstance().getRemoteSignatureService().getCachedAccount(provider.getProviderTypeId().intValue());
                }
            }
            final WorkflowConf wfc = ServiceLocator.getInstance().getWorkflowConfigService().getWorkflowConf(getOrgId());
            // Certificate errors are ignored only for external signers, and only when the config
            // flag is true.
            boolean isIgnoreCertError = isExternalSigner && BooleanUtil.isTrue(wfc.getAllowSigMismatch());
            result = startRemoteSignatureProcess(context, conn
                    , provider.getId(), remSigAccount, seal, isIgnoreCertError, params
                    , signatureInputs, pfSignerProfile);
            final String sigProcessIdStr = MapUtil.getString(result, "sigprocessid");
            // A process that cannot be found by the returned ID is reported as not found, even
            // though the start call returned.
            if (RemoteSigProcessBase.getSignatureProcess(session, sigProcessIdStr) == null) {
                throw notFound("Remote signature process", (Object) sigProcessIdStr);
            }
        } catch (SignMeApiException e) {
            throw new WorkflowException(e.getMessage()
                    , 400
                    , e);
        } catch (ParseException | IOException e) {
            // External signers get no exception detail in the message; other users do.
            if (session instanceof ExternalSignerSession) {
                throw new WorkflowException("Could not create remote signature process"
                        , 400
                        , e);
            } else {
                throw new WorkflowException("Could not create remote signature process: " + e.getMessage()
                        , 400
                        , e);
            }
        }
        return result;
    }


    /**
     * External signers get a profile built from their session signer. Other users are resolved by
     * their user identifier and never get null back.
     */
    @NotNull
    protected IdProfile getSignerProfile(RequestContext context, Connection conn) throws ServiceException, WorkflowException, SQLException {
        final IdProfile pfSignerProfile;
        final Long orgId = getOrgId();
        if (session instanceof ExternalSignerSession) {
            final ExternalSignerSession signer = (ExternalSignerSession) session;
            Logger.debug("Create remote signature process on documents for external signature creation by user with email address '" + signer.getEmail() + "' in org " + context.getOrgName(orgId, conn) + " ("  + orgId + ")");
            pfSignerProfile = IdProfileUpdater.toIdProfile(signer.getExternalUser());
        } else {
            final Long userId = getCurrentUserId();
            Logger.debug("Create remote signature process on documents for user with userIdId '" + userId + "' in org " + context.getOrgName(orgId, conn) + " (" + orgId + ")");
            pfSignerProfile = DaoFactory.getDao(IdProfileUpdater.class).getProfile(userId, conn);
        }
        return pfSignerProfile;
    }

    /**
     * Turns the signable documents of a step into hash entries. It fails with 500 when there is
     * nothing to sign.
     */
    protected List<HashEntry> collectDocumentsToSign(WorkflPortfolio portfolio, WorkflPfStep step
                                                                , SigningRequirement requirement, boolean isAutomation, int sortOrder
                                                                , Map<String, Object> params, RequestContext context, Connection conn) throws ServiceException, WorkflowException, SQLException {
        final List<WorkflDocument> workflowDocs = new DocumentDao(context, getDatabase()).findByPortfolio(portfolio.getId(), true, conn);
        // A null or empty document list fails with 500, as does an empty signable list below.
        if (CollectionUtil.isEmpty(workflowDocs)) {
            throw new WorkflowException("Cannot create remote signature process. Portfolio with ID '" + portfolio.getId() + "' does not contain any documents."
                    , 500);
        }

        final List<SignableDocument> docsToSign = ArchiveDownloader.getDocumentList(workflowDocs, portfolio, step.getId(), true, true, context, conn);

        Logger.debug("Create remote signatures for " + docsToSign.size() + " documents and total size of " + formatTotalSize(docsToSign) + ".");
        if (docsToSign.isEmpty()) {
            throw new WorkflowException("Could not process portfolio with ID '" + portfolio.getId() + "' in workflow step with ID '" + step.getId() + "' as no document shall be signed."
                    , 500);
        }

        List<SignableDocument> presetDocsToSign = docsToSign;

        if (portfolio.getWorkflowPresetId() != null && step != null) {
            final List<Long> workflowDocsIds = ServiceLocator.getInstance().getPortfolioStepService().getDocumentIds(step.getId());
            presetDocsToSign = docsToSign.stream().filter(doc -> workflowDocsIds.contains(doc.getId())).collect(Collectors.toList());
        }

        checkNotAlreadySigned(portfolio, step, presetDocsToSign, sortOrder, context, conn);

        final RemoteSignatureRequest request = new RemoteSignatureRequest();
        request.setPortfolio(portfolio);
        request.setStep(step);
        request.setDocumentCount(presetDocsToSign.size());
        if (requirement != null) {
            request.setRequirement(requirement.getName());
        }
        DeliverySettings deliverySettings = DeliverySettings.AUTO;
        NotificationSettings notifySettings = NotificationSettings.AUTO;
        // Both settings come from the same "signaturetype" value. Without it, both stay AUTO.
        if (MapUtil.hasKey(params, "signaturetype")) {
            notifySettings = NotificationSettings.fromSignatureType(MapUtil.getString(params, "signaturetype"));
            deliverySettings = NotificationSettings.toDeliverySettings(MapUtil.getString(params, "signaturetype"));
        }
        final FormFieldUpdater fieldUpdater = ServiceLocator.getInstance().getFormFieldUpdater();
        final List<HashEntry> toSign = new LinkedList<>();
        HashEntry input;
        FormFieldDataItem[] fieldValues;
        for (SignableDocument doc : presetDocsToSign) {
            Logger.info("Add document with ID '" + doc.getDocumentId() + "' in portfolio with ID '" + portfolio.getId() + "' to be signed.");
            final byte[] bytes = doc.getContentBytes();
            input = new HashEntry(bytes, doc.getDocumentName());

            if (portfolio.getWorkflowPresetId() != null) {
                applyDocumentName(context, conn, doc, input);
            }

            input.setPortfolioId(portfolio.getId());
            input.setStepId(step.getId());
            input.setSortOrder(Integer.valueOf(sortOrder));
            input.setDocumentId(doc.getDocumentId());
            input.setNotificationSettings(notifySettings);
            input.setDeliverySettings(deliverySettings);
            input.setPdfAnnotations(CollectionUtil.toArray(getAnnotationDataItems(portfolio, step, doc.getDocumentId(), true, params, context, conn)));
            fieldValues = null;
            if (context.getServerSettings().isFormFillEnabled()) {
                if (doc instanceof WorkflDocument) {
                    try {
                        fieldValues = fieldUpdater.getFormFieldValues((WorkflDocument) doc);
                    } catch (ServiceException | SQLException | SecSignException e) {
                        throw new WorkflowException("Error while getting document form field values Reason: "
                                + e.getLocalizedMessage(), e);
                    }
                }
            } else {
                // Form filling being off sets isAutomation to false for this document and every
                // later one, since the parameter itself is reassigned. With form filling on, the
                // caller's value is kept.
                isAutomation = false;
            }
            input.setFormFields(fieldValues);
            input.setFormFieldsReadOnly(Boolean.valueOf(isAutomation));
            input.setRequest(request);
            toSign.add(input);
        }
        final List<SignableDocument> docsToSignFinal = presetDocsToSign;
        // contains compares by equals. Workflow documents outside the signing set are passed to
        // writeFilledForms.
        final List<WorkflDocument> nonSignables = workflowDocs.stream().filter(doc -> !docsToSignFinal.contains(doc)).collect(Collectors.toList());
        writeFilledForms(portfolio, context, conn, nonSignables);
        // The licence is reserved for the number of entries actually queued; 4 documents reserve
        // 4.
        reserveSignatureLicence(portfolio, sortOrder, toSign.size(), conn);
        return toSign;
    }

    //</editor-fold>

    //<editor-fold desc="ExternalSignWorkflow.5">
// Checks portfolios before signing, starts local and remote signature processes and builds the
// redirects and result maps for them.
    /**
     * Rejects signing when the current user already signed one of the documents with the same
     * action. Ordered-signer portfolios are checked against the signature entries embedded in each
     * PDF; all others are checked against the workflow history. Nothing is checked without the
     * signature portal licence.
     */
    private final void checkNotAlreadySigned(WorkflPortfolio portfolio, WorkflPfStep step, List<? extends SignableDocument> images, int actionType, RequestContext rc, Connection con)
            throws ServiceException, SQLException, WorkflowException
    {
        if (!rc.getLicence().hasSecsignidSignaturePortal()) {
            return;
        }
        if (BooleanUtil.isTrue(portfolio.getSignerAreOrdered())) {
            Long currentUSERID = getCurrentUserId();
            for (SignableDocument doc : images) {
                byte[] pdfBytes = doc.getContentBytes();
                // Documents without content bytes are not inspected and never block signing.
                if (StringUtils.isNotEmpty(pdfBytes)) {
                    try {
                        PdfDocument pdf = new PdfDocument(pdfBytes);
                        if (pdf.getSignatureCount() > 0 || pdf.getSignatureAnnotationCount() > 0) {
                            boolean signatureFound = false;
                            for (DocumentRevision revision : pdf.getObjectStore()) {
                                PdfDictionary docCatalog = revision.getCatalog();
                                PdfDictionary annotDict = docCatalog.getTyped(PdfName.ANNOT_DICT_KEY, PdfDictionary.class);
                                if (annotDict != null) {
                                    PdfDictionary sigDict = annotDict.getTyped(PdfName.SIG_FIELD_KEY, PdfDictionary.class);
                                    if (sigDict != null) {
                                        for (PdfName key : sigDict.getKeys()) {
                                            String keyName = key.getName();
                                            // Only SecSignSP- entries carry signer data here;
                                            // SecSignSP-TAN- entries are excluded even though they
                                            // share the prefix.
                                            if (keyName.startsWith("SecSignSP-") && !keyName.startsWith("SecSignSP-TAN-")) {
                                                String tmpStr = ((PdfStringObject2) sigDict.getObject(key)).getString();

                                                JsonObject jsonObj = JsonParser.parse(tmpStr);
                                                JsonValue sigBinIdJson = jsonObj.get("signer");
                                                JsonValue actionJson = jsonObj.get("wflactiontype");

                                                int[] curActionType = ActionCodeUtil.toCodes(actionType);
                                                int[] previousActionType = null;
                                                if (actionJson != null) {
                                                    previousActionType = ActionCodeUtil.toCodes(((Number) actionJson.getValue()).intValue());
                                                }
                                                // An entry without wflactiontype counts as the same
                                                // action, so any earlier signature by this user
                                                // blocks signing.
                                                boolean actionsAreEqual = true;
                                                if (previousActionType != null) {
                                                    actionsAreEqual = Arrays.equals(previousActionType, curActionType);
                                                }

                                                if (actionsAreEqual && BooleanUtil.isEqual(sigBinIdJson.getValue(), (Object) currentUSERID)) {
                                                    throw new WorkflowException("Could not process portfolio with ID '"
                                                                                + portfolio.getId()
                                                                                + "' in workflow step with ID '"
                                                                                + step.getId()
                                                                                + "' as the document '" + doc.getSignatureMimeType()
                                                                                + "' is already signed by this user.",
                                                                                500);
                                                }
                                                signatureFound = true;
                                            }
                                        }
                                    }
                                }
                            }
                            if (!signatureFound) {
                                pdf.getSignatureCount();
                            }
                        }
                    } catch (ParseException | SignerException | JsonParseException e) {
                        throw newException("Cannot parse document " + doc.getSignatureMimeType(), e);
                    }
                }
            }
        }
        else {
            int[] actionCodes = ActionCodeUtil.toCodes(actionType);
            long alreadySigned = countWorkflowHistoryEntries(portfolio, step, images, actionCodes, rc, con);
            if (alreadySigned > 0) {
                throw new WorkflowException(
                        "Could not process portfolio with ID '" + portfolio.getId()
                        + "' in workflow step with ID '" + step.getId() + "' as " + alreadySigned
                        + " document(s) are already signed by this user.",
                        500);
            }
        }
    }

    /**
     * Polls a remote signature process and turns its state into the result map for the UI. Once
     * the process is finished, it charges licence counters, merges the signed documents and moves
     * every affected portfolio to its next step. The "sendredirect" entry always tells the caller
     * where to go next.
     */
    private final Map<String, Object> checkRemoteSignatureProcess(String processId, RequestContext rc, Connection con) throws SQLException, WorkflowException, ServiceException
    {
        BaseSigningTask signingTask = RemoteSigProcessBase.getSignatureProcess(session, processId);

        if (!(signingTask instanceof SigningTask)) {
            throw newException(
                    "Cannot check remote signature process. The signature process is not of type remote signature "
                    + "process.");
        }

        Map<String, Object> procResult = new LinkedHashMap<String, Object>();
        procResult.put("portfoliodid", signingTask.getPortfolioId());
        procResult.put("workflowstepid", signingTask.getWorkflowStepId());

        Long currentOrgId = getOrgId();

        SigningTask sigTask = (SigningTask) signingTask;
        List<PortfolioRef> portfolioStepEntries = sigTask.getPortfolioRefs();

        // For a failed or cancelled task, error details and a redirect are recorded first.
        // Processing only continues when the task still counts as finished.
        if (signingTask.hasError() || signingTask.isCancelled()) {
            procResult.put("error", signingTask.getErrorMessage());
            procResult.put("canceled", signingTask.isCancelled());

            // For ordered signers the user goes back to the preset editor of the first entry's
            // portfolio, not to the portfolio status page.
            if (CollectionUtil.isNotEmpty(portfolioStepEntries)
                && BooleanUtil.isTrue(portfolioStepEntries.get(0).getPortfolio().getSignerAreOrdered())) {
                WorkflPortfolio portfolio = portfolioStepEntries.get(0).getPortfolio();
                procResult.put("sendredirect",
                    "/rest/signatureportal/v1/ui/SignatureWorkflowPresetEditor/" + portfolio.getEMailGroupId() + "?pid="
                    + portfolio.getId());
            }
            else {
                procResult.put("sendredirect", buildCancelOrErrorRedirect(sigTask, signingTask.isCancelled()));
            }
            if (!sigTask.isFinished()) {
                return procResult;
            }
        }

        // An already successful task returns at once, so the counting, merging and step moves
        // below run only on the call that first sees the finished state.
        if (sigTask.isCompleted()) {
            procResult.put("success", Boolean.TRUE);
            procResult.put("sendredirect", buildSuccessRedirect(sigTask));
            return procResult;
        }
        if (hasParameter(IdentEventCode.SigProcessError.name())) {
            sigTask.setResultStatus(SignResultStatus.NOK_ERROR);
        }
        else if (hasParameter(IdentEventCode.SigProcessCancel.name())) {
            sigTask.setResultStatus(SignResultStatus.CANCELLED);
        }

        // Entries from the status lookup replace earlier keys in procResult, including
        // "sendredirect". A key that already exists keeps its original position in the
        // LinkedHashMap.
        try {
            Map<String, Object> signResult = getSignatureProcessStatus(processId, rc, con);
            procResult.putAll(signResult);
        }
        catch (SignMeApiException e) {
            signingTask.setErrorMessage(e.getMessage());
            throw new WorkflowException(e.getMessage(), 400, e);
        }
        catch (ParseException e) {
            signingTask.setErrorMessage(e.getMessage());
            throw new WorkflowException("Could not check signature process: " + e.getMessage(), 400, e);
        }

        String signatureState = MapUtil.getString(procResult, "signaturestate");
        // Licence counters are increased before the documents are merged. They are charged once
        // per step entry, using that entry's own signature type and document count.
        if (isFinishedState(signatureState)) {
            try {
                Long userIdId = getCurrentUserId();
                for (PortfolioRef stepEntry : portfolioStepEntries) {
                    int signatureType = stepEntry.resolveType(con);
                    int documentCount = (int) sigTask.getHashEntries().stream().filter(e -> e.getWorkflowRefs() == stepEntry).count();
                    String identifier = null;
                    // In the same-user case and for external signers, the counter is charged to
                    // the portfolio's effective starter. The username or the external email is
                    // recorded as the identifier.
                    if (userIdId != null
                        && ServiceLocator.getInstance().getUserContingentManager().usesStarterContingent(userIdId, currentOrgId)) {
                        userIdId = stepEntry.getPortfolio().getEffectiveStarter();
                        identifier = session.getUsername();
                    }
                    else if (session instanceof ExternalSignerSession) {
                        userIdId = stepEntry.getPortfolio().getEffectiveStarter();
                        identifier = ((ExternalSignerSession) session).getEmail();
                    }
                    // The counter is keyed by the resolved seal ID, not by the raw user ID.
                    userIdId = ServiceLocator.getInstance().getUserContingentManager().resolveContingentUser(stepEntry.getPortfolio(),
                        userIdId);
                    LicenceCounters.getInstance().increaseSignatureCounter(
                        signatureType,
                        documentCount,
                        userIdId,
                        currentOrgId, identifier);
                }
            }
            catch (ContingencyException e) {
                final String msg = buildLicenceErrorMessage(e.getKey(), e.getDetail());
                throw new WorkflowException(msg, 400, e);
            }
            catch (LicenceExhaustedException e) {
                throw new WorkflowException("Licence is exhausted for this remote signature type."
                                            + " Please contact the support to increase your licence limits",
                                            400,
                                            e);
            }

            try {
                mergeSignatureDocuments(processId, rc, con);
                // Portfolios are moved in ascending ID order, whatever order the step entries
                // arrive in.
                for (PortfolioRef stepEntry : portfolioStepEntries.stream()
                        .sorted(Comparator.comparing(s -> s.getPortfolio().getId())).collect(Collectors.toList())) {
                    moveToNextSteps(
                            ProcessedPortfolio.createAsList(
                                            stepEntry.getPortfolio(), stepEntry.getStep(),
                                            procResult, signingTask.getNotificationSettings(),
                                            signingTask.getDeliverySettings()),
                                            (Integer) null, rc, con);
                }
                procResult.put("success", Boolean.TRUE);
                procResult.put("sendredirect", buildSuccessRedirect(sigTask));
                sigTask.markCompleted();
            }
            catch (WorkflowException e1) {
                signingTask.setErrorMessage(e1.getMessage());
                throw e1;
            }
            catch (Exception e) {
                signingTask.setErrorMessage(e.getMessage());
                throw newException("Could not move portfolio to next step", e);
            }
        }
        else {
            procResult.put("sendredirect", buildCancelOrErrorRedirect(sigTask, false));
        }
        return procResult;
    }

    /**
     * External signers are sent to their external "Done" page. Everyone else goes to the task's
     * own redirect URL when one is set, otherwise to the portfolio page with "success".
     */
    private final String buildSuccessRedirect(SigningTask signingTask) throws WorkflowException
    {
        String targetUrl;
        if (session instanceof ExternalSignerSession) {
            targetUrl = SignatureUrlBuilder.buildUrl(getOrgId(),
                    ((ExternalSignerSession) session).getExternalSecret(), "Done");
        }
        else {
            WorkflPortfolio portfolio = ServiceLocator.getInstance().getPortfolioService().findPortfolioById(signingTask.getPortfolioId());
            String redirectUrl = MapUtil.getString(signingTask.getParameters(), "redirecturl");
            if (redirectUrl != null) {
                targetUrl = withAction(redirectUrl, "success");
            }
            else {
                targetUrl = withAction(SignatureUrlBuilder.buildStepUrl(portfolio, signingTask.getWorkflowStepId()), "success");
            }
        }
        return targetUrl;
    }

    /**
     * The same routing as buildSuccessRedirect, with the action "cancelRemSig" or "errorRemSig".
     */
    private final String buildCancelOrErrorRedirect(SigningTask signingTask, boolean canceled) throws WorkflowException
    {
        String sendredirect;
        String action = canceled ? "cancelRemSig" : "errorRemSig";
        if (session instanceof ExternalSignerSession) {
            sendredirect = SignatureUrlBuilder.buildUrl(
                    getOrgId(),
                                            ((ExternalSignerSession) session).getExternalSecret(),
                                            action);
        }
        else {
            WorkflPortfolio portfolio = ServiceLocator.getInstance().getPortfolioService().findPortfolioById(signingTask.getPortfolioId());
            String redirectUrl = MapUtil.getString(signingTask.getParameters(), "redirecturl");
            if (redirectUrl != null) {
                sendredirect = withAction(redirectUrl, action);
            }
            else {
                sendredirect = withAction(SignatureUrlBuilder.buildStepUrl(portfolio, signingTask.getWorkflowStepId()), action);
            }
        }
        return sendredirect;
    }

    /**
     * Signs or timestamps the selected documents of a portfolio step in one synchronous run. It
     * checks licences, builds a stored signing task, signs or timestamps, verifies, merges, writes
     * history and fills the forms of the unselected documents.
     */
    protected ProcessedPortfolio createLocalSignatureProcess(WorkflPortfolio portfolio, WorkflPfStep step, int actionType,
            Long localUnitId,
            Long sealConfigId,
            boolean timestamp, boolean tsStampOnly,
            boolean readonly, Map<String, Object> params,
            RequestContext rc, Connection con)
            throws ServiceException, WorkflowException, SQLException, ConfigException
    {
        // Local signing is refused in external signer sessions, with status 491.
        if (session != null && session instanceof ExternalSignerSession) {
            throw new WorkflowException("Cannot create a local signature process in an external signature portal session.", 491);
        }
        Objects.requireNonNull(portfolio, "Cannot create local signatures on portfolio. Portfolio is null.");
        Objects.requireNonNull(step, "Cannot create local signatures on portfolio. Portfolio workflow step is null.");
        Long currentOrgId = getOrgId();
        Long userId = getCurrentUserId();
        Logger.info("Creating a " + (tsStampOnly ? "timestamping" : "local signature")
                    + " process on documents in portfolio with ID '"
                + portfolio.getId() + "' for userIdId '" + userId + "'");
        List<SignableDocument> images;
        List docs = DaoFactory.getDao(DocumentDao.class).findByPortfolio(portfolio.getId(), true, con);
        if (docs.isEmpty()) {
            throw new WorkflowException(
                    "Cannot create a " + (tsStampOnly ? "timestamping" : "local signature") + " process. Portfolio with "
                            + "ID '" + portfolio.getId() + "' does not contain any documents.",
                    500);
        }
        images = ArchiveDownloader.getDocumentList(docs, portfolio, step.getId(), true, true, rc, con);
        Logger.info("Creating a " + (tsStampOnly ? "timestamping" : "local signature") + " process for "
                    + images.size() + " documents having a total size of "
                + formatTotalSize(images) + ".");
        if (images.isEmpty()) {
            throw new WorkflowException("Could not process portfolio with ID '" + portfolio.getId()
                                        + "' in workflow step with ID '" + step.getId()
                                        + "' as no document shall be "
                                        + (tsStampOnly ? "timestamped" : "signed") + ".",
                                        500);
        }
        // For preset-based portfolios, only documents referenced by this step are kept.
        if (portfolio.getWorkflowPresetId() != null && step != null) {
            List<Long> docRefsById = ServiceLocator.getInstance().getPortfolioStepService().getDocumentIds(step.getId());
            images = images.stream().filter(i -> docRefsById.contains(i.getDocumentId()))
                    .collect(Collectors.toList());
        }
        checkNotAlreadySigned(portfolio, step, images, actionType, rc, con);

        SealRequest sealRequest = null;
        // Action type 5 is sealing. It requires a seal config ID, and the config must allow
        // workflow use.
        if (actionType == ActionKind.QUALIFIED_ELECTRONIC_SEAL.getId()) {
            if (sealConfigId == null) {
                throw new WorkflowException("Cannot seal documents. No seal config ID was given.",
                        400);
            }
            SealConfig sealConfig = ServiceLocator.getInstance().getSealSignConfigService()
                    .getSealConfigById(sealConfigId, currentOrgId);
            if (BooleanUtil.isFalse(sealConfig.getWorkflowUse())) {
                throw new WorkflowException(
                        "Cannot seal documents. The seal config '" + sealConfig
                        + "' is not configured for the usetype 'workflow'.",
                                            403);
            }
            if (sealConfig.getRemoteSigProvId() != null) {
                throw new WorkflowException("Cannot seal documents. The seal config '" + sealConfig
                        + "' is configured to be used for remote sealing.",
                                            403);
            }
            sealRequest = new SealRequest(sealConfig, SealEvent.Origin.UI);
        }

        PortfolioRef procEntry = new PortfolioRef(portfolio, step);

        DeliverySettings delivery = DeliverySettings.AUTO;
        NotificationSettings notificationSettings = NotificationSettings.AUTO;
        // One "signaturetype" value sets both notification and delivery settings; without it both
        // stay AUTO.
        if (MapUtil.getString(params, "signaturetype") != null) {
            notificationSettings =
                    NotificationSettings.fromSignatureType(
                            MapUtil.getString(params, new String[] { "signaturetype" }));
            delivery =
                    NotificationSettings.toDeliverySettings(
                            MapUtil.getString(params, new String[] { "signaturetype" }));
        }
        FormFieldDataItem[] formFields;
        FormFieldUpdater formFieldUpdater = ServiceLocator.getInstance().getFormFieldUpdater();
        LinkedList<HashEntry> sigDocs = new LinkedList<HashEntry>();
        for (SignableDocument image : images) {
            Logger.debug("Add document with ID '" + image.getDocumentId() + "' in portfolio with ID '"
                         + portfolio.getId() + "' to be " + (tsStampOnly ? "timestamped." : "signed."));
            byte[] data = image.getContentBytes();
            formFields = null;
            // Form field values are read only for WorkflDocument instances. With form fill
            // disabled, read-only is forced off for every remaining document.
            if (rc.getServerSettings().isFormFillEnabled()) {
                if (image instanceof WorkflDocument) {
                    try {
                        formFields = formFieldUpdater.getFormFieldValues(((WorkflDocument) image));
                    }
                    catch (ServiceException | SQLException | SecSignException e) {
                        throw new WorkflowException(
                                "Error while getting document form field values. Reason: " + e.getLocalizedMessage(),
                                e);
                    }
                }
            }
            else {
                readonly = false;
            }
            HashEntry entry = new HashEntry();
            entry.setDocumentBytes(data);
            entry.setName(image.getDocumentName());
            // The stored document name may be replaced for preset-based portfolios.
            if (portfolio.getWorkflowPresetId() != null) {
                applyDocumentName(rc, con, image, entry);
            }
            entry.setNotificationSettings(notificationSettings);
            entry.setDeliverySettings(delivery);
            entry.setDocumentId(image.getDocumentId());
            entry.setPortfolioId(portfolio.getId());
            entry.setStepId(step.getId());
            entry.setActionType(actionType);
            entry.setFormFields(formFields);
            entry.setFormFieldsReadOnly(readonly);
            entry.setWorkflowRefs(procEntry);
            sigDocs.add(entry);
        }
        // Timestamp-only runs reserve no signature licence. The seal counter is checked against
        // the seal ID resolved during the signature licence check.
        if (!tsStampOnly) {
            Long sealId = reserveSignatureLicence(portfolio, actionType, sigDocs.size(), con);
            if (sealRequest != null) {
                sealRequest.setSealId(sealId);
                checkSealLicenceCounter(sealRequest, null, sigDocs.size(), con);
            }
        }

        BaseSigningTask signingTask = new BaseSigningTask(currentOrgId);
        signingTask.setBoundUser(userId);
        signingTask.setHashEntries(sigDocs);
        signingTask.setNotificationSettings(notificationSettings);
        signingTask.setDeliverySettings(delivery);
        signingTask.setChosenActionType(MapUtil.getValue(params, new String[] { "chosenactiontype" }));
        // The task is stored under its process ID before any signing, and removed from the store
        // by finish() after merging.
        String processId = signingTask.getSigningId();

        getSigningTaskStore().store(signingTask);
        Map<String, Object> signResult = new HashMap<String, Object>();
        signResult.put("sigprocessid", processId);
        signResult.put("signaturestate", "NONE");
        signResult.put("workflowstepid", step.getId());

        Logger.info("Processing a " + (tsStampOnly ? "timestamping" : "local signature") + " process for signature process ID "
                    + processId + ".");
        SignatureVerifier sigVer = new SignatureVerifier(rc, getDatabase());
        int sealType = ActionCodeUtil.toActionCode(actionType);
        // Qualified signing uses the first active unit whose certificate is qualified, allows
        // non-repudiation and is not revoked. This replaces any localUnitId passed in; with no
        // such unit the request fails with 400.
        if (ActionCodeUtil.isDirectSign(actionType)) {
            SigningUnit[] signingUnits = rc.getSignUnitRepo().findAll();
            Long suid = null;
            if (signingUnits != null) {
                for (SigningUnit su : signingUnits) {
                    Certificate2 cert = su.getCertificate();
                    if (!su.isReadyToSign() || !cert.isQualified() || !cert.isNonRepudiation()
                        || su.getCertificate().getRevocationDate() != null) {
                        continue;
                    }
                    suid = su.getId();
                    break;
                }
            }
            if (suid == null) {
                throw new WorkflowException(
                        "No smartcard with qualified certificate available but requested. Cannot sign documents in portfolio with "
                                + "ID '" + portfolio.getId() + "' in the workflow step with ID '" + step.getId()
                                + "'",
                        400);
            }
            else {
                localUnitId = suid;
            }
        }
        else if (ActionCodeUtil.isSoftKey(actionType)) {
            if (CollectionUtil.isEmpty(
                    ServiceLocator.getInstance().getSoftSignUnitDao().findByUserIdAndOrg(userId, currentOrgId, con))) {
                throw new WorkflowException(
                        "Cannot sign the portfolio. Workflow action type is '" + actionType + "' but no local "
                                + "softkey for user with ID '" + userId + "' set up.",
                        412);
            }
        }
        currentDocIndex = 0;
        // Budget for the progress counter: one unit per document plus half again for verifying and
        // saving. For 5 documents total is 5 + 3 = 8; the loop below reaches 5 and each later step
        // adds (5 + 1) / 4 = 1, ending at 7.
        totalDocCount = sigDocs.size()
                + (sigDocs.size() + 1) / 2;
        WorkflowContext wflContext = buildWorkflowContext(portfolio, params);
        boolean invisibleAnnot = false;
        // All documents in this run share one signature date.
        Date sigDate = new Date();
        // The certificate annotation uses the seal type derived from the action type; the approval
        // annotation always uses type 6.
        SigAnnotation certSigAnnot = createSigAnnotation(sealType, wflContext);
        SigAnnotation approvalAnnotation = createSigAnnotation(6, wflContext);
        IdProfile profile = DaoFactory.getDao(IdProfileUpdater.class).getProfile(userId, con);
        LinkedList<DocumentSig> docs4Sig = new LinkedList<>();
        for (HashEntry doc4Sig : sigDocs) {
            byte[] data = doc4Sig.getDocumentBytes();
            Long documentId = doc4Sig.getDocumentId();
            currentDocName = String.valueOf(doc4Sig.getDocumentId());
            // progress is advanced before the cancel check, so a cancelled run still counts the
            // current document.
            currentDocIndex++;
            if (cancelRequested) {
                throw new WorkflowException(
                        "The local signature creation of " + totalDocCount + " document was canceled.", 422);
            }
            try {
                List<PDFAnnotationDataItem> annotationItems = null;
                // Annotations are built only for real signatures with annotations enabled and
                // non-empty content.
                if (!tsStampOnly && notificationSettings.isPdf() && StringUtils.isNotEmpty(data)) {
                    List<PDFAnnotationDataItem> sigAnnotations =
                            getAnnotationDataItems(portfolio, step, documentId, true, params,
                                    rc, con);
                    annotationItems = new ArrayList<>(sigAnnotations.size());
                    for (PDFAnnotationDataItem annotationItem : sigAnnotations) {
                        PDFAnnotationDataItem item = prepareAnnotation(annotationItem, certSigAnnot,
                                approvalAnnotation, profile, invisibleAnnot, params,
                                portfolio.getId(),
                                rc, con);
                        // add qr code annotation
                        if (PDFAnnotationDataItemType.QR_CODE.equalsValue(annotationItem.getType())) {
                            addQrCodeAnnotation(item, annotationItems, portfolio, step, rc, con);
                        }
                        setSignatureInfo(portfolio, step, userId,
                                sigDate, item, false,
                                rc, con);
                        annotationItems.add(item);
                    }
                }
                int signatureType = notificationSettings.detectSignatureFormatType(data);
                docs4Sig.add(createDocumentSig(
                        data,
                        doc4Sig.getName(),
                        signatureType,
                        documentId,
                        CollectionUtil.toArray(annotationItems),
                        doc4Sig.getFormFields(),
                        BooleanUtil.isTrue(doc4Sig.isFormFieldsReadOnly()),
                        rc));
            }
            catch (Exception e) {
                throw newException("Could not prepare document sig instance to sign document in portfolio with ID '"
                                + portfolio.getId()
                                + "'", e);
            }
        }
        DocumentSig[] sigs;

        // The timestamp path renders each PDF with its form fields, requests a timestamp over the
        // rendered bytes and embeds the token. The same DocumentSig objects then carry the result.
        if (tsStampOnly) {
            currentDocName = "Timestamping...";
            for (DocumentSig doc : docs4Sig) {
                PdfDocument pdfDocument;
                try {
                    pdfDocument = new PdfDocument(doc.getDocument());
                }
                catch (Exception e) {
                    throw new WorkflowException(
                            "Could not parse the PDF document to be timestamped: " + e.getMessage(),
                            400, e);
                }
                byte[] pdfDocData;

                try {
                    pdfDocData = pdfDocument.renderPdf(8000, null, null, null,
                            (FormFieldDataItem[]) (Object) doc.getPdfFormFields(),
                            BooleanUtil.isTrue(doc.getPdfFormFieldsReadOnly()));
                }
                catch (OutOfMemoryError e) {
                    final String msg = "Cannot prepare the PDF document for timestamp insertion due to "
                            + "insufficent memory: " + e.getMessage();
                    throw new WorkflowException(msg, 400, e);
                }
                catch (Exception e) {
                    final String msg = "Cannot prepare the PDF document for timestamp insertion: " + e.getMessage();
                    throw new WorkflowException(msg, 400, e);
                }
                TimestampResponse tsRes;
                try {
                    tsRes = sigVer.requestTimestamp(pdfDocData, (byte[]) null);
                }
                catch (Exception e) {
                    throw new WorkflowException("Could not request a signature timestamp: " + e.getMessage(),
                            400, e);
                }
                try {
                    pdfDocument.fillSignature(tsRes.getTimestampToken());
                    doc.setSignature(pdfDocument.toBytes());
                }
                catch (Exception e) {
                    throw new WorkflowException("Could not insert the signature timestamp just received into "
                            + "the document: " + e.getMessage(), 400, e);
                }
            }
            sigs = docs4Sig.toArray(new DocumentSig[0]);
        }
        else {
            ReqSign signRequest = new ReqSign();
            // Signing does not wait for a card or PIN; an unavailable unit surfaces through the
            // response.
            signRequest.setWaitForCardAndPin(false);

            // Signing unit precedence: the seal config template, then the local or qualified unit,
            // then the user's own key. The user's own key is never used for sealing.
            if (sealRequest != null) {
                signRequest.setSignUnitId(sealRequest.getConfigTemplateId());
            }
            else if (localUnitId != null) {
                signRequest.setSignUnitId(localUnitId);
            }
            else {
                if (actionType != ActionKind.QUALIFIED_ELECTRONIC_SEAL.getId()) {
                    signRequest.setUserId(userId.intValue());
                }
            }
            signRequest.setDocumentSig(docs4Sig.toArray(new DocumentSig[0]));
            if (actionType == ActionKind.QUALIFIED_ELECTRONIC_SEAL.getId()) {
                signRequest.setUseSeal(Boolean.TRUE);
            }
            if (timestamp) {
                Logger.info("Will request a timestamp after signature.");
            }
            signRequest.setGenerateTimestamp(timestamp);
            signRequest.setRequestStartedByUserIdId(getCurrentUserId());

            currentDocName = "Signing...";
            SignedDocumentResponse signRes;
            signRes = sigVer.signDocuments(signRequest, currentOrgId, con);
            Logger.info("Signature creation result: SecPKIStatus=" + signRes.getStatusCode());
            // The response status is checked before its documents are used.
            checkSignResponse(signRes);
            sigs = signRes.getDocuments();
        }
        currentDocName = "Verifying...";
        // Integer division, so with one document this adds 0. For 5 documents it adds (5 + 1) / 4
        // = 1.
        currentDocIndex += (sigDocs.size() + 1) / 4;

        verifySignatures(signingTask, sigs, rc, con);

        currentDocName = "Saving Signatures...";
        currentDocIndex += (sigDocs.size() + 1) / 4;

        mergeSignatureDocuments(processId, rc, con);
        getSigningTaskStore().finish(processId, currentOrgId);

        new RemoteSigHstryRepository(rc, getDatabase());

        List<RemoteSigHstry> history = new ArrayList<RemoteSigHstry>();
        // The seal counter is increased only after a successful signing and only when there were
        // documents to sign.
        if (!CollectionUtil.isEmpty(docs4Sig)) {
            if (sealRequest != null) {
                SealEvent sealEvent = SealEvent.create(sealRequest,
                        ServiceLocator.getInstance().getSoftSignUnitService2()
                                .getSoftSignUnit(sealRequest, sealRequest.getOrgId()), con);
                try {
                    LicenceCounters.getInstance().increaseSealCounter(sealEvent, docs4Sig.size());
                }
                catch (ContingencyException e) {
                    throw new WorkflowException(buildLicenceErrorMessage(e.getKey(), e.getDetail()),
                            400, e);
                }
                catch (LicenceExhaustedException e) {
                    throw new WorkflowException("Licence is exhausted for the local seal type."
                                                + " Please contact the support to increase your licence limits",
                            400, e);
                }
            }
            // One base history entry is cloned per selected document, and each clone gets the real
            // document name. A missing local unit is recorded as -1.
            RemoteSigHstry baseHstry = ServiceLocator.getInstance().getSignatureHistoryService2().createHistoryEntry(
                    getClientHostAddress(),
                    getSession().getUserAgent(),
                    null, String.valueOf(portfolio.getId()),
                    Long.valueOf(6L),
                    null,
                    localUnitId == null ? Long.valueOf(-1L) : localUnitId,
                    // inject placeholder
                    "PlaceholderDocName",
                    actionType,
                    portfolio.getId(), step.getId());

            for (SignableDocument image : images) {
                try {
                    RemoteSigHstry hstry = (RemoteSigHstry) baseHstry.clone();
                    hstry.setDocumentName(image.getDocumentName());
                    history.add(hstry);
                }
                catch (CloneNotSupportedException e) {
                    throw new WorkflowException(e.getMessage(), 500, e);
                }
            }
        }
        // Runs even when the history list is empty.
        ServiceLocator.getInstance().getSignatureHistoryService2().insertEntries(history, currentOrgId);

        // documents of the portfolio that were not selected for signing
        final List<SignableDocument> processedDocs = images;
        List workflowDocs = (List) docs.stream().filter(d -> !processedDocs.contains(d))
                .collect(Collectors.toList());

        // Forms are written only for the portfolio documents that were not signed in this run.
        writeFilledForms(portfolio, rc, con, workflowDocs);

        signResult.put("signaturestate", "SIGNED");
        signResult.put("success", Boolean.TRUE);

        return ProcessedPortfolio.create(portfolio, step, signResult, notificationSettings, delivery);
    }

    /**
     * Checks, without consuming, that the licence allows docCount signatures for this action type.
     * Returns the seal ID the check was made against.
     */
    private final Long reserveSignatureLicence(@NotNull WorkflPortfolio portfolio, int actionType,
            int docCount,
            Connection con) throws WorkflowException
    {
        try {
            Long userIdId = getCurrentUserId();
            // && binds tighter than ||, so an external signer session always charges the
            // portfolio's effective starter, even when there is no current user ID.
            if (userIdId != null && ServiceLocator.getInstance().getUserContingentManager().usesStarterContingent(userIdId,
                    getOrgId()) || session instanceof ExternalSignerSession) {
                // use portfolio creator/starter
                userIdId = portfolio.getEffectiveStarter();
            }
            Long sealId = ServiceLocator.getInstance().getUserContingentManager().resolveContingentUser(portfolio, userIdId);

            // A ContingencyException becomes a limit message; an exhausted licence is reported as
            // local or remote according to the action type.
            LicenceCounters.getInstance().checkSignatureCounter(actionType, docCount, sealId, getOrgId(), con);
            return sealId;
        }
        catch (ContingencyException e) {
            throw new WorkflowException(buildLicenceErrorMessage(e.getKey(), e.getDetail()),
                    400, e);
        }
        catch (LicenceExhaustedException e) {
            throw new WorkflowException("Licence is exhausted for a "
                                        + (!ActionCodeUtil.isRemoteAction(actionType) ? "local" : "remote")
                                        + " signature type. Please contact the support to increase your licence limits",
                    400, e);
        }
    }

    //</editor-fold>

    //<editor-fold desc="ExternalSignWorkflow.6">

	/**
	 * No seal request means no licence check. A remote seal needs the provider, and a local seal
	 * uses the request's own seal unit. Licence and configuration failures all surface as 400.
	 */
	private final void checkSealLicenceCounter(@Nullable SealRequest workflowSealRequest,
	                                           @Nullable RemoteSigProv workflowRemoteSigProv, int actionCode,
	                                           @NotNull Connection connection) throws WorkflowException, ServiceException,
			SQLException {
		Objects.requireNonNull(connection, "Cannot check seal licence counter. Database connection is null.");
		if(workflowSealRequest == null) {
			return;
		}
		try {
			SoftSignUnit softSignUnit;
			if(workflowSealRequest.getConfigUnitId() != null) {
				Objects.requireNonNull(workflowRemoteSigProv,
						"Cannot check remote seal licence counter. Remote signature provider is null.");
				softSignUnit = ServiceLocator.getInstance().getSealSignConfigService().getAuthSoftSignUnit(workflowRemoteSigProv);
			}
			else {
				softSignUnit = ServiceLocator.getInstance().getSoftSignUnitService2()
						.getSoftSignUnit(workflowSealRequest, workflowSealRequest.getOrgId());
			}
			SealEvent sealEvent = SealEvent.create(workflowSealRequest, softSignUnit, connection);
			LicenceCounters.getInstance().checkSealCounter(sealEvent, actionCode, connection);
		}
		catch (ContingencyException ex) {
			throw new WorkflowException(buildLicenceErrorMessage(ex.getKey(), ex.getDetail()), 400, ex);
		}
		catch (LicenceExhaustedException ex) {
			throw new WorkflowException(
					"Licence is exhausted for the " + (workflowSealRequest.getConfigUnitId() != null ? "remote" : "local") +
					" seal type. Please contact the support to increase your licence limits", 400, ex);
		}
		catch (ConfigException ex) {
			throw new WorkflowException("Could not check the seal licence counter: " + ex.getMessage(), 400,
					ex);
		}
	}

	/**
	 * Creates simple signatures on the documents of the portfolio and stores the signed documents.
	 *
	 * @param portfolio The workflow portfolio entry.
	 * @param step The current workflow step, may be null.
	 * @param signatureLocationMode The signature location mode for the simple signatures.
	 * @param workflowDocumentPatterns The workflow document patterns.
	 * @param context The request context.
	 * @param connection Database connection.
	 */
	protected Map<String, Object> createSimpleSignatures(
			@NotNull WorkflPortfolio portfolio,
			WorkflPfStep step,
			int signatureLocationMode,
			Map<String, Object> workflowDocumentPatterns,
			RequestContext context,
			Connection connection)
			throws ServiceException, WorkflowException, SQLException {

		Objects.requireNonNull(portfolio, "Cannot create simple signature on portfolio. Portfolio is null.");
		Logger.info("Create simple signatures on documents in portfolio with ID '" + portfolio.getId()
				+ "' for user with userIdId '" + getCurrentUserId() + "'");

		Long userId = getCurrentUserId();
		Long workflowId = getOrgId();
		boolean externalSignerSignature = false;
		IdProfile idProfile;
		if(session instanceof ExternalSignerSession) {
			idProfile = IdProfileUpdater.toIdProfile(((ExternalSignerSession) session).getExternalUser());
			externalSignerSignature = true;
		}
		else {
			idProfile = DaoFactory.getDao(IdProfileUpdater.class).getProfile(getCurrentUserId(), connection);
		}
		DocumentDao documentDao = new DocumentDao(context, getDatabase());
		List<WorkflDocument> workflDocuments = documentDao.findByPortfolio(portfolio.getId(), true, connection);
		if(workflDocuments.isEmpty()) {
			throw new WorkflowException(
					"Cannot create simple signatures. Portfolio with ID '" + portfolio.getId()
							+ "' does not contain any documents."
					, 500);
		}
		Long workflowStepId = step == null ? null : step.getId();
		int signatureActionCode = ActionCodeUtil.toActionCode(signatureLocationMode);
		if(session instanceof ExternalSignerSession) {
			// external signers use action codes offset by 1000
			signatureActionCode += 1000;
		}
		WorkflowContext workflowContext = buildWorkflowContext(portfolio, workflowDocumentPatterns);
		SigAnnotation signatureAnnotation = createSigAnnotation(signatureActionCode, workflowContext);
		SigAnnotation qrCodeAnnotation = createSigAnnotation(6, workflowContext);
		List<SignableDocument> filteredFiles = ArchiveDownloader.getDocumentList(workflDocuments, portfolio, workflowStepId,
				true, true, context, connection);
		// An empty selection is an error only inside a step. Without a step the method goes on and
		// returns SIGNED with nothing signed.
		if(filteredFiles.isEmpty() && step != null) {
			throw new WorkflowException(
					"Could not process portfolio with ID '" + portfolio.getId() + "' in workflow step with ID '"
							+ step.getId() + "' as no document shall be signed."
					, 500);
		}
		// The step assignment narrows the list after the emptiness check above, so the loop and
		// the history entries may cover zero documents here.
		if(portfolio.getWorkflowPresetId() != null && step != null) {
			List<Long> workflowDocumentIdsToSign = ServiceLocator.getInstance().getPortfolioStepService()
					.getDocumentIds(step.getId());
			filteredFiles = filteredFiles.stream() //
					.filter(file -> workflowDocumentIdsToSign.contains(file.getId())) //
					.collect(Collectors.toList());
		}
		Logger.info("Create simple signatures for " + filteredFiles.size() + " documents and total size of "
				+ formatTotalSize(filteredFiles) + ".");
		checkNotAlreadySigned(portfolio, step, filteredFiles, signatureLocationMode, context, connection);
		// Computed once, before the loop, from the size of the filtered list. Non-PDF files
		// skipped inside the loop are still part of that size.
		final Long numberOfNewSignatures = getNumberOfNewSignatures(
				portfolio, signatureLocationMode, filteredFiles.size(), connection);
		this.currentDocIndex = 0;
		this.totalDocCount = filteredFiles.size();
		final Date date = new Date();
		WorkflowConf workflowConf = ServiceLocator.getInstance().getWorkflowConfigService().getWorkflowConf(getOrgId());
		// Revocation data is only embedded for external signer sessions, and only when the
		// workflow configuration enables it.
		boolean revocationDataInclusion = externalSignerSignature && workflowConf.getSettingBoolean("include_revocation_data");
		String contactInfo = MapUtil.getString(workflowDocumentPatterns, new String[]{"username"});
		FormFieldUpdater formFieldUpdater = ServiceLocator.getInstance().getFormFieldUpdater();
		for(SignableDocument file : filteredFiles) {
			Logger.debug("Add document with ID '" + file.getDocumentId()
					+ "' in portfolio with ID '" + portfolio.getId() + "' to be signed.");
			byte[] fileContent = file.getContentBytes();
			if(!StringUtils.isPdf(fileContent)) {
				Logger.error("Cannot create simple signature for document with ID '" + file.getDocumentId()
						+ "' in portfolio with ID '" + portfolio.getId()
						+ "' as document is not a PDF document.");
				continue;
			}
			this.currentDocName = file.getDocumentName();
			// The counter rises before the cancel check. A cancel stops the loop with 422, but
			// documents written in earlier iterations have already been updated on this
			// connection.
			this.currentDocIndex++;
			if(this.cancelRequested) {
				throw new WorkflowException("The simple signature creation of " + this.totalDocCount + " document was canceled.", 422);
			}
			List<PDFAnnotationDataItem> annotationDataItems = getAnnotationDataItems(
					portfolio, step, file.getDocumentId(), true, workflowDocumentPatterns, context, connection);
			// The "username" pattern becomes the contact info only when the profile has no display
			// string.
			if(idProfile.getDisplayString().isEmpty()) {
				for(PDFAnnotationDataItem annotationDataItem : annotationDataItems) {
					annotationDataItem.setPdfSigContactInfo(contactInfo);
				}
			}
			List<PDFAnnotationDataItem> sigAnnotations = new ArrayList<>(annotationDataItems.size());
			for(PDFAnnotationDataItem annotationItem : annotationDataItems) {
				PDFAnnotationDataItem sigAnnotation = prepareAnnotation(annotationItem, signatureAnnotation, qrCodeAnnotation,
						idProfile, revocationDataInclusion, workflowDocumentPatterns, portfolio.getId(), context, connection);
				// A QR code annotation only gets its extra annotation inside a step.
				// addQrCodeAnnotation may add to the list before sigAnnotation itself is appended.
				if(PDFAnnotationDataItemType.QR_CODE.equalsValue(annotationItem.getType()) && step != null) {
					addQrCodeAnnotation(sigAnnotation, sigAnnotations, portfolio, step, context, connection);
				}
				// Each annotation gets the same timestamp, taken once before the loop, so all
				// documents of one call carry the same signing time.
				setSignatureInfo(portfolio, step, userId, date, sigAnnotation, true, context, connection);
				sigAnnotations.add(sigAnnotation);
			}
			FormFieldDataItem[] formFields = null;
			boolean flatten = false;
			PdfDocument pdf;
			try {
				pdf = new PdfDocument(fileContent);
				if(context.getLicence().hasFormEditor()) {
					if(file instanceof WorkflDocument) {
						try {
							formFields = formFieldUpdater.getFormFieldValues((WorkflDocument) file);
						}
						catch(ServiceException | SQLException | SecSignException e) {
							throw new WorkflowException(
									"Error while getting document form field values. Reason: "
											+ e.getLocalizedMessage(), e);
						}
					}
					// && binds tighter than ?:, so this reads (config flag && step != null) ?
					// shouldFlattenForm(...) : false. Flattening therefore needs the form editor
					// licence, the workflow flag and a step.
					flatten = workflowConf.getSettingBoolean("flatten_form_fields")
							&& step != null
							? shouldFlattenForm(portfolio, step, context, connection) : false;
				}
			}
			catch (ParseException | SignerException e) {
				throw newException("Cannot parse document with ID '" + file.getDocumentId() + "' and name '" + file.getDocumentName() + "'", e);
			}
			byte[] signedContent;
			try {
				signedContent = pdf.sign(date,
						CollectionUtil.toArray(sigAnnotations), formFields, flatten);
			}
			catch(ParseException | IOException | SignerException e) {
				throw newException("Cannot simple sign document with ID '" + file.getDocumentId() + "' and name '" + file.getDocumentName() + "'", e);
			}
			if(signedContent.length < 1) {
				throw newException("Cannot simple sign document with ID '" + file.getDocumentId() + "' and name '"
						+ file.getDocumentName() + "'. Signed content is empty.");
			}
			final WorkflDocument filter = new WorkflDocument();
			filter.setId(file.getDocumentId());
			final WorkflDocument updatedDocument = new WorkflDocument();
			updatedDocument.setFileName(createSignedFileName(file.getDocumentName(), 3, DeliverySettings.PDF));
			if(portfolio.getWorkflowPresetId() != null) {
				setSignedDocumentName(file, idProfile, updatedDocument);
			}
			updatedDocument.setFileSize((long) signedContent.length);
			// Exactly one of the two locations holds the signed content. With a storage area the
			// file path is set and the database column is nulled, otherwise the reverse.
			final StorageFile sandbox = StorageManager.getInstance().getStorageFile();
			if(null != sandbox) {
				File fileOnDisk;
				try {
					fileOnDisk = sandbox.createFile();
					Logger.debug("Writing the simple signature in workflow document " + file.getDocumentId()
							+ " to the storage file " + fileOnDisk.getAbsolutePath() + ".");
					BytesFileDumper.write(fileOnDisk, signedContent);
				}
				catch (Exception e) {
					throw new ServiceException("Could not write the simple signature in workflow document "
							+ file.getDocumentId() + " to a storage file: " + e.getMessage(), e);
				}
				updatedDocument.setSigStoredFileName(fileOnDisk.getAbsolutePath());
				updatedDocument.setNullColumns(new String[]{"signature"});
			}
			else {
				Logger.debug("Writing the simple signature in workflow document " + file.getDocumentId() + " to the database.");
				updatedDocument.setSignature(signedContent);
				updatedDocument.setNullColumns(new String[]{"sigStoredFileName"});
			}
			// The previous storage file is deleted before the database row is updated to point at
			// the new content. The result of delete() is not checked.
			final String oldStoredFileName = file instanceof WorkflDocument ? ((WorkflDocument) file).getSigStoredFileName() : null;
			if(null != oldStoredFileName) {
				Logger.debug("Deleting the old signature storage file after a new simple signature was created "
						+ oldStoredFileName);
				new File(oldStoredFileName).delete();
			}
			// Keeps a pooled connection from being reclaimed during long per-document loops.
			if(connection instanceof PooledConnection) {
				((PooledConnection)connection).markUsed();
			}
			try {
				final long result = documentDao.update(updatedDocument, filter, connection);
				// The filter is the document ID, so anything other than exactly one updated row is
				// treated as an internal error.
				if(result != 1L) {
					throw newException("Could not update workflow document with ID '" + filter.getId()
							+ "'. " + result + " documents have been updated in database.");
				}
			}
			catch (ValidationException validationException) {
				throw newException("Cannot update workflow document with ID '" + filter.getId() + "'", validationException);
			}
			HashTreeWriter hashTreeWriter = new HashTreeWriter(context, getDatabase());
			try {
				// The SHA-256 of the final signed bytes, not of the original upload, is added to
				// the hash tree.
				Sha256Digest sha256 = new Sha256Digest();
				sha256.update(signedContent);
				hashTreeWriter.addHash(sha256.digest(),
						null, workflowId, 1L, connection);
			}
			catch (ServiceException serviceException) {
				throw new ServiceException(serviceException.getErrorCode(),
						"Could not store the hash of the PDF document containing the new simple signature in the hash tree.",
						serviceException);
			}
		}
		// Signature licences are counted only after every document has been stored. An exhausted
		// licence at this point still fails the call with 400.
		try {
			String clientLabel = null;
			// A remote (LDAP) user's directory name wins. Otherwise an external signer session supplies
			// its client's user agent, else the label stays null.
			if(userId != null && this.session.getLdapCredentials() != null) {
				clientLabel = this.session.getLdapCredentials().getName();
			}
			else if(externalSignerSignature) {
				clientLabel = ((ExternalSignerSession) session).getUserAgent();
			}
			LicenceCounters.getInstance().countSimpleSignatures(signatureLocationMode, filteredFiles.size(), numberOfNewSignatures,
					this.getOrgId(), clientLabel);
		}
		catch(ContingencyException ex) {
			throw new WorkflowException(buildLicenceErrorMessage(ex.getKey(), ex.getDetail()), 400, ex);
		}
		catch (LicenceExhaustedException ex) {
			throw new WorkflowException(
					"Licence is exhausted for the simple signature type. Please contact the support"
							+ " to increase your licence limits",
					400, ex
			);
		}
		final RemoteSigHstryRepository sigHstryDao = new RemoteSigHstryRepository(context, this.getDatabase());
		List<RemoteSigHstry> stt15HistoryEntries = new ArrayList<>();
		// One history entry is built, then cloned per document so that each copy differs only in
		// its document name. The placeholder name never reaches storage. An empty list is still
		// passed to storeHistoryEntries.
		if(CollectionUtil.isNotEmpty((Collection) filteredFiles)) {
			RemoteSigHstry historyEntry = ServiceLocator.getInstance().getSignatureHistoryService2()
					.createHistoryEntry(this.getClientHostAddress(),
							this.getRequest().getUserAgent(), this.getRemoteSessionId(),
							String.valueOf(portfolio.getId()), 6L,
							null, null, "PlaceholderDocName", signatureLocationMode,
							portfolio.getId(), step != null ? step.getId() : null);
			for(SignableDocument signFile : filteredFiles) {
				try {
					RemoteSigHstry toStoreEntry = (RemoteSigHstry) historyEntry.clone();
					toStoreEntry.setDocumentName(signFile.getDocumentName());
					stt15HistoryEntries.add(toStoreEntry);
				}
				catch (CloneNotSupportedException e) {
					throw new WorkflowException(e.getMessage(), 500, e);
				}
			}
		}
		ServiceLocator.getInstance().getSignatureHistoryService2().insertEntries(stt15HistoryEntries,
				workflowId);
		// filteredFiles is reassigned above, so the lambda below needs this effectively final
		// copy. Documents that were not selected for signing still get their filled form values
		// written.
		final List<SignableDocument> signedFiles = filteredFiles;
		writeFilledForms(portfolio, context, connection, workflDocuments.stream() //
				.filter(document -> !signedFiles.contains(document)) //
				.collect(Collectors.toList()));
		Map<String, Object> signStepResponse = new HashMap<>();
		signStepResponse.put("signaturestate", "SIGNED");
		signStepResponse.put("workflowstepid", workflowStepId);
		return signStepResponse;
	}
	

	/**
	 * The profile is resolved the same way as for signing: external signers from session metadata,
	 * others from the database.
	 */
	private final void applyDocumentName(final RequestContext context, final Connection connection,
			final SignableDocument file, final HashEntry updatedHistoryEntry)
			throws ServiceException, WorkflowException, SQLException {
		IdProfile idProfile;
		if(session instanceof ExternalSignerSession) {
			idProfile = IdProfileUpdater.toIdProfile(((ExternalSignerSession) session).getExternalUser());
		}
		else {
			idProfile = DaoFactory.getDao(IdProfileUpdater.class).getProfile(getCurrentUserId(), connection);
		}
		setSignedFileName(file, idProfile, updatedHistoryEntry);
	}

	/**
	 * ".pdf" is stripped case-insensitively before the signer label is appended. Example:
	 * "Contract.PDF" with SecSign ID 42 gives "Contract-42".
	 */
	private static String buildSignedFileName(final SignableDocument file, final IdProfile idProfile) {
		final String signerId = buildSignerLabel(file, idProfile);
		String fileName = file.getDocumentName();
		if(fileName.toLowerCase().endsWith(".pdf")) {
			fileName = fileName.substring(0, fileName.length() - 4);
		}
		return fileName + '-' + signerId;
	}

	private static void setSignedDocumentName(SignableDocument file, IdProfile idProfile, WorkflDocument updatedDocument) throws WorkflowException {
		String updatedName = buildSignedFileName(file, idProfile);
		String origFileName = file.getDocumentName();
		// The name must end with "pdf". The last four characters are then cut off, assuming
		// ".pdf". Every occurrence of the base name in the built name is replaced, e.g. base
		// "report" becomes "report-42".
		if(origFileName.toLowerCase().endsWith(DeliverySettings.PDF.name().toLowerCase())) {
			String fileName = origFileName.substring(0, origFileName.length() - 4);
			updatedDocument.setFileName(
					createSignedFileName(origFileName, 3, DeliverySettings.PDF)
							.replace(fileName, updatedName)
			);
		}
		else {
			throw new WorkflowException("Error signing document: Document to be signed needs to be a "
					+ "valid .pdf document");
		}
	}

	private static void setSignedFileName(SignableDocument file, IdProfile idProfile, HashEntry updatedHistoryEntry) {
		String updatedFileName = buildSignedFileName(file, idProfile);
		updatedHistoryEntry.setName(updatedFileName + DeliverySettings.PDF.getExtension());
	}

	/**
	 * Label priority: SecSign ID, then e-mail with "-(ext)", then first and last name. A null
	 * profile or missing data falls back to prefix-ID.
	 */
	private static String buildSignerLabel(SignableDocument file, IdProfile idProfile) {
		String signerId;
		if(idProfile == null) {
			signerId = file.getLabelPrefix() + "-" + file.getId();
		}
		else if(idProfile.getSecSignId() != null) {
			signerId = String.valueOf(idProfile.getSecSignId());
		}
		else if(idProfile.getEmailAddress() != null) {
			signerId = idProfile.getEmailAddress() + "-(ext)";
		}
		else if(idProfile.getFirstName() != null && idProfile.getLastName() != null) {
			signerId = idProfile.getFirstName() + ' ' + idProfile.getLastName();
		}
		else {
			signerId = file.getLabelPrefix() + "-" + file.getId();
		}
		return signerId;
	}

	/**
	 * Fills the form fields of the portfolio documents that belong to the given step.
	 *
	 * @param portfolio The workflow portfolio entry.
	 * @param step The current workflow step.
	 * @param context The request context.
	 * @param connection Database connection.
	 */
	protected void fillFormOnDocuments(
			WorkflPortfolio portfolio,
			WorkflowStep step,
			RequestContext context,
			Connection connection)
			throws
			WorkflowException,
			ServiceException,
			SQLException {
		Logger.info("Create filled form on documents in portfolio with ID '" + portfolio.getId()
				+ "' for user with userIdId '" + getCurrentUserId() + "'");

		// Filling forms explicitly requires the form-editor licence option, and this path rejects
		// with 403 rather than skipping.
		if (!context.getLicence().hasFormEditor()) {
			throw new WorkflowException("Cannot fill form in document because the licence option 'form-editor' is not enabled!", 403);
		}
		DocumentDao documentDao = new DocumentDao(context, getDatabase());
		List<WorkflDocument> workflDocuments = documentDao.findByPortfolio(portfolio.getId(), true, connection);
		if(CollectionUtil.isEmpty((Collection) workflDocuments)) {
			throw new WorkflowException(
					"Cannot create simple signatures. Portfolio with ID '" + portfolio.getId()
							+ "' does not contain any documents."
					, 500);
		}
		List<SignableDocument> filteredFiles = ArchiveDownloader.getDocumentList(workflDocuments, portfolio, step.getId(),
				true, true, context, connection);
		if (filteredFiles.isEmpty()) {
			throw new WorkflowException(
					"Could not process portfolio with ID '" + portfolio.getId() + "' in workflow step with ID '"
							+ step.getId() + "' as no document shall be signed."
					, 500);
		}
		Logger.info("Create filled form for " + filteredFiles.size() + " documents and total size of "
				+ formatTotalSize(filteredFiles) + ".");
		this.currentDocIndex = 0;
		this.totalDocCount = filteredFiles.size();

		writeFilledForms(portfolio, context, connection, filteredFiles);
	}

	/**
	 * Without the form editor licence this returns silently, unlike fillFormOnDocuments, which
	 * rejects with 403. Progress counters are reset here, overwriting those set by the caller.
	 */
	private final void writeFilledForms(WorkflPortfolio portfolio,
			RequestContext context, Connection connection, List<? extends SignableDocument> filteredFiles)
			throws ServiceException, WorkflowException, SQLException {

		if (!context.getLicence().hasFormEditor()) {
			return;
		}
		DocumentDao documentDao = new DocumentDao(context, getDatabase());
		FormFieldUpdater formFieldUpdater = ServiceLocator.getInstance().getFormFieldUpdater();
		this.currentDocIndex = 0;
		this.totalDocCount = filteredFiles.size();
		for(SignableDocument file : filteredFiles) {
			Logger.debug("Add document with ID '" + file.getDocumentId()
					+ "' in portfolio with ID '" + portfolio.getId() + "' to be filled.");
			if(!(file instanceof WorkflDocument)) {
				Logger.debug("Skipping document with ID '" + file.getDocumentId()
						+ "' in portfolio with ID '" + portfolio.getId()
						+ "' to be filled, as no form was found.");
				continue;
			}
			if (!((WorkflDocument) file).isDocumentForm()) {
				Logger.debug("Skipping document with ID '" + file.getDocumentId()
						+ "' in portfolio with ID '" + portfolio.getId()
						+ "' to be filled, as no form was found.");
				continue;
			}
			byte[] fileContent = DocumentDao.readDocumentBytes(file, Integer.MAX_VALUE);
			// Here a non-PDF document aborts the whole run, whereas signing only logs and skips
			// it.
			if(!StringUtils.isPdf(fileContent)) {
				throw new WorkflowException("Cannot create filled form for document with ID '" + file.getDocumentId()
						+ "' in portfolio with ID '" + portfolio.getId()
						+ "' as document is not a PDF document.");
			}
			this.currentDocName = file.getDocumentName();
			this.currentDocIndex++;
			if(this.cancelRequested) {
				throw new WorkflowException("The simple signature creation of " + this.totalDocCount + " document was canceled.", 422);
			}

			byte[] signedContent;
			try {
				final FormFieldDataItem[] formFields;
				try {
					formFields = formFieldUpdater.getFormFieldValues((WorkflDocument) file);
				}
				catch(ServiceException | SQLException | SecSignException e) {
					throw new WorkflowException(
							"Error while getting document form field  values. Reason: "
									+ e.getLocalizedMessage(), e);
				}
				// No field values, or a fill that changes nothing, leaves the stored document and
				// its name untouched.
				if (ByteArrays.isEmpty(formFields)) {
					continue;
				}
				final ResolvedObject resolvedObject = PdfDocument.fillForm(fileContent, formFields);
				if (!resolvedObject.isModified()) {
					continue;
				}
				signedContent = resolvedObject.getDocument().getRawData();
			}
			catch (ParseException | SignerException | IOException e) {
				throw newException("Cannot parse or fill form for document with ID '" + file.getDocumentId() + "' and name '" + file.getDocumentName() + "'", e);
			}
			final WorkflDocument filter = new WorkflDocument();
			filter.setId(file.getDocumentId());
			final WorkflDocument updatedDocument = new WorkflDocument();
			// The filled-form name is applied only when the content actually changed.
			updatedDocument.setFileName(createFilledFileName(file.getDocumentName()));
			updatedDocument.setFileSize((long) signedContent.length);
			final StorageFile sandbox = StorageManager.getInstance().getStorageFile();
			if(null != sandbox) {
				File fileOnDisk;
				try {
					fileOnDisk = sandbox.createFile();
					Logger.debug("Writing the filled form in workflow document " + file.getDocumentId()
							+ " to the storage file " + fileOnDisk.getAbsolutePath() + ".");
					BytesFileDumper.write(fileOnDisk, signedContent);
				}
				catch (Exception e) {
					throw new ServiceException("Could not write the filled form in workflow document "
							+ file.getDocumentId() + " to a storage file: " + e.getMessage(), e);
				}
				updatedDocument.setSigStoredFileName(fileOnDisk.getAbsolutePath());
				updatedDocument.setNullColumns(new String[]{"signature"});
			}
			else {
				Logger.debug("Writing the filled form in workflow document " + file.getDocumentId() + " to the database.");
				updatedDocument.setSignature(signedContent);
				updatedDocument.setNullColumns(new String[]{"sigStoredFileName"});
			}
			if(connection instanceof PooledConnection) {
				((PooledConnection)connection).markUsed();
			}
			try {
				final long result = documentDao.update(updatedDocument, filter, connection);
				if(result != 1L) {
					throw newException("Could not update workflow document with ID '" + filter.getId()
							+ "'. " + result + " documents have been updated in database.");
				}
			}
			catch (ValidationException validationException) {
				throw newException("Cannot update workflow document with ID '" + filter.getId() + "'", validationException);
			}
		}
	}

	
	/**
	 * The filter and update lists are paired by position, so both must be appended in the same
	 * order. Each key must parse as a Long, or Long.valueOf throws NumberFormatException.
	 */
	private final Map<String, Object> updateDocumentIndexes(final Long workflowPortfolioId,
			Map<String, Object> authParams, RequestContext context, Connection connection)
			throws WorkflowException {
		
		DocumentDao documentDao = new DocumentDao(context, this.getDatabase());
		Map<String, Object> resortdocuments = MapUtil.getValue(authParams, "resortdocuments", Map.class);
		List<WorkflDocument> filter = new ArrayList<>();
		List<WorkflDocument> updatedDocs = new ArrayList<>();
		for(String docId : resortdocuments.keySet()) {
			Map<String, Object> resortdocument = MapUtil.getValue(resortdocuments, docId, Map.class);
			Integer index = MapUtil.getInteger(resortdocument, new String[]{"workflowdocindex"});
			final WorkflDocument fltr = new WorkflDocument();
			final WorkflDocument updatedDocument = new WorkflDocument();
			fltr.setDocumentIndex(index);
			updatedDocument.setId(Long.valueOf(docId));
			filter.add(fltr);
			updatedDocs.add(updatedDocument);
		}
		try {
			documentDao.updateAll(filter.iterator(), updatedDocs.iterator(),
					connection);
		}
		catch(ValidationException | ServiceException | SQLException e) {
			throw new WorkflowException(
					"Error while updating workflow document indexes for workflowPortfolioId "
							+ workflowPortfolioId + " Reason: " + e.getLocalizedMessage(), e);
		}

		// Returns the request's own "resortdocuments" map, not values read back from the database.
		return MapUtil.getValue(authParams, "resortdocuments", Map.class);
	}

	/** Puts the step's attributes into the response, under the step's id. */
	private void processWorkflowStepEntry(WorkflPfStep step, RequestContext context, Connection connection) {
		responseData.put(String.valueOf(step.getId()), AbstractDao.toMap(step));
	}

	/**
	 * Access is checked once for the portfolio, then every step of it is processed in the order
	 * the DAO returns.
	 */
	private final void processPortfolioSteps(final Long workflowPortfolioId, RequestContext context,
			Connection connection)
			throws ServiceException, SQLException, WorkflowException {
		
		checkAuthorization(workflowPortfolioId, null,
				"welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioDetails");
		final WorkflPfStepDao pfStepDao = DaoFactory.getDao(WorkflPfStepDao.class);
		List<WorkflPfStep> steps = pfStepDao.findByPortfolioId(workflowPortfolioId,
				connection);
		for(final WorkflPfStep step : steps) {
			processWorkflowStepEntry(step, context, connection);
		}
	}


	private final Map<String, Object> mergeDocuments(final Long workflowPortfolioId,
			Map<String, Object> authParams, RequestContext context, Connection connection)
			throws WorkflowException, ServiceException {

		checkAuthorization(workflowPortfolioId, null,
				"welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioDetails");

		try {
			final WorkflowConf workflowConf = ServiceLocator.getInstance().getWorkflowConfigService().getWorkflowConf(getOrgId());
			boolean allow_pdf_document_merge = workflowConf.getSettingBoolean("allow_pdf_document_merge");
			if (!allow_pdf_document_merge) {
				String errorMsg = "Document merge request received but PDF document merge was not allowed in workflow config.";
				Logger.error(errorMsg);
				throw new WorkflowException(errorMsg, 500);
			}

			List<Long> documentIDs = MapUtil.getList(authParams,
					"documentids");
			// A merge needs at least two IDs. A missing or short list is rejected with 400.
			if (CollectionUtil.isEmpty((Collection) documentIDs)
					|| documentIDs.size() < 2) {
				throw new WorkflowException("At least two documents need to be selected for merging", 400);
			}

			WorkflDocument documentToMergeInto = null;
			PdfDocument mergedPdfDocument = null;
			// The first ID is the base: its type and file name carry over, and later documents are
			// appended in list order. The type check runs after the append, so a mismatch aborts
			// only after parsing.
			for (Long documentID : documentIDs) {
				WorkflDocument fileToMerge = new DocumentDao(context, getDatabase()).load(
						documentID,
						true,
						connection);
				if (documentToMergeInto == null) {
					documentToMergeInto = fileToMerge;
					mergedPdfDocument = new PdfDocument(documentToMergeInto.getContent());
				}
				else {
					mergedPdfDocument.append(fileToMerge.getContent());
					if (!Objects.equals(documentToMergeInto.getDocumentType(), fileToMerge.getDocumentType())) {
						throw new WorkflowException("Cannot merge documents with different document types", 400);
					}
				}
			}

			List<UploadedFile> mergedFiles = new ArrayList<>();
			String fileName = documentToMergeInto.getFileName();
			// The value must be a String, otherwise the cast throws ClassCastException. An empty
			// string keeps the first document's name.
			String filenameaftermerge = (String) authParams.get("filenameaftermerge");
			if (filenameaftermerge != null && !filenameaftermerge.isEmpty()) {
				fileName = filenameaftermerge;
			}
			mergedFiles.add(new UploadedFile(mergedPdfDocument.getRawData(), fileName));

			Map<String, Object> workflowDocumentPatterns = MapUtil.getMap(authParams, "documentPatterns");
			if (workflowDocumentPatterns == null) {
				workflowDocumentPatterns = Collections.emptyMap();
			}

			Map<String, Object> updatedStepResponse = addDocumentsToPortfolio(
					null,
					workflowPortfolioId,
					null,
					null,
					documentToMergeInto.getDocumentType(),
					mergedFiles,
					workflowDocumentPatterns,
					context,
					connection);

			// The originals are deleted only after the merged document has been added, so a failed
			// add leaves them in place.
			deleteDocuments(documentIDs, context, connection);

			return updatedStepResponse;
		}
		catch (SQLException
				| ParseException
				| SignerException
				| IOException e) {
			throw new WorkflowException(
					"Error while merging documents for workflowPortfolioId " + workflowPortfolioId + " Reason: " + e.getLocalizedMessage(), e
			);
		}
	}

    //</editor-fold>

    //<editor-fold desc="ExternalSignWorkflow.7">
/**
 * This is the portfolio controller for external signing and operations on a portfolio.
 */

	/**
	 * This merges the signature documents uploaded into the external signature process into the workflow documents.
	 *
	 * @param processId           The process ID to use for finding the signature process documents.
	 * @param requestContext      The request context to use.
	 * @param connection         The database connection to use.
	 * @throws WorkflowException  Thrown if the workflow documents cannot be updated with extra signature documents.
	 * @throws SQLException       Thrown if a database problem occurs.
	 * @throws ServiceException   Thrown on any other processing problem that requires an error flag.
	 */
	private void mergeSignatureDocuments(
		String processId, RequestContext requestContext, Connection connection) throws WorkflowException, ServiceException, SQLException {
		// Every signature process document must name a workflow document; one without an ID aborts
		// the whole merge.
		final List<HashEntry> processDocs = RemoteSigProcessBase.getSignatureProcess(session, processId).getHashEntries();
		final SignatureVerifier verifier = new SignatureVerifier(requestContext, getDatabase());
		final DocumentDao ddao = new DocumentDao(requestContext, getDatabase());
		final Map<Long, HashEntry> workflDocSigProcDocMap = new HashMap<>();
		for (HashEntry processDoc : processDocs) {
			final Long workflDocId = processDoc.getDocumentId();
			if (null == workflDocId) {
				throw new ServiceException("Could not map SignatureProcessDocument to WorkflDocument as signature process document ID is null");
			}
			workflDocSigProcDocMap.put(workflDocId, processDoc);
			final WorkflDocument doc = new WorkflDocument();
			doc.setId(workflDocId);
			final List<WorkflDocument> found = ddao.findByExample(doc, connection);
			// Exactly one workflow document must match the ID; none or several abort the merge.
			if (1 != found.size()) {
				throw new ServiceException("Found " + found.size() + " workflow documents with ID '" + workflDocId
					+ "' instead of 1.");
			}
			WorkflDocument existingDoc = found.get(0);
			// Read before the update: a non-null value is the previous storage file path, deleted
			// once the new signature is saved.
			String existingStorePath = existingDoc.getSigStoredFileName();

			final WorkflDocument condition = new WorkflDocument();
			condition.setId(workflDocId);

			final WorkflDocument updateDoc = new WorkflDocument();
			byte[] mergedSigBytes;
			byte[] newSigBytes = processDoc.getSignedBytes();
			// Bytes that are neither a PDF nor carry a signature marker are treated as a detached
			// signature and merged with the stored one; if nothing is stored yet, the new bytes
			// are used alone.
			if (!StringUtils.isPdf(newSigBytes) && !StringUtils.isContainerData(newSigBytes, null)) {
				try {
					final WorkflDocument workflDoc = ddao.findById(workflDocId, connection);

					if (workflDoc.getSignature() == null && workflDoc.getSigStoredFileName() == null) {
						mergedSigBytes = processDoc.getSignedBytes();
					} else {
						byte[] pdf;
						byte[] existingSigBytes;
						try {
							// Integer.MAX_VALUE lets both reads load the full content without a
							// size cap.
							pdf = DocumentDao.readContentBytes(workflDoc, Integer.MAX_VALUE);
							existingSigBytes = DocumentDao.readSignatureBytes(workflDoc, Integer.MAX_VALUE);
						} catch (Exception e) {
							throw new ServiceException("Could not read the workflow document or signature with ID " + workflDoc.getId()
								+ " from " + existingStorePath + " to merge it with the new signature: " + e.getMessage()
								, e);
						}
						BinaryPayloadResponse response = verifier.mergeSignatures(
							pdf, new byte[][] { existingSigBytes, processDoc.getSignedBytes() });
						logBinaryResponse(response);
						mergedSigBytes = response.getPayload();
					}
					updateDoc.setFileName(processDoc.getSignatureFileName());
				} catch (Exception e) {
					throw new ServiceException("Cannot get workflow document with ID '" + workflDocId +"' from database", e);
				}
			} else {
				// PDFs and marked signatures replace the stored signature without merging.
				mergedSigBytes = newSigBytes;
				updateDoc.setFileName(processDoc.getSignatureFileName());
			}

			updateDoc.setSignatureSize(Long.valueOf(mergedSigBytes.length));

			final StorageFile fileToWriteSignatures = StorageManager.getInstance().getStorageFile();
			File tempStorageFile;
			// With a current storage file the signature is written there and its path stored;
			// otherwise the bytes go into the database. Each branch marks the field of the other
			// storage location.
			if (null != fileToWriteSignatures) {
				try {
					tempStorageFile = fileToWriteSignatures.createFile();
					Logger.info("Writing the (merged) signature to the storage file " + tempStorageFile + '.');
					BytesFileDumper.write(tempStorageFile, mergedSigBytes);
				} catch (Exception e) {
					throw new ServiceException("Could not write the signature from the signature process in workflow document " + workflDocId
						+ " to a storage file: " + e.getMessage(), e);
				}
				updateDoc.setStoragePath(tempStorageFile.getAbsolutePath());
				updateDoc.setNullColumns(new String[] {"signature"});
			} else {
				Logger.info("Writing the (merged) signature to the database.");
				updateDoc.setSignature(mergedSigBytes);
				updateDoc.setNullColumns(new String[] {"sigStoredFileName"});
			}

			if (connection instanceof PooledConnection) {
				((PooledConnection) connection).markUsed();
			}

			try {
				final long updated = ddao.update(updateDoc, condition, connection);
				// Exactly one row must change.
				if (1 != updated) {
					throw new ServiceException(
						"Could not copy SignatureProcessDocument to WorkflDocument. " + updated + " documents have been updated in database.");
				}
			} catch (ValidationException e) {
				throw new ServiceException("Cannot update workflow document with ID '" + condition.getId() + "'", e);
			}
			// The old file is deleted only after the update succeeded, so a failed update keeps
			// the previous signature in place.
			if (null != existingStorePath) {
				Logger.info("Deleting the signature storage file after a new signature was created " + existingStorePath);
				new File(existingStorePath).delete();
			}
		}
	}

	/**
	 * Matches each uploaded file or Base64 signature to a portfolio document, checks its signature
	 * level, optionally timestamps it, and either queues it as a revision for approval or stores
	 * it and advances the step. Any unmatched or failing item aborts the whole call.
	 */
	private void verifyExternalSignatures(
			Long portfolioId, RequestContext requestContext, Connection connection)
		throws WorkflowException, SQLException, ServiceException {
		// Map the uploaded files, from SecSigner hopefully, to the documents of the doc workflow

		HttpRequest3 request = getRequest();
		// A text value under sig_file means the field was sent without a file part; the request is
		// rejected with 400 before any Base64 signatures are read.
		if (request.getParameter("sig_file") != null && request.getUploadedFile("sig_file") == null) {
			throw new WorkflowException("No documents are uploaded to verify the externally signed documents.", 400);
		}
		List<UploadedFile> signatures = request.getUploadedFiles();
		// Base64 signatures are read from Signature.0, Signature.1, ... until the first missing
		// index; for index 0 a bare Signature parameter is also accepted. With Signature.0 and
		// Signature.1 present, sigNo ends at 2. sigNo counts only these, not uploaded files, and
		// later decides verification and revision.
		int sigNo = 0;
		while (true) {
			String signatureParameter = request.getParameter("Signature." + sigNo);
			if (0 == sigNo && (null == signatureParameter)) {
				signatureParameter = request.getParameter("Signature");
			}
			if (null == signatureParameter) {
				break;
			}
			byte[] signature = Base64Codec.decode(signatureParameter);
			// The name stays null here and is later taken from the matched workflow document.
			String fileName = null;
			Logger.debug("Received a signature having " + signature.length + " bytes length from SecSigner.");
			if (null == signatures) {
				signatures = new ArrayList<>();
			}
			signatures.add(new UploadedFile(signature, fileName));
			sigNo++;
		}
		if (CollectionUtil.isEmpty(signatures)) {
			throw new WorkflowException("No documents are uploaded to verify the externally signed documents.", 400);
		}

		Long userId = getCurrentUserId();
		// Only an ExternalSignerSession may proceed without a session user ID; the user ID is
		// later the owner of stored certificates.
		if (null == userId && !(session instanceof ExternalSignerSession)) {
			throw new ServiceException("Session userid is null but the session is not an SignaturePortalExternSession instance.");
		}

		WorkflPortfolio portfolio = loadPortfolio(portfolioId);

		// The portfolio must be in one of lockStates and is set to state 7 before any document is
		// touched.
		ServiceLocator.getInstance().getPortfolioStatusChecker().checkStatusAllowedByLists(portfolio, lockStates, new int[] {PortfolioState.PORTFOLIO_LOCKED.getStateId()});

		final boolean withContent = true;
		final DocumentDao ddao = new DocumentDao(requestContext, getDatabase());
		List<WorkflDocument> docs = ddao.findByPortfolio(portfolioId, withContent, connection);
		if (CollectionUtil.isEmpty(docs)) {
			throw new WorkflowException("Cannot verify externally signed documents."
					+ " Portfolio with ID '" + portfolioId + "' does not contain any documents to verify against."
					, 500);
		}

		final WorkflowConf workflowConf = ServiceLocator.getInstance().getWorkflowConfigService().getWorkflowConf(getOrgId());
		// Worked values: sigNo 0 gives verifySignature false and saveAsRevision true regardless of
		// configuration; sigNo 2 with revisions disabled gives saveAsRevision false, so signatures
		// are stored directly and the step advances.
		boolean saveAsRevision = 0 < sigNo;
		final boolean verifySignature = (sigNo > 0) && workflowConf.getSettingBoolean("verify_external_signatures");
		saveAsRevision = (!saveAsRevision) || (saveAsRevision && workflowConf.getSettingBoolean("secsigner_signeddocs_must_be_approved"));

		// A createtsp setting, when present, overrides the workflow configuration; any value other
		// than "true", ignoring case, turns timestamps off.
		String tspConfig = getParameter(new String[] {"createtsp"});
		boolean createTimestamps = BooleanUtil.isTrue(workflowConf.getAllowPlaceHolder());
		if (null != tspConfig) {
			createTimestamps = Boolean.parseBoolean(tspConfig);
		}

		final WorkflPfStep currentStep = loadStep(portfolio.getWorkflPfStepId());
		final int signatureLevelRequested = new ActionTypeDao(requestContext, null)
				.getActionTypeId(currentStep.getWorkflowActionId(), connection).intValue();

		final List<WorkflRevsnDoc> revisionDocs = new ArrayList<>(docs.size());
		final SignatureVerifier verifier = new SignatureVerifier(requestContext, getDatabase());
		// Keyed by certificate serial number, so the same signer certificate from several files is
		// kept once.
		final Map<String, CertificateCheckResult> certificateVerificationResults = new HashMap<>();
		for (UploadedFile uploadedFile : signatures) {
			File storageFile;
			byte[] signature;
			// For files on disk the path is kept so timestamped bytes can be written back and the
			// stored record can reference the file instead of holding the bytes.
			if (uploadedFile instanceof LocalUploadedFile) {
				storageFile = ((LocalUploadedFile) uploadedFile).getFile();
				try {
					signature = FileUtils.readBytes(storageFile);
				} catch (Exception e) {
					throw new ServiceException("Could not read the externally signed document from " + storageFile, e);
				}
			} else {
				signature = uploadedFile.getContent();
				storageFile = null;
			}
			// Type 3 marks a PDF, 4 a signature with marker, 0 anything else; the value drives the
			// generated file name and the timestamp data set.
			int signatureType = 0;
			if (StringUtils.isPdf(signature)) {
				signatureType = 3;
			} else if (StringUtils.isContainerData(signature, null)) {
				signatureType = 4;
			}

			Long foundDocumentId = null;
			String foundDocumentName = null;
			// The first PDF document whose bytes begin the upload is taken; withContent is
			// always true, so the bytes come from the list loaded above.
			for (WorkflDocument workflDocument : docs) {
				byte[] docBytes;
				if (withContent) {
					docBytes = workflDocument.getContent();
				} else {
					docBytes = readDocumentBytes(workflDocument, requestContext);
				}

				if (StringUtils.isPdf(docBytes) && ByteArrays.startsWith(signature, docBytes)) {
					foundDocumentId = workflDocument.getId();
					foundDocumentName = workflDocument.getFileName();
					if (null == uploadedFile.getFileName()) {
						uploadedFile.setFileName(workflDocument.getFileName());
					}
					break;
				}

			}
			if (foundDocumentId == null) {
				throw new WorkflowException("The uploaded document does not match any document from the workflow.");
			}

			// Throws on unparsable PDFs and unverifiable signatures; false only means the level is
			// too low.
			boolean signatureLevelValid = checkSignatureNiveau(foundDocumentId, docs, signature, signatureLevelRequested, certificateVerificationResults, verifySignature, connection, requestContext);
			if (!signatureLevelValid) {
				// The message names the strongest requirement, checking seal before qualified and
				// falling back to advanced.
				String requestedAction = "an advanced signature";
				if (ActionCodeUtil.isSealAction(signatureLevelRequested)) {
					requestedAction = "a digital seal";
				} else if (ActionCodeUtil.isDirectSign(signatureLevelRequested)) {
					requestedAction = "a qualified signature";
				}

				throw new WorkflowException("The uploaded signature niveau does not match the requested signature niveau: " + requestedAction + '.');
			}


			if (createTimestamps) {
				SignatureDataSet signatureDataSet = new SignatureDataSet(uploadedFile.getContent(), connection);
				signatureDataSet.setSignatureType(signatureType);
				signatureDataSet.setSignature(signature);

				SignedDocumentResponse response = verifier.applyTimestamp(new SignatureDataSet[] {signatureDataSet});
				// A null response is accepted and the data set's signed data is used; only a
				// non-zero status aborts.
				if (null != response) {
					if (0 != response.getStatusCode()) {
						throw new ServiceException(response.getStatusMsg());
					}
				}
				signature = signatureDataSet.getSignature();
				// Keeps the file behind the stored path consistent with the timestamped bytes.
				if (null != storageFile) {
					try {
						BytesFileDumper.write(storageFile, signature);
					} catch (Exception e) {
						throw new ServiceException(
							"Could not write the timestamp to the externally signed document from " + storageFile, e);
					}
				}
			}

			if (saveAsRevision) {
				String documentName = uploadedFile.getFileName();
				if (StringUtils.isBlank(documentName)) {
					documentName = foundDocumentName;
				}
				String fileName = createSignedFileName(documentName, signatureType, DeliverySettings.AUTO);
				WorkflRevsnDoc revisionDoc = new WorkflRevsnDoc();
				revisionDoc.setPortfolioId(portfolio.getId());
				revisionDoc.setTransactionId(portfolio.getTransactionId());
				revisionDoc.setWorkflPfStepId(currentStep.getId());
				revisionDoc.setToBeVerified(Boolean.TRUE);
				revisionDoc.setPosition(Integer.valueOf(10));
				revisionDoc.setDocumentName(documentName);
				revisionDoc.setOrigDocName(documentName);
				revisionDoc.setDocumentSize(Long.valueOf(uploadedFile.getLength()));

				// PDFs, recognised by content or file extension, become the revision's signature;
				// anything else its document. Exactly one of bytes or stored path is set,
				// depending on whether a local file exists.
				if (StringUtils.isPdf(signature) || ".pdf".equalsIgnoreCase(FileUtils.getExtension(uploadedFile.getFileName()))) {
					revisionDoc.setSignature(storageFile == null ? signature : null);
					revisionDoc.setSigStoredFileName(storageFile == null ? null : storageFile.getAbsolutePath());
					revisionDoc.setSignatureName(fileName);
					revisionDoc.setSignatureSize(Long.valueOf(uploadedFile.getLength()));
				} else {
					revisionDoc.setDocument(storageFile == null ? signature : null);
					revisionDoc.setDocStoredFileName(storageFile == null ? null : storageFile.getAbsolutePath());
					revisionDoc.setDocumentSize(Long.valueOf(signature.length));
				}
				revisionDoc.setWorkflDocumentId(foundDocumentId);
				revisionDocs.add(revisionDoc);
			} else {
				String documentName = uploadedFile.getFileName();
				if (StringUtils.isBlank(documentName)) {
					documentName = foundDocumentName;
				}
				documentName = createSignedFileName(documentName, signatureType, DeliverySettings.AUTO);
				try {
					storeExternalSignature(foundDocumentId, documentName, signature, ddao, connection);
				} catch (Exception e) {
					throw new ServiceException(
						"Could not write the external signature in workflow document " + foundDocumentId + " to a storage file", e);
				}
			}
			// When the niveau check is not deferred and verifySignature is set,
			// verifySignerCertificates has already filled the map, so this block only runs when
			// the check is deferred to approval. Once a certificate is recorded, later files are
			// not verified here.
			if (certificateVerificationResults.isEmpty() && verifySignature) {
				final boolean withChainCheck = true;
				ResVerifySignature verificationResult = verifySignature(
					null, signature, withChainCheck, requestContext, connection);
				if (0 == verificationResult.getStatusCode()) {
					Logger.info("Verified externally signed document with status: " + verificationResult.getStatusCode()
						+ " (" + verificationResult.getStatusMsg() + ")");
					Logger.info("Document was signed by SecSigner. Extract the signing certificate and store in " +
						"user profiles.");
					DocumentSigCheckResult[] res = verificationResult.getDocumentSigCheckResult();
					if (null != res && 0 < res.length) {
						// Only the first signer certificate of the first document result is kept.
						CertificateCheckResult[] ccr = res[0].getSignerCertCheckResults();
						if (null != ccr && 0 < ccr.length) {
							certificateVerificationResults.put(ccr[0].getSerialNumber(), ccr[0]);
						}
					}
				} else {
					throw new WorkflowException(
						"Could not verify externally signed uploaded signature: " + verificationResult.getStatusMsg()
						, 400);
				}
			}
		}

		if (!certificateVerificationResults.isEmpty()) {
			// Certificates are saved only for non-external sessions, since external sessions may
			// have no user ID.
			if (session instanceof ExternalSignerSession) {
				Logger.info("Cannnot save signing certificate for external user.");
			} else {
				final UserCertificateDao ucDao = new UserCertificateDao(requestContext, getDatabase());
				final UserCrtBelongsToDao ucbDao = new UserCrtBelongsToDao(requestContext, getDatabase());
				for (CertificateCheckResult ccr : certificateVerificationResults.values()) {
					if (null == ccr.getCertificate()) {
						Logger.error("Signature verification did not return certificate." +
							" Cannot store certificate as user certificate.");
						continue;
					}
					UserCertificate userCertificate = new UserCertificate();
					userCertificate.setCertificate(ccr.getCertificate());
					userCertificate.setCertificateTypeId(1L);
					userCertificate.setUserCertSourceId(2L);

					// The certificate hash is both the user certificate's primary key and the key
					// of the organisation link below.
					final Long hash = CertificateHashes.calculate(userCertificate);
					final UserCertificate pk = new UserCertificate();
					pk.setId(hash);

					// A new certificate is inserted for the current user and skips the
					// organisation link via continue; an existing one is updated and then linked
					// to the organisation if no link exists yet.
					if (ucDao.count(pk, connection) < 1) {
						userCertificate.setUserIdId(userId);
						final boolean storeCertificates =
							RequestContext.getCurrent().getServerSettings().isStoreCertificates();
						try {
							ucDao.insert(userCertificate, storeCertificates, connection);
							// a newly inserted certificate needs no separate assignment
							continue;
						} catch (ValidationException e) {
							throw new ServiceException("Cannot insert certificate for user", e);
						}
					} else {
						try {
							ucDao.update(userCertificate, pk, connection);
						} catch (ValidationException e) {
							throw new ServiceException("Cannot update user certificate", e);
						}
					}

					UserCrtBelongsTo userCrtBelongsTo = new UserCrtBelongsTo();
					userCrtBelongsTo.setHashCertificate(hash);
					userCrtBelongsTo.setOrgId(getOrgId());
					if (ucbDao.count(userCrtBelongsTo, connection) < 1) {
						userCrtBelongsTo.setUserIdId(userId);
						userCrtBelongsTo.setInformCount(0L);
						 try {
							 ucbDao.insert(userCrtBelongsTo, connection);
						 } catch (ValidationException e) {
							 throw new ServiceException("Cannot assign certificate to user", e);
						 }
					}
				}
			}
		}
		// revisionDocs is never empty when saveAsRevision is true, since every file either throws
		// or adds one. This path records an approval and history entry 10 and leaves the step in
		// place.
		if (saveAsRevision && CollectionUtil.isNotEmpty(revisionDocs)) {
			final RevisionDocumentDao rdDao = new RevisionDocumentDao(requestContext, getDatabase());
			try {
				rdDao.insertAll(revisionDocs, connection);
			} catch (ValidationException e) {
				throw new ServiceException("Cannot insert document for revision/verification of externally signed document", e);
			}

			WorkflPfApproval approval = new WorkflPfApproval();
			approval.setWorkflPortfolioId(portfolio.getId());
			approval.setWorkflPfStepId(currentStep.getId());
			approval.setSortOrder(Long.valueOf(1L));

			ApprovalDao aDao = new ApprovalDao(requestContext, getDatabase());
			try {
				aDao.insert(approval, connection);
			} catch (ValidationException e) {
				throw new ServiceException("Cannot insert workflow approval for revision/verification of externally signed document", e);
			}
			ServiceLocator.getInstance().getWorkflowMailer().notifyApprovalRequested(portfolio, approval);

			HistoryEntry historyEntry = HistoryEntry.create(portfolio, PortfolioState.NEEDS_APPROVAL.getStateId());
			ServiceLocator.getInstance().getPortfolioService().updatePortfolioState(portfolio, currentStep.getId(), historyEntry);
			ServiceLocator.getInstance().getWorkflowHistoryUpdater().updateHistory(portfolio, currentStep, historyEntry, null, null);
		} else {
			final List<ProcessedPortfolio> transition = ProcessedPortfolio.createAsList(portfolio, currentStep, responseData);
			moveToNextSteps(transition, (Integer) null, requestContext, connection);
		}
	}

	/**
	 * Always true when the niveau check is deferred to approval; no certificate is recorded in the
	 * map then.
	 */
	private boolean checkSignatureNiveau(@NotNull Long documentId, @NotNull List<WorkflDocument> documents, byte[] signature, int signatureLevelRequested, Map<String, CertificateCheckResult> certificateVerificationResults, boolean verifySignature, Connection connection, RequestContext requestContext) throws SQLException, WorkflowException, ServiceException {
		Objects.requireNonNull(documentId, "Given document ID must not be null.");
		Objects.requireNonNull(documents, "Given document list must not be null.");

		boolean isSigCorrect = true;
		final WorkflowConf conf = ServiceLocator.getInstance().getWorkflowConfigService().getWorkflowConf(getOrgId());
		if (conf.getSettingBoolean("signature_niveau_check_at_approval")) {
			Logger.warn("Signature niveau check will be performed at approval.");
		} else {
			WorkflDocument workflDocument = documents.stream()
					.filter(document -> documentId.equals(document.getId()))
					.findFirst()
					.orElseThrow(() -> new WorkflowException("Given document list does not contain document with ID: " + documentId));
			// Only PDF uploads can be checked for their level here; a detached signature aborts.
			if (!StringUtils.isPdf(signature)) {
				throw new WorkflowException("Uploaded document is not a PDF document.");
			} else {
				// The baseline is the stored signed PDF if present, otherwise the original
				// content; its signature count tells how many signatures in the upload already
				// existed.
				byte[] pdfDocument = workflDocument.getSignature() == null
						? workflDocument.getContent()
						: workflDocument.getSignature();
				try {
					PdfDocument pdfDocument1 = new PdfDocument(pdfDocument);
					if (!hasRequiredSignatureLevel(signature, signatureLevelRequested, pdfDocument1.getSignatureCount(), certificateVerificationResults, verifySignature, connection, requestContext)) {
						isSigCorrect = false;
					}
				} catch (SignerException | ParseException e) {
					throw new WorkflowException("Could not parse PDF document: " + e.getMessage(), e);
				}
			}
		}

		return isSigCorrect;
	}

	/**
	 * wrappedDocumentsIndex is the number of signatures present before this upload. Certificates
	 * are sorted by signing time and only those from that index on count as new. Example: a
	 * baseline with 2 signatures and an upload with 3 certificates checks only index 2. If the
	 * upload adds none, every flag stays false and any seal, qualified or advanced requirement
	 * fails.
	 */
	private boolean hasRequiredSignatureLevel(byte[] signature, int signatureLevelRequested, int wrappedDocumentsIndex, Map<String, CertificateCheckResult> certificateVerificationResults, boolean verifySignature, Connection connection, RequestContext requestContext) throws WorkflowException {
		boolean advancedSignature = false;
		boolean qualifiedSignature = false;
		boolean digitalSeal = false;

		CertificateCheckResult[] ccrArray = verifySignerCertificates(signature, certificateVerificationResults, verifySignature, connection, requestContext);

		final Comparator<CertificateCheckResult> cmp = Comparator.comparing(CertificateCheckResult::getSigningTime);
		// Sorts the verification result's array in place; a null signing time makes the comparator
		// throw.
		Arrays.sort(ccrArray, cmp);

		for (int i = wrappedDocumentsIndex; i < ccrArray.length; i++) {
			final CertificateCheckResult ccr = ccrArray[i];
			if (null == ccr) {
				throw new WorkflowException("Could not retrieve certificate from uploaded signature.");
			}
			advancedSignature = true;
			qualifiedSignature = qualifiedSignature || ccr.isQualified();
			digitalSeal = digitalSeal || ccr.isSeal();
		}

		// Requirements are checked seal, qualified, advanced; the first unmet one decides.
		if (ActionCodeUtil.isSealAction(signatureLevelRequested) && !digitalSeal) {
			Logger.warn("Uploaded document does not contain a digital seal, but a digital seal was required.");
			return false;
		}

		if (ActionCodeUtil.isDirectSign(signatureLevelRequested) && !qualifiedSignature) {
			Logger.warn("Uploaded document does not contain a qualified signature, but a qualified signature was required.");
			return false;
		}

		if (ActionCodeUtil.isAdvanced(signatureLevelRequested) && !advancedSignature) {
			Logger.warn("Uploaded document does not contain an advanced signature, but an advanced signature was required.");
			return false;
		}

		return true;
	}

	/**
	 * Returns the signer certificate results of the first document result, never null or empty. A
	 * failed status gives 400; an invalid signature throws without a status code.
	 */
	@NotNull
	private CertificateCheckResult[] verifySignerCertificates(byte[] signature, Map<String, CertificateCheckResult> certificateVerificationResults, boolean verifySignature, Connection connection, RequestContext requestContext) throws WorkflowException {
		if (signature.length == 0) {
			throw new WorkflowException("Given document must not be empty.", 400);
		}

		ResVerifySignature verificationResult = verifySignature(
				null, signature, true, requestContext, connection);

		if (0 != verificationResult.getStatusCode()) {
			throw new WorkflowException(
					"Could not verify signature: " + verificationResult.getStatusMsg(), 400);
		}

		if (!verificationResult.getValid()) {
			throw new WorkflowException("At least one signature in the given document is not valid.");
		}

		DocumentSigCheckResult[] res = verificationResult.getDocumentSigCheckResult();
		if (null == res || 0 == res.length) {
			throw new WorkflowException("Could not retrieve signer from given signature.");
		}

		CertificateCheckResult[] ccrArray = res[0].getSignerCertCheckResults();
		if (ccrArray == null || ccrArray.length == 0) {
			throw new WorkflowException("Could not retrieve certificate from given signature.");
		}

		// Only the first signer certificate is recorded for later assignment to the user.
		if(verifySignature) {
			Logger.warn("Document was signed by SecSigner. Assigning certificates to user.");
			certificateVerificationResults.put(ccrArray[0].getSerialNumber(), ccrArray[0]);
		}

		return ccrArray;
	}

	/**
	 * This approves a workflow by a user into the external signature process.
	 *
	 * @param portfolioId         The ID of the portfolio to approve.
	 * @param requestContext      The request context to use.
	 * @param connection         The database connection to use.
	 * @throws ServiceException   Thrown when an exception occured during updating the workflow.
	 * @throws SQLException       Thrown if a database problem occured.
	 * @throws WorkflowException  Thrown if an exception occured during updating the workflow.
	 */
	private void approveWorkflow(Long portfolioId, RequestContext requestContext, Connection connection) throws ServiceException, SQLException, WorkflowException {
		// The action is processed and history entry 15 written before the step transition;
		// revision entries are removed only after the move.
		checkAuthorization(portfolioId, null, "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.approveWorkflow");
		final WorkflPortfolio portfolio = loadPortfolio(portfolioId);

		ServiceLocator.getInstance().getPortfolioStatusChecker().checkStatusAllowedByLists(portfolio, lockStates, null);

		final WorkflPfStep step = loadStep(portfolio.getWorkflPfStepId());
		verifyExternalSignatures(portfolio, (WorkflowStep) step, requestContext, connection);
		final HistoryEntry historyEntry = HistoryEntry.create(portfolio, PortfolioState.EXTERNAL_DOC_ACCEPTED.getStateId());
		ServiceLocator.getInstance().getPortfolioService().updatePortfolioState(portfolio, step.getId(), historyEntry);
		ServiceLocator.getInstance().getWorkflowHistoryUpdater().updateHistory(portfolio, step, historyEntry, null, null);
		moveToNextSteps(ProcessedPortfolio.createAsList(portfolio, step, responseData), (Integer) null, requestContext, connection);
		deleteRevisionEntries(portfolio, (WorkflowStep) step, requestContext, connection);
	}

	/**
	 * This saves a workflow record on denying an approval.
	 *
	 * @param portfolioId         The ID of the portfolio whose approval is denied.
	 * @param requestContext      The request context to use.
	 * @param connection         The database connection to use.
	 * @throws SQLException       Thrown when a database exception occured.
	 * @throws WorkflowException  Thrown when an exception occured during updating the workflow.
	 * @throws ServiceException   Thrown when an exception occured during updating the workflow.
	 */
	private void saveWorkflowRecord(Long portfolioId, RequestContext requestContext, Connection connection) throws SQLException, WorkflowException, ServiceException {
		// Denial writes history entry 16 and informs the step's signers but does not move the
		// portfolio to another step; revision entries are removed last.
		checkAuthorization(portfolioId, null, "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.denyApprovalForWorkflow");
		final WorkflPortfolio portfolio = loadPortfolio(portfolioId);

		ServiceLocator.getInstance().getPortfolioStatusChecker().checkStatusAllowedByLists(portfolio, lockStates, null);

		final WorkflPfStep step = loadStep(portfolio.getWorkflPfStepId());
		final HistoryEntry historyEntry = HistoryEntry.create(portfolio, PortfolioState.EXTERNAL_APPROVAL_DENIED.getStateId(), null);

		ServiceLocator.getInstance().getPortfolioService().updatePortfolioState(portfolio, step.getId(), historyEntry);
		ServiceLocator.getInstance().getWorkflowHistoryUpdater().updateHistory(portfolio, step, historyEntry, null, null);
		informStepSigners(portfolio, step, false, requestContext, connection);

		deleteRevisionEntries(portfolio, (WorkflowStep) step, requestContext, connection);
	}

    //</editor-fold>

    //<editor-fold desc="ExternalSignWorkflow.8">

  /**
   * Verifies all externally signed documents and stores their signatures.
   * 
   * <p>Loads the external documents from {@link WorkflRevsnDoc} for the current
   * workflow step and compares them to the documents which are part of the
   * portfolio ({@link WorkflDocument}). If they match, copies the external
   * signature to the corresponding entry of {@link WorkflDocument}: This is
   * done either by writing the signature to a storage file (if one is
   * available) or by storing it in the database.</p>
   * 
   * @param pf must not be <code>null</code>
   * @param currentStep must not be <code>null</code>
   * @param requestContext must not be <code>null</code>
   * @param connection must not be <code>null</code>
   * @throws WorkflowException
   * @throws SQLException
   * @throws ServiceException
   */
  private final void verifyExternalSignatures(final WorkflPortfolio pf, final WorkflowStep currentStep,
      final RequestContext requestContext, final Connection connection)
          throws SQLException, WorkflowException, ServiceException {
    /*
     * Read external signatures from database. 
     */
    WorkflRevsnDoc revDocInfoExample = new WorkflRevsnDoc();
    revDocInfoExample.setPortfolioId(pf.getId());
    revDocInfoExample.setRevision(pf.getRevision());
    revDocInfoExample.setWorkflPfStepId(currentStep.getId());
    revDocInfoExample.setToBeVerified(Boolean.TRUE); // is a signature

    final RevisionDocumentDao revsnDocDao = new RevisionDocumentDao( requestContext, this.getDatabase());
    final List<WorkflRevsnDoc> revsnDocs = revsnDocDao.findByExample( revDocInfoExample, connection );

    // No signature revision documents for this step is an error, not a no-op.
    if (revsnDocs.isEmpty()) {
      throw this.newException(
          "Did not find any revision documents in WorkflRevsnDoc for portfolio with ID '"
          + pf.getId() + "' and workflow step ID '" + currentStep + "'.");
    }

    /*
     * Read external documents from database.
     */
    final boolean useDocBytes = true;
    final DocumentDao docDao = new DocumentDao(requestContext, this.getDatabase());
    final List<WorkflDocument> wdocs = docDao.findByPortfolio(
        pf.getId(), useDocBytes, connection);

    // Without portfolio documents no signature could be matched, so the request fails with status
    // 500.
    if (CollectionUtil.isEmpty(wdocs)) {
      throw new WorkflowException("Cannot verify externally signed documents. Portfolio with ID '"
          + pf.getId() + "' does not contain any documents to verify against.", 500);
    }

    /*
     * Compare the external documents with the documents in portfolio (WorkflDocument)
     * and store their signatures.
     */
    if (connection instanceof PooledConnection) {
      ((PooledConnection) connection).closeStatements();
    }
    // Each signature revision document is handled on its own; one that has no bytes or no matching
    // document is skipped, but a failed store aborts the whole method, and signatures already
    // stored for earlier entries are not undone here.
    for (final WorkflRevsnDoc revsnDoc : revsnDocs) {
      byte[] extSignature = null;

      /*
       * Load the signature.
       */
      final String stoFileName = revsnDoc.getSignatureHash();
      // A stored file name takes precedence over the data column; the column is read only when no
      // file name is set.
      if (null != stoFileName) {
        try {
          extSignature = FileUtils.readBytes(stoFileName);
        } catch (final IOException e) {
          throw new ServiceException("Could not read the externally signed document (workflow revision "
              + "signature with ID " + revsnDoc.getId() + ") from " + stoFileName + ": " + e.getMessage(), e);
        }
      } else {
        extSignature = revsnDoc.getSignatureData();
      }

      // A revision document without signature bytes is skipped silently, without the warning given
      // for unmatched ones.
      if (extSignature == null) {
        continue;
      }

      /*
       * Compare with all documents of the portfolio and store the
       * signature in the WorkflDocument object (if they are equal).
       */
      Long workflDocId = null;
      // The first portfolio document that matches wins, so each signature is stored on at most one
      // document.
      for (final WorkflDocument wdoc : wdocs) {
        // Do not update the wdoc object if the comparison fails
        byte[] wDocBytes = null;
        if (useDocBytes) {
          wDocBytes = wdoc.getContent();
        } else {
          wDocBytes = readDocumentBytes(wdoc, requestContext);
        }

        if (StringUtils.isEmpty(wDocBytes)) {
          if (ByteArrays.areEqual(extSignature, wDocBytes)) {
            workflDocId = wdoc.getId();
            break;
          }
        } else if (!StringUtils.isEmpty(extSignature)) {
          try {
            if (isSignatureValid(wDocBytes, extSignature, requestContext, connection)) {
              workflDocId = wdoc.getId();
              break;
            }
          } catch (final Exception e) {
            Logger.error(e);
          }
        }
      }

      /*
       * Write the external signature to the workflow document.
       */
      if (workflDocId == null) {
        // An unmatched signature is only logged, so the method can finish with some signatures not
        // stored.
        Logger.warn("Did not find a corresponding workflow "
            + "document for revision document '" + String.valueOf(revsnDoc.getId()) + "'.");
      } else {
        try {
          ExternalSignWorkflow.storeExternalSignature(workflDocId, String.valueOf(revsnDoc.getId()),
              extSignature, docDao, connection);
        } catch (final Exception e) {
          // Any failure while storing is rethrown, which stops the loop for the remaining revision
          // documents.
          throw newException(
              "Could not write the external signature in workflow document "
              + workflDocId + " to a storage file", e);
        }
      }
    }
  }

  /**
   * Saves a {@link WorkflPfApproval} entry for the current step of the external
   * session and adds a history entry.
   * 
   * @param pfId the ID of the portfolio
   * @param requestContext must not be <code>null</code>
   * @param connection to read from and write to database; must not be
   *          <code>null</code>
   * @throws SQLException
   * @throws WorkflowException
   * @throws ServiceException
   */
  private final void saveWorkflowAudit(final Long pfId, final RequestContext requestContext,
      final Connection connection) throws SQLException, WorkflowException, ServiceException {
    // Validate request data
    final WorkflPortfolio pf = loadPortfolio(pfId);

    // The checks run in this order: portfolio exists, is still active, session is external, and
    // session is bound to this portfolio; each failure ends with status 403.
    if (pf == null) {
      throw new WorkflowException("The portfolio doesn't exist.", 403);
    }

    if (PortfolioStateUtil.isFinishedOrCanceled(pf.getPortfolioState().intValue())) {
      throw new WorkflowException("The portfolio with ID '" + pfId + "' is already finished or canceled.",
          403);
    }

    // Only an external session may access this method
    if (!(this.session instanceof ExternalSignerSession)) {
      throw new WorkflowException("Session is not an external session.", 403);
    }
    final ExternalSignerSession es = (ExternalSignerSession) this.session;

    // Check if the session belongs to the portfolio
    if (!es.getPortfolioId().equals(pfId)) {
      throw new WorkflowException("External user is not allowed to access portfolio " + pfId,
          403);
    }

    final WorkflPfStep currentStep = es.getWorkflowStep();
    final Long currentStepId = currentStep.getId();

    // Save approval entry.
    final WorkflPfApproval approv = new WorkflPfApproval();
    approv.setWorkflPortfolioId(pfId);
    approv.setWorkflPfStepId(currentStepId);
    // Approval type 3 here, type 2 for a delegate request and type 1 in the entries removed by
    // deleteRevisionEntries.
    approv.setType(Long.valueOf(3L));
    final ApprovalDao approvDao = new ApprovalDao(requestContext, this.getDatabase());
    try {
      approvDao.insert(approv, connection);
    } catch (final ValidationException e) {
      throw this.newException("Cannot insert workflow approval for postal request.", e);
    }

    // Runs after the insert, so the approval service sees the stored entry.
    ServiceLocator.getInstance().getWorkflowMailer().notifyApprovalRequested(pf, approv);

    // Write history entries
    final HistoryEntry hist = HistoryEntry.create(pf, PortfolioState.POSTAL_APPROVAL.getStateId());

    // The same history entry goes to both the history service and the workflow history.
    ServiceLocator.getInstance().getPortfolioService().updatePortfolioState(pf, currentStepId, hist);
    ServiceLocator.getInstance().getWorkflowHistoryUpdater().updateHistory(pf, currentStep, hist, null, null);
  }

  /**
   * Saves a {@link WorkflPfApproval} entry with the data of the delegate
   * request and adds a history entry.
   * 
   * @param pfId the ID of the portfolio
   * @param userId not used
   * @param delegate the data of the delegate request
   * @param requestContext must not be <code>null</code>
   * @param connection to read from and write to database; must not be
   *          <code>null</code>
   * @throws SQLException
   * @throws WorkflowException
   * @throws ServiceException
   */
  private final void approveDelegate(final Long pfId,
      final Long userId, final DelegateRequest delegate,
      final RequestContext requestContext, final Connection connection)
          throws SQLException, WorkflowException, ServiceException {
    // Validate request data
    final WorkflPortfolio pf = loadPortfolio(pfId);

    if (pf == null) {
      throw new WorkflowException("The portfolio doesn't exist.", 403);
    }

    if (PortfolioStateUtil.isFinishedOrCanceled(pf.getPortfolioState().intValue())) {
      throw new WorkflowException("The portfolio with ID '" + pfId + "' is already finished or canceled.",
          403);
    }

    // Only an external session may access this method
    if (!(this.session instanceof ExternalSignerSession)) {
      throw new WorkflowException("Session is not an external session.", 403);
    }
    final ExternalSignerSession es = (ExternalSignerSession) this.session;

    // Check if the session belongs to the portfolio
    if (!es.getPortfolioId().equals(pfId)) {
      throw new WorkflowException("External user is not allowed to access portfolio " + pfId,
          403);
    }

    final WorkflPfStep currentStep = es.getWorkflowStep();
    final Long currentStepId = currentStep.getId();

    // Save approval entry.
    final WorkflPfApproval approv = new WorkflPfApproval();
    approv.setWorkflPortfolioId(pfId);
    approv.setWorkflPfStepId(currentStepId);
    approv.setType(Long.valueOf(2L));
    final ApprovalDao approvDao = new ApprovalDao(requestContext, this.getDatabase());
    try {
      approvDao.insert(approv, connection);
    } catch (final ValidationException e) {
      throw this.newException("Cannot insert workflow approval for signer delegate request.", e);
    }

    // Save approval data
    final WorkflApprovData approvData = new WorkflApprovData();
    approvData.setPortfolioId(pfId);
    approvData.setStepId(currentStepId);
    // Must follow the approval insert, since the data row refers to approv.getId().
    approvData.setApprovalId(approv.getId());
    approvData.setEmailAddress(delegate.getEmail());

    // The phone number is stored only when both number and country code have text; otherwise it
    // stays unset.
    if (StringUtils.isNotBlank(delegate.getPhoneNumber()) && StringUtils.isNotBlank(delegate.getPhoneCountryCode())) {
      approvData.setMobilePhoneNr(PhoneNumberParser.parse(delegate.getPhoneNumber(), delegate.getPhoneCountryCode()).getNumber());
    }

    approvData.setSignerFirstName(delegate.getFirstName());
    approvData.setSignerLastName(delegate.getLastName());
    approvData.setSignerTitle(delegate.getTitle());
    // The request value is mapped through the Salutation enum and stored by its code.
    approvData.setSalutation(ApprovDataDeleter.Salutation.fromValue(delegate.getSalutation()).getCode());

    final ApprovDataDeleter dataDao = new ApprovDataDeleter(requestContext, this.getDatabase());
    try {
      dataDao.insert(approvData, connection);
    } catch (final ValidationException e) {
      throw this.newException("Cannot insert workflow approval data for signer delegate request.", e);
    }

    // Processed only after both the approval and its data were inserted.
    ServiceLocator.getInstance().getWorkflowMailer().notifyApprovalRequested(pf, approv);

    // Write history entries
    final HistoryEntry hist = HistoryEntry.create(pf, PortfolioState.WAIT_FOR_SIGNER_DELEGATE_APPROVAL.getStateId());

    ServiceLocator.getInstance().getPortfolioService().updatePortfolioState(pf, currentStepId, hist);
    ServiceLocator.getInstance().getWorkflowHistoryUpdater().updateHistory(pf, currentStep, hist, null, null);
  }

  /**
   * Denies the approval for the workflow, writes a history entry and notifies
   * the signers of the latest step.
   * 
   * @param pfId the ID of the portfolio
   * @param requestContext must not be <code>null</code>
   * @param connection to read from and write to database; must not be
   *          <code>null</code>
   * @throws SQLException
   * @throws WorkflowException
   * @throws ServiceException
   */
  private final void saveWorkflowMessage(final Long pfId, final RequestContext requestContext,
      final Connection connection) throws SQLException, WorkflowException, ServiceException {
    // Validate request status
    checkAuthorization(pfId, null, "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.denyApprovalForWorkflow");

    // Save history entry
    final WorkflPortfolio pf = loadPortfolio(pfId);
    // The lock update runs before the history entry and the notifications.
    ServiceLocator.getInstance().getPortfolioStatusChecker().checkStatusAllowedByLists(pf, lockStates, null);

    // The history entry and notifications use the portfolio's current step.
    final WorkflPfStep latestStep = loadStep(pf.getWorkflPfStepId());
    final HistoryEntry hist = HistoryEntry.create(pf, PortfolioState.EXTERNAL_APPROVAL_DENIED.getStateId(), null);

    ServiceLocator.getInstance().getPortfolioService().updatePortfolioState(pf, latestStep.getId(), hist);
    ServiceLocator.getInstance().getWorkflowHistoryUpdater().updateHistory(pf, latestStep, hist, null, null);

    // Send notifications
    this.informStepSigners(pf, latestStep, false, requestContext, connection);
  }

  private static void storeExternalSignature(final Long workflDocId, final String revisionDocId,
      final byte[] docBytes, final DocumentDao docDao, final Connection connection)
          throws IOException, ValidationException, ServiceException, SQLException, WorkflowException {
    // Copy revision data
    final WorkflDocument wflDoc = new WorkflDocument();
    wflDoc.setId(workflDocId);

    // Holds only the fields to write, while wflDoc, carrying just the ID, selects the row to
    // update.
    final WorkflDocument revDoc = new WorkflDocument();
    revDoc.setRevisionDocId(revisionDocId);
    // Size is the raw byte count, e.g. a 2048 byte signature stores 2048.
    revDoc.setSignatureSize(Long.valueOf(docBytes.length));

    final StorageFile stoFile = StorageManager.getInstance().getStorageFile();
    // Exactly one of file and column holds the signature; the other field is cleared through
    // setNullFields so a row never keeps both.
    if (null != stoFile) {
      final File stoFolder = stoFile.createFile();
      Logger.debug("Writing the externally created "
          + "signature to the storage file " + stoFolder.getAbsolutePath() + ".");
      BytesFileDumper.write(stoFolder, docBytes);
      revDoc.setSigStoredFileName(stoFolder.getAbsolutePath());
      revDoc.setNullColumns(new String[]{"signature"});
    } else {
      Logger.debug("Writing the externally created signature to the database.");
      revDoc.setSignature(docBytes);
      revDoc.setNullColumns(new String[]{"sigStoredFileName"});
    }

    // Exactly one row must be updated; zero or several matches for this ID both raise an error.
    final long updCnt = docDao.update(revDoc, wflDoc, connection);
    if (updCnt != 1) {
      throw newException("Could not copy revision document to "
          + "WorkflDocument. " + updCnt + " documents have been updated in database.");
    }
  }

  /**
   * Reads the bytes of the passed document.
   * 
   * @param wdoc must not be <code>null</code>
   * @param requestContext
   * @return the document as a byte array
   * @throws ServiceException
   */
  private static byte[] readDocumentBytes(final WorkflDocument wdoc,
      final RequestContext requestContext) throws ServiceException {
    try {
      // Integer.MAX_VALUE is passed as the read limit; every failure is rethrown as
      // ServiceException naming the document ID.
      return DocumentDao.readContentBytes(wdoc, Integer.MAX_VALUE);
    } catch (final Exception e) {
      throw new ServiceException("Could not read the document from document store. "
          + "Workflow document ID " + wdoc.getId() + ": " + e.getMessage(), e);
    }
  }

  /**
   * Deletes the signature revision documents and the accept approvals which
   * are related to the passed portfolio and step.
   * 
   * @param pf must not be <code>null</code>
   * @param currentStep must not be <code>null</code>
   * @param requestContext must not be <code>null</code>
   * @param connection must not be <code>null</code>
   * @throws ServiceException
   * @throws SQLException
   */
  @SuppressWarnings("unchecked")
  private final void deleteRevisionEntries(final WorkflPortfolio pf,
      final WorkflowStep currentStep, final RequestContext requestContext,
      final Connection connection)
          throws ServiceException, SQLException {
    // Delete all revision entries of the current step
    WorkflRevsnDoc revDocInfoExample = new WorkflRevsnDoc();
    // Same criteria as in verifyExternalSignatures, so exactly the signature rows read there for
    // this revision and step are deleted.
    revDocInfoExample.setPortfolioId(pf.getId());
    revDocInfoExample.setRevision(pf.getRevision());
    revDocInfoExample.setWorkflPfStepId(currentStep.getId());
    revDocInfoExample.setToBeVerified(Boolean.TRUE); // is a signature
    final long delCnt = DaoFactory.getDao(RevisionDocumentDao.class)
        .delete(revDocInfoExample, connection);
    Logger.debug("Deleted " + delCnt + " entries from table WorkflRevsnDoc "
        + "for portfolio with ID '" + pf.getId()
        + "' and workflow step ID '" + currentStep + "'.");

    // Delete all approval entries again
    final WorkflPfApproval apprExample = new WorkflPfApproval();
    apprExample.setWorkflPortfolioId(pf.getId());
    apprExample.setWorkflPfStepId(currentStep.getId());
    // Only approvals of type 1 for this step are deleted.
    apprExample.setType(Long.valueOf(1L));
    final long dcCnt2 = DaoFactory.getDao(ApprovalDao.class)
        .delete(apprExample, connection);
    Logger.debug("Deleted " + dcCnt2 + " entries from table WorkflApproval "
        + "for portfolio with ID '" + pf.getId()
        + "' and workflow step ID '" + currentStep + "'.");
  }

  private final WorkflPortfolio startWorkflow(final WorkflPortfolio pf,
      final WorkflowPreset workflPreset, final Long actionCode,
      final WorkflowConf currentSigWflConf, final RequestContext requestContext,
      final Connection connection) throws ServiceException, SQLException, WorkflowException {

    // insert first step
    final WorkflPfStep step = new WorkflPfStep();
    step.setWorkflPortfolioId(pf.getId());
    step.setEntityOrgId(pf.getOrgId());
    step.setSkipped(Boolean.FALSE);
    step.setFinished(Boolean.FALSE);
    step.setCanceled(Boolean.FALSE);
    step.setReminderCount(Long.valueOf(0L));

    // Choose the signature level of the action
    Long signatureLevel = 1L;
    // Level 1 stays unless the action code supports levels and the configuration enables them; QES
    // is checked before QTSP and QTSP before PAdES, so the first enabled one decides.
    if (ActionCodeUtil.hasSignatureLevel( actionCode.intValue())
        && currentSigWflConf.getSettingBoolean("signature_level_enabled")) {
      if (currentSigWflConf.getSettingBoolean("signature_level_qes")) {
        signatureLevel = 2L;
      } else if (currentSigWflConf.getSettingBoolean("signature_level_qtsp")) {
        signatureLevel = 3L;
      } else if (currentSigWflConf.getSettingBoolean("signature_level_pades")) {
        signatureLevel = 5L;
      }
    }

    Long actionId;
    try {
      // The action is inserted first because the step stores its ID.
      actionId = DaoFactory.getDao(ActionDao.class).insert(
          actionCode, signatureLevel, connection);
    } catch (final ValidationException e) {
      throw newException("Cannot insert WorkflowAction", e);
    }

    step.setWorkflowActionId(actionId);

    try {
      // The step must be inserted before the signer and the portfolio update, which both use
      // step.getId().
      DaoFactory.getDao(WorkflPfStepDao.class).insert(step, connection);
    } catch (final ValidationException e) {
      throw newException("Cannot insert workflow portfolio step", e);
    }

    // insert step signers
    final WflPfStepSigner signer = new WflPfStepSigner();
    signer.setWorkflPfStepId(step.getId());
    signer.setWorkflPortfolioId(pf.getId());
    signer.setSignerTypeId( Long.valueOf( SignerType.USER.getTypeId()));
    // The session user becomes the only signer of this first step.
    signer.setUserName(this.session.getUserName());
    signer.setUserIdId(this.getCurrentUserId());
    signer.setSigned(Boolean.FALSE);
    signer.setRejected(Boolean.FALSE);
    signer.setDelegated(Boolean.FALSE);
    signer.setNotified(Boolean.FALSE);
    signer.setReminded(Boolean.FALSE);
    signer.setOptional(Boolean.FALSE);
    signer.setActive(Boolean.TRUE);
    try {
      DaoFactory.getDao(StepSignerDao.class).insert(signer, connection);
    } catch (final ValidationException e) {
      throw newException("Cannot insert workflow portfolio step signer", e);
    }

    // update workflow portfolio
    final String wflName = this.createWorkflowName( pf.getId(), requestContext, connection);
    pf.setWorkflPfStepId(step.getId());
    pf.setWorkflowPresetId(workflPreset.getId());
    pf.setDescription(workflPreset.getDescription());
    pf.setSettings(workflPreset.getSettings());
    pf.setName(wflName);

    pf.setStarted(Boolean.TRUE);

    try {
      DaoFactory.getDao(WorkflowPortfolioService2.class)
      .save(pf, connection);
    } catch (final ValidationException e) {
      throw newException("Cannot update workflow portfolio ", e);
    }

    // Write signature annotations to database
    final Map<String, Object> signatureAnnots = getParameters();
    updateSigAnnotations(step, signatureAnnots, new ArrayList<>(), pf, requestContext, connection);

    // write start workflow history entry
    final long vsWait = (currentSigWflConf.getPortfVirScanWait() == null)
        ? Defaults.VIRUS_SCAN_WAIT
            : currentSigWflConf.getPortfVirScanWait();

    // With a positive wait, entry 24 is written now and entry 2 only after the scan passed;
    // without a wait, entry 2 is written here directly.
    final HistoryEntry hist = HistoryEntry
        .create(
            pf,
            0L < vsWait
            ? 24
                : 2);
    ServiceLocator.getInstance().getPortfolioService()
    .updatePortfolioState(pf, step.getId(), hist);
    ServiceLocator.getInstance().getWorkflowHistoryUpdater().updateHistory(pf, step, hist, null, null);

    if (0 < vsWait) {
      // Wait until all documents of the portfolio have been checked for viruses (the maximum wait
      // time is defined by vsWait).
      final List docs = DaoFactory.getDao(DocumentDao.class).findByPortfolio(
          pf.getId(), false, connection);
      // An empty document list is rejected before waiting, so a portfolio with no documents cannot
      // be started this way.
      if (docs.isEmpty()) {
        throw newException("Cannot direct sign a portfolio without any documents");
      }

      try {
        waitForVirusScan(vsWait, docs);
      } catch (final InterruptedException e) {
        throw new WorkflowException("The request was interruped.", e);
      }

      // When the scanner removed a document, the flag event is dispatched before the exception,
      // and the rows inserted above are not removed here.
      if (hasRemovedVirusScanFiles(pf.getId(), requestContext, connection)) {
        // At least one of the documents of the portfolio has been removed by the virus scanner.
        Logger.info("The workflow portfolio " + pf.getId()
        + " will be deleted since at least one of its "
        + "documents has apparently been removed by the virus scanner.");

        final HistoryEntry flagEvent = new HistoryEntry(
            pf, 25, "The external virus scan has deleted documents of the portfolio.");
        ServiceLocator.getInstance().getWorkflowClosureDispatcher().dispatchClosures(FinishedPortfolio.createWithMetaData(pf, step, flagEvent));

        throw new WorkflowException( localize("80000877"));
      }

      // Reached only when the wait finished and no document was removed.
      final HistoryEntry hist2 = HistoryEntry
          .create(
              pf,
              2);
      ServiceLocator.getInstance().getPortfolioService()
      .updatePortfolioState(pf, step.getId(), hist2);
      ServiceLocator.getInstance().getWorkflowHistoryUpdater().updateHistory(pf, step, hist2, null, null);
    }

    return pf;
  }

  private final boolean isExternalSignRequired(final WorkflowConf currentSigWflConf,
      final WorkflPortfolio pf, final RequestContext requestContext, final Connection connection)
          throws SQLException, WorkflowException, ServiceException {

    // Short-circuit: canSign, with its session check, runs only when sending the portfolio is
    // allowed.
    return BooleanUtil.isTrue(currentSigWflConf.getAllowSendPortfolio()) &&
        this.canSign(pf, requestContext, connection);
  }

  private final boolean canSign(final WorkflPortfolio pf,
      final RequestContext requestContext, final Connection connection)
          throws WorkflowException, SQLException, ServiceException {
    // A missing session user ID is an error, not a false result.
    if (this.getUserId() == null) {
      throw this.newException("Session user ID is null.");
    }

    // Signing is possible while the portfolio is in progress or has not been started yet.
    return WorkflowPortfolioService2.isInProgress(pf) || WorkflowPortfolioService2.isNotStarted(pf);
  }

  /** Fails with 400 and the server's message unless the signing succeeded (status 0). */
  private static void checkSignResponse(final SignedDocumentResponse response) throws WorkflowException {
    if (response.getStatusCode() != 0) {
      throw new WorkflowException("Could not sign the documents: " + response.getStatusMsg()
          + " (SecPKIStatus " + response.getStatusCode() + ")", 400);
    }
  }

  private static void logBinaryResponse(final BinaryPayloadResponse response) {
    Logger.debug("Signature merge result: SecPKIStatus=" + response.getStatusCode()
        + (response.getStatusMsg() == null ? "" : " " + response.getStatusMsg()));
  }

  /**
   * @return the signature annotations placed on the document, built from their stored positions;
   *         with stepOnly only those of the step
   */
  @SuppressWarnings("unchecked")
  protected List<PDFAnnotationDataItem> getAnnotationDataItems(final WorkflPortfolio portfolio, final WorkflPfStep step,
      final Long documentId, final boolean stepOnly, final Map<String, Object> params, final RequestContext context,
      final Connection connection) throws WorkflowException, SQLException {
    final List<PDFAnnotationDataItem> items = new ArrayList<>();
    for (final WflPfDocSigAnnot annot : new SigAnnotDeleter(context, getDatabase()).findByDocumentId(documentId, connection)) {
      if (annot.getSigAnnotation() == null
          || stepOnly && step != null && !step.getId().equals(annot.getWorkflPfStepId())) {
        continue;
      }
      final Object position;
      try {
        position = JsonUtil.parse(annot.getSigAnnotation());
      } catch (final RuntimeException e) {
        throw new WorkflowException("The signature position " + annot.getId() + " of the document " + documentId
            + " in portfolio " + portfolio.getId() + " cannot be read.", 500, e);
      }
      final PDFAnnotationDataItem item = buildAnnotationFromMap((Map<String, Object>) position);
      item.setType(BooleanUtil.isTrue(annot.getQrcode()) ? PDFAnnotationDataItemType.QR_CODE.getValue()
          : PDFAnnotationDataItemType.SIGNATURE.getValue());
      item.setIsEndorsement(Boolean.valueOf(BooleanUtil.isTrue(annot.getEndorsement())));
      item.setIsInitials(Boolean.valueOf(BooleanUtil.isTrue(annot.getInitials())));
      items.add(item);
    }
    return items;
  }

  /**
   * @return the remote signature provider named by "remotesigprovid", else the first active one
   *         the user may use; null if there is none
   */
  private RemoteSigProv getRemoteSigProvider(final Map<String, Object> params)
      throws ServiceException, WorkflowException, SQLException {
    final Long providerId = MapUtil.getLong(params, "remotesigprovid");
    if (providerId != null) {
      return ServiceLocator.getInstance().getRemoteSigProvService2().getCheckedById(getOrgId(), true, providerId);
    }
    return CollectionUtil.getFirst(ServiceLocator.getInstance().getRemoteSignatureService().getActiveProviders());
  }

  /**
   * @return how many of the documents have a history entry of the step with one of the action
   *         codes, that is were signed in the step already
   */
  private long countWorkflowHistoryEntries(final WorkflPortfolio portfolio, final WorkflPfStep step,
      final List<? extends SignableDocument> documents, final int[] actionCodes, final RequestContext context,
      final Connection connection) throws SQLException {
    final PortfolioStateTransitioner historyDao = new PortfolioStateTransitioner(context, getDatabase());
    final WorkflowHistory filter = new WorkflowHistory();
    filter.setWorkflPortfolioId(portfolio.getId());
    filter.setWorkflPfStepId(step.getId());
    final Set<Long> signedIds = new java.util.HashSet<>();
    for (final WorkflowHistory history : historyDao.findByExample(filter, connection)) {
      final Long actionTypeId = history.getActionTypeId();
      if (actionTypeId != null && Arrays.stream(actionCodes).anyMatch(code -> code == actionTypeId.longValue())) {
        final WorkflDocHistory docFilter = new WorkflDocHistory();
        docFilter.setWorkflowHistoryId(history.getId());
        for (final WorkflDocHistory docHistory : historyDao.findByExample(docFilter, connection)) {
          signedIds.add(docHistory.getDocumentId());
        }
      }
    }
    return documents.stream().filter(doc -> signedIds.contains(doc.getDocumentId())).count();
  }

  /**
   * Verifies the signature (with the signed document, if detached) on this server, the signer
   * chain against the organisation's trusted CAs if asked.
   */
  private ResVerifySignature verifySignature(final byte[] document, final byte[] signature, final boolean withChainCheck,
      final RequestContext requestContext, final Connection connection) throws WorkflowException {
    final DocumentSig docSig = new DocumentSig();
    docSig.setDocument(document);
    docSig.setSignature(signature);
    final ReqVerifySignature request = new ReqVerifySignature();
    request.setDocumentSig(new DocumentSig[] { docSig });
    request.setRequireTrustedCA(withChainCheck);
    request.setReturnSignersCert(true);
    try {
      return new SignatureVerifier(requestContext, getDatabase()).verify(request, getOrgId(), false, connection);
    } catch (ServiceException | SQLException e) {
      throw new WorkflowException("Could not verify the signature: " + e.getMessage(), 500, e);
    }
  }

  /** @return whether the signature is a valid signature of the document */
  private boolean isSignatureValid(final byte[] document, final byte[] signature, final RequestContext requestContext,
      final Connection connection) throws WorkflowException {
    final ResVerifySignature result = verifySignature(document, signature, false, requestContext, connection);
    return result.getStatusCode() == 0 && result.getDocumentSigCheckResult() != null
        && Arrays.stream(result.getDocumentSigCheckResult()).allMatch(DocumentSigCheckResult::isValid);
  }

  /**
   * Seals the protocol documents of finished portfolios with the organisation's seal for automatic
   * sealing and adds each to its portfolio. The seal licence counter is checked for all of them
   * before and counted after the sealing.
   */
  private void storeSignatures(final List<PortfolioDocumentContext> documents, final RequestContext context,
      final Connection connection) throws WorkflowException, ServiceException, SQLException {
    final SealConfig sealConfig = ServiceLocator.getInstance().getSealSignConfigService()
        .getAvailableSealConfig(SealConfigUserType.AUTOMATICAL_SEALING, getOrgId());
    if (sealConfig == null) {
      throw new WorkflowException("Cannot seal the workflow protocols. No seal config for automatic sealing is set up.", 412);
    }
    final SealRequest sealRequest = new SealRequest(sealConfig, SealEvent.Origin.BACKGROUND);
    final SoftSignUnit unit = ServiceLocator.getInstance().getSoftSignUnitService2().getSoftSignUnit(sealRequest, getOrgId());
    final SealEvent sealEvent = SealEvent.create(sealRequest, unit, connection);
    final DocumentSig[] sigs = new DocumentSig[documents.size()];
    for (int i = 0; i < sigs.length; i++) {
      final WorkflDocument document = documents.get(i).getDocument();
      sigs[i] = createDocumentSig(document.getContent(), document.getFileName(), 3, document.getId(),
          CollectionUtil.toArray(documents.get(i).getAnnotationItems()), null, false, context);
    }
    final ReqSign request = new ReqSign();
    request.setSignUnitId(unit.getId());
    request.setUseSeal(Boolean.TRUE);
    request.setDocumentSig(sigs);
    try {
      LicenceCounters.getInstance().checkSealCounter(sealEvent, sigs.length, connection);
      final SignedDocumentResponse response = new SignatureVerifier(context, getDatabase()).signDocuments(request, getOrgId(), connection);
      checkSignResponse(response);
      final DocumentDao documentDao = new DocumentDao(context, getDatabase());
      for (int i = 0; i < sigs.length; i++) {
        final WorkflDocument document = documents.get(i).getDocument();
        final byte[] sealed = response.getDocuments()[i].getSignature();
        document.setWorkflPortfolioId(documents.get(i).getPortfolio().getId());
        document.setSignature(sealed);
        document.setSignatureSize(Long.valueOf(sealed.length));
        documentDao.insert(document, connection);
      }
      LicenceCounters.getInstance().increaseSealCounter(sealEvent, sigs.length);
    } catch (final ContingencyException e) {
      throw new WorkflowException(buildLicenceErrorMessage(e.getKey(), e.getDetail()), 400, e);
    } catch (final LicenceExhaustedException e) {
      throw new WorkflowException("Licence is exhausted for sealing the workflow protocols. Please contact the support"
          + " to increase your licence limits", 400, e);
    } catch (final ValidationException e) {
      throw new ServiceException("Cannot store the sealed workflow protocol", e);
    }
  }

  /**
   * Documents the signatures of finished portfolios: each signed document gets a verification
   * report, added to its portfolio as a document of kind VERIFICATION_REPORT.
   */
  private void processDocumentedPortfolios(final List<DocumentedPortfolio> portfolios, final RequestContext context,
      final Connection connection) throws WorkflowException, ServiceException, SQLException {
    final WorkflowConf workflowConf = ServiceLocator.getInstance().getWorkflowConfigService().getWorkflowConf(getOrgId());
    final welroren.workflow.bo.WorkflProtConf protocolConf = ServiceLocator.getInstance().getWorkflowProtConfService().getProtConf(getOrgId());
    final DocumentDao documentDao = new DocumentDao(context, getDatabase());
    for (final DocumentedPortfolio portfolio : portfolios) {
      for (final WorkflDocument document : portfolio.getDocuments()) {
        final UploadedFile report = WorkflowProtocolBuilder.createVerificationReport(
            DocumentDao.readSignatureBytes(document, Integer.MAX_VALUE), document, workflowConf, protocolConf, connection);
        if (report == null) {
          continue;
        }
        final WorkflDocument reportDocument = DocumentDao.protocolDocument(report);
        reportDocument.setDocumentType(String.valueOf(DocumentKind.VERIFICATION_REPORT.code));
        reportDocument.setWorkflPortfolioId(portfolio.getPortfolioId());
        try {
          documentDao.insert(reportDocument, connection);
        } catch (final ValidationException e) {
          throw new ServiceException("Cannot store the verification report of document " + document.getId(), e);
        }
      }
    }
  }

  /** Form fields are flattened only in the last pending step, when no later signer fills them. */
  private boolean shouldFlattenForm(final WorkflPortfolio portfolio, final WorkflPfStep step, final RequestContext context,
      final Connection connection) throws SQLException {
    return new WorkflPfStepDao(context, getDatabase()).isLastPendingStep(step, connection);
  }

  /**
   * @return the name of a directly started portfolio: the file name of its first document without
   *         extension, else the current time as text, as portfolios without a name get
   */
  private String createWorkflowName(final Long portfolioId, final RequestContext context, final Connection connection)
      throws SQLException {
    final List<WorkflDocument> documents = new DocumentDao(context, getDatabase()).findByPortfolio(portfolioId, false, connection);
    final String fileName = documents.isEmpty() ? null : documents.get(0).getFileName();
    return StringUtils.isEmpty(fileName) ? new Date().toString() : FileUtils.getBaseName(fileName);
  }

  /**
   * Asks the delegate to check first: a view-and-check step for the delegate takes the place of
   * the step, which follows it.
   * @return the ID of the new step, now the one to be processed
   */
  private Long insertCheckerStep(final Long pid, final Long sid, final DelegateRequest delegateRequest,
      final RequestContext requestContext, final Connection connection) throws ServiceException, SQLException, WorkflowException {
    return insertDelegateStep(pid, sid, delegateRequest, true, requestContext, connection);
  }

  /** Adds a second signer: a copy of the step, for the delegate, right after it. */
  private void insertSecondSignerStep(final Long pid, final Long sid, final DelegateRequest delegateRequest,
      final RequestContext requestContext, final Connection connection) throws ServiceException, SQLException, WorkflowException {
    insertDelegateStep(pid, sid, delegateRequest, false, requestContext, connection);
  }

  /**
   * Inserts a step for the delegate after the step, with a copy of the step's action, as view and
   * check (action type 1) for a checker; the later steps move back by one. A checker's step is
   * put before the step and becomes the portfolio's current one if the step was.
   */
  private Long insertDelegateStep(final Long pid, final Long sid, final DelegateRequest delegateRequest, final boolean checker,
      final RequestContext requestContext, final Connection connection) throws ServiceException, SQLException, WorkflowException {
    final WorkflPortfolio portfolio = loadPortfolio(pid);
    final WorkflPfStep step = loadStep(sid);
    final WorkflPfStepDao stepDao = new WorkflPfStepDao(requestContext, getDatabase());
    final long index = step.getWorkflowIndex() == null ? 0L : step.getWorkflowIndex().longValue();
    try {
      for (final WorkflPfStep other : stepDao.findByPortfolioId(pid, connection)) {
        if (other.getWorkflowIndex() != null && other.getWorkflowIndex().longValue() > index) {
          final WorkflPfStep values = new WorkflPfStep();
          values.setWorkflowIndex(Long.valueOf(other.getWorkflowIndex().longValue() + 1L));
          final WorkflPfStep filter = new WorkflPfStep();
          filter.setId(other.getId());
          stepDao.update(values, filter, connection);
        }
      }
      final WorkflPfStep newStep = new WorkflPfStep();
      newStep.setWorkflPortfolioId(pid);
      newStep.setWorkflowIndex(Long.valueOf(checker ? index : index + 1L));
      newStep.setWorkflowActionId(new ActionDao(requestContext, getDatabase())
          .deriveAction(step.getWorkflowActionId(), checker ? Long.valueOf(1L) : null, null, null, connection));
      newStep.setProcessed(Boolean.FALSE);
      newStep.setSkipped(Boolean.FALSE);
      newStep.setFinished(Boolean.FALSE);
      newStep.setCanceled(Boolean.FALSE);
      newStep.setReminderCount(Long.valueOf(0L));
      stepDao.insert(newStep, connection);
      if (checker) {
        final WorkflPfStep values = new WorkflPfStep();
        values.setWorkflowIndex(Long.valueOf(index + 1L));
        final WorkflPfStep filter = new WorkflPfStep();
        filter.setId(sid);
        stepDao.update(values, filter, connection);
        if (sid.equals(portfolio.getWorkflPfStepId())) {
          final WorkflPortfolio pfValues = new WorkflPortfolio();
          pfValues.setWorkflPfStepId(newStep.getId());
          final WorkflPortfolio pfFilter = new WorkflPortfolio();
          pfFilter.setId(pid);
          DaoFactory.getDao(WorkflowPortfolioService2.class).update(pfValues, pfFilter, connection);
        }
      }
      final WorkflStepSigner delegate = ServiceLocator.getInstance().getWorkflowStepSignerManager().createSigner(getOrgId(),
          pid, newStep, WorkflowStepDelegator.toSignerMap(delegateRequest), null, false, null);
      final WflPfStepSigner signer = new WflPfStepSigner();
      AbstractDao.copyFields(delegate, signer);
      signer.setId(null);
      signer.setTemplateSignerId(null);
      signer.setWorkflPfStepId(newStep.getId());
      signer.setWorkflPortfolioId(pid);
      signer.setSigned(Boolean.FALSE);
      signer.setActive(Boolean.TRUE);
      DaoFactory.getDao(StepSignerDao.class).insert(signer, connection);
      return newStep.getId();
    } catch (final ValidationException e) {
      throw new ServiceException("Cannot insert the step for the delegate of step " + sid + " in portfolio " + pid, e);
    }
  }

  /**
   * @return the simple signatures a signing run in the portfolio adds to the licence count: one
   *         per document, as signing a document again with the same action is refused before
   */
  private static Long getNumberOfNewSignatures(final WorkflPortfolio portfolio, final int actionType, final int documentCount,
      final Connection connection) {
    return Long.valueOf(documentCount);
  }

  /** Deletes the documents with their access entries and signature positions. */
  private void deleteDocuments(final List<Long> documentIds, final RequestContext context, final Connection connection)
      throws ServiceException, SQLException {
    final DocumentDao documentDao = new DocumentDao(context, getDatabase());
    final DocAccessDeleter accessDao = new DocAccessDeleter(context, getDatabase());
    final SigAnnotDeleter annotDao = new SigAnnotDeleter(context, getDatabase());
    for (final Long documentId : documentIds) {
      final WorkflPfDocAccess access = new WorkflPfDocAccess();
      access.setWorkflDocumentId(documentId);
      accessDao.delete(access, connection);
      final WflPfDocSigAnnot annot = new WflPfDocSigAnnot();
      annot.setDocumentId(documentId);
      annotDao.delete(annot, connection);
      final WorkflDocument document = new WorkflDocument();
      document.setId(documentId);
      documentDao.delete(document, connection);
    }
  }

  private SigningTaskStore getSigningTaskStore() {
    return new SigningTaskStore();
  }

  /** @return the signed document of a step's history entry, as listed with the step */
  private static Map<String, Object> toSignedDocument(final WorkflDocHistory history) {
    return AbstractDao.toAttributeMap(history, new String[] { "documentId", "documentName", "documentNumber",
        "fileSize", "fileType", "signatureName", "signatureType", "signatureStatus", "signerName", "signingTime",
        "hashAlgorithm", "hashValue" }, false, true, false);
  }

  /**
   * Gives the external virus scanner up to vsWait seconds on the documents' storage files and
   * returns early once it removed one of them.
   */
  private static void waitForVirusScan(final long vsWait, final List<WorkflDocument> docs) throws InterruptedException {
    final long end = System.currentTimeMillis() + vsWait * 1000L;
    while (System.currentTimeMillis() < end && !hasRemovedFile(docs)) {
      Thread.sleep(Math.min(500L, Math.max(1L, end - System.currentTimeMillis())));
    }
  }

  /** @return whether the virus scanner removed the storage file of a document of the portfolio */
  private boolean hasRemovedVirusScanFiles(final Long portfolioId, final RequestContext requestContext,
      final Connection connection) throws SQLException {
    return hasRemovedFile(new DocumentDao(requestContext, getDatabase()).findByPortfolio(portfolioId, false, connection));
  }

  private static boolean hasRemovedFile(final List<WorkflDocument> docs) {
    return docs.stream().anyMatch(doc -> doc.getStoragePath() != null && !new File(doc.getStoragePath()).exists());
  }
    //</editor-fold>
}
