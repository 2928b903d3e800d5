package welroren.secsignerext;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.bo.SigAnnotation;
import welroren.secpki.bo.RemSigProvAccnt;
import welroren.secpki.bo.RemoteSigProv;
import welroren.user.bo.IdProfile;
import welroren.workflow.bo.SealConfig;
import welroren.workflow.bo.WfPfAnnotOptions;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflDocHistory;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowHistory;

public class ExternalSignWorkflow extends AbstractWorkflowPortfolioPreparer {

    /**
     * Saves portfolio-wide display options for one signature annotation after the access check. It
     * always returns an empty map.
     */
    private final Map<String, Object> updateAnnotationOptions(@NotNull Long portfolioId, @Nullable Long stepId, @NotNull Long annotationId, RequestContext requestContext, Connection conn)
            throws SQLException, ServiceException, WorkflowException {
        Objects.requireNonNull(portfolioId, "Portfolio ID must not be null.");
        Objects.requireNonNull(annotationId, "Signature Annotation ID must not be null.");
        checkOperationAccess(portfolioId, stepId, "welroren.secsignid.rest.signatureportal.v1.SPSignatureAnnotation.setSigAnnotationOptionsForWorkflow");
        SigAnnotation annotation = ServiceRegistry.getInstance().getSigAnnotationService().findAnnotation(annotationId, getOrgId());
        // A null enabled flag counts as enabled; only an explicit false is refused.
        if (annotation == null || Boolean.FALSE.equals(annotation.isEnabled())) {
            throw new ServiceException("Cannot set annotation options for signature annotation ID '" + annotationId + "': not allowed.");
        }
        // Without "showname" nothing is saved and an empty map is returned. The other flags may be
        // absent, because Boolean.parseBoolean returns false for null.
        if (getFormValue("showname") == null) {
            AppLog.info("Given portfolio-wide annotation settings are null.");
            AppLog.info("No update will be performed.");
            return new HashMap();
        }
        boolean showname = Boolean.parseBoolean(getFormValue("showname"));
        final String p_showdate = getFormValue("showdate");
        boolean showdate = Boolean.parseBoolean(p_showdate);
        final String p_showreason = getFormValue("showreason");
        boolean showreason = Boolean.parseBoolean(p_showreason);
        // The reason is stored as sent and may be null.
        final String reason = getFormValue("reason");
        WfPfAnnotOptions createOrUpdate = new WfPfAnnotOptions();
        createOrUpdate.setSigAnnotationId(annotationId);
        createOrUpdate.setShowName(showname);
        createOrUpdate.setShowDate(showdate);
        createOrUpdate.setShowReason(showreason);
        createOrUpdate.setReason(reason);
        try {
            DaoFactory
                    .getDao(AnnotationOptionsDao.class)
                    .save(createOrUpdate, null, portfolioId, null, conn);
        } catch (ValidationException e) {
            throw wrapError("Cannot update annotation options for portfolio ID '" + portfolioId + "' and signature annotation ID '" + annotationId + "'.", e);
        }
        final Map<String, Object> result = new HashMap<>();
        return result;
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
        checkOperationAccess(stepId, portfolioId, documentId, "welroren.secsignid.rest.v1.SignatureAnnotation.getSignatureAnnotationDetailsForWorkflows",
                "welroren.secsignid.rest.signatureportal.v1.SPSignatureAnnotation.getSigAnnotationForWorkflowActionList");
        // Lookup order is the options saved on the portfolio, then those of its workflow template,
        // then the annotation's own defaults.
        List<WfPfAnnotOptions> options = DaoFactory.getDao(AnnotationOptionsDao.class).findOptions(null, null, portfolioId, conn);
        if (options.isEmpty()) {
            WorkflPortfolio portfolio = loadPortfolio(portfolioId);
            if (portfolio.getWorkflowTemplateId() != null) {
                WfPfAnnotOptions fromTemplate = DaoFactory
                        .getDao(AnnotationOptionsDao.class)
                        .findOptionsByTemplate(null, portfolio.getWorkflowTemplateId(), null, conn);
                if (fromTemplate != null) {
                    options.add(fromTemplate);
                    // Template options are applied to the portfolio before they are returned.
                    applyAnnotationOptions(fromTemplate, portfolioId, conn);
                }
            }
        }
        if (options.isEmpty()) {
            SigAnnotation defaultAnnotation = ServiceRegistry.getInstance().getSigAnnotationService().findAnnotation(annotationId, getOrgId());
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

    private final Map<String, Object> checkStepDeadline(Long portfolioId, Long stepId, RequestContext context, Connection conn)
            throws SQLException, WorkflowException, ServiceException {
        checkOperationAccess(portfolioId, stepId, "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioDetails");
        final WorkflPortfolio portfolio = loadPortfolio(portfolioId);
        final Long currentUserId = getCurrentUserId();
        final boolean isOwnProcess = isExternallyOwned(portfolio) || !isOwnedByCurrentUser(portfolio);
        final boolean oneStepWasProcessed = !WorkflowPortfolioService.isNotStarted(portfolio);
        final WorkflPfStep currentWorkflowStep = ServiceRegistry.getInstance().getWorkflowStepService().resolveStep(portfolio, stepId, currentUserId);
        // Authentication checks run only when all of these hold: the portfolio has started, the
        // current user owns it, it is not externally owned, the user is not restricted and a step
        // was resolved. The first missing factor is reported, in the order OTP, password, eID.
        if (oneStepWasProcessed && !isOwnProcess && !currentUser.isRestricted() && currentWorkflowStep != null) {
            AppLog.info("Check workflow step access for portfolio with ID '" + portfolio.getId() + "' and current process workflow step with ID '" + currentWorkflowStep.getId() + "'.");
            if (getAuthChecker().requiresOtp(portfolio, currentWorkflowStep)) {
                throw new WorkflowException("User must authenticate with an OTP first.", 485);
            }
            if (getAuthChecker().requiresPassword(portfolio, currentWorkflowStep)) {
                throw new WorkflowException("User must authenticate with a password first.", 486);
            }
            if (getAuthChecker().requiresEid(portfolio, currentWorkflowStep)) {
                // OTP and eID share status 485 and only password uses 486, so a caller cannot tell
                // OTP from eID by status alone.
                throw new WorkflowException("User must authenticate with an eID first.", 485);
            }
        }
        final boolean isDownloadPossible = hasOptionFlag("Download");
        final boolean isProtocolDeliverable = hasOptionFlag("DownloadProtocol");
        final boolean allSigners = isSettingEnabled("download-signers-all");
        final boolean openSigners = isSettingEnabled("download-signers-open");
        final boolean finishedSigners = isSettingEnabled("download-signers-finished");
        // Details are returned only when no download action or download setting applies and
        // neither option flag is set. Any one of these sends the request to prepareDownloads
        // instead.
        if (!isDownloadAction() &&
                !matchesAnySetting("download-portfolio-extsig", "download-portfolio-before-revision", "download-portfolio-for-secsigner-webrun", "download-extsigned-docs") &&
                !isDownloadPossible &&
                !isProtocolDeliverable) {
            // If the three signer flags give no filter, the details of the given step are
            // returned.
            final SignerExportFilter exportFilter = SignerExportFilter.fromFlags(allSigners, openSigners, finishedSigners);
            if (exportFilter != null) {
                return getPortfolioDetailService().getDetails(portfolio, exportFilter);
            } else {
                return getPortfolioDetailService().getDetailsForStep(portfolioId, stepId);
            }
        } else {
            return prepareDownloads(portfolio, stepId, context, conn, Boolean.TRUE);
        }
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
        final PortfolioStateTransitioner stateTransitioner = new PortfolioStateTransitioner(context, getDataSource());
        final WorkflowPortfolioService portfolioService = new WorkflowPortfolioService(context, getDataSource());
        // Each ID is checked and handled in turn. An error on a later ID leaves the earlier ones
        // already changed on this connection.
        for (Long portfolioId : portfolioIdsArr) {
            checkOperationAccess(portfolioId, null, "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.deletePortfolio");
            WorkflPortfolio deleteablePortfolio = loadPortfolio(portfolioId);
            // Cancellation runs for every status that isCancelable rejects, whether or not
            // cancelWorkflow is set.
            if (!PortfolioState.isCancelable(deleteablePortfolio.getWorkflPfStatusId())) {
                cancelPortfolio(deleteablePortfolio, 8, context, conn);
            }
            // Without cancelWorkflow the portfolio is only cancelled and its record stays.
            if (cancelWorkflow) {
                stateTransitioner.transition(deleteablePortfolio, 41, conn);
                portfolioService.deletePortfolioRecord(deleteablePortfolio.getId(), conn);
            }
        }
    }

    private final void deleteWorkflowStepPortfolio(Long portfolioId, Long stepId, RequestContext context, Connection conn)
            throws ServiceException, SQLException, WorkflowException {
        checkOperationAccess(portfolioId, stepId, "welroren.secsignid.rest.signatureportal.v1.SPWorkflowStep.deleteWorkflowStepPortfolio");
        final WorkflPortfolio portfolio = loadPortfolio(portfolioId);
        final WorkflPfStep workflowStep = loadStep(stepId);
        // Processed steps are never deleted.
        if (BooleanUtil.isTrue(workflowStep.isProcessed())) {
            throw new WorkflowException("Cannot delete workflow steps that have been processed", 403);
        }

        WorkflPfStepDao workflPfStepDao =  new WorkflPfStepDao(context, getDataSource());
        // A current step ID must be set on the portfolio; a null one throws NullPointerException
        // here.
        boolean isCurrentStep = portfolio.getWorkflPfStepId().equals(workflowStep.getId());
        boolean isLastPendingStep = workflPfStepDao.isLastPendingStep(workflowStep, conn);

        // Check if this is the last remaining step of the workflow if portfolio noteEdit permission is enabled
        if (BooleanUtil.isTrue(portfolio.getNoteEdit()) && isCurrentStep && isLastPendingStep) {
            throw new WorkflowException("Cannot delete the only pending workflow step", 403);
        }

        final WflPfStepSigner pfStepSigner = ServiceRegistry.getInstance().getWorkflowStepService().findSigner(portfolio, workflowStep, true);
        final CheckSignerItem checksigner = new CheckSignerItem();
        checksigner.setPortfolio(portfolio);
        checksigner.setStep(workflowStep);
        checksigner.setSigner(pfStepSigner);
        checksigner.setPortfolioStep(workflowStep);
        // Signer entries and the history record are written while the step row still exists.
        // deleteStep runs last.
        addSignerEntries(Collections.singletonList(checksigner), context, conn);
        final HistoryEntry historyEntry = HistoryEntry.create(portfolio, 22);

        // When noteEdit is on and this is the current step, the deletion goes through the step
        // payload. Otherwise only a history record is written.
        boolean isPortfolioCurrentWorkflowStep = BooleanUtil.isTrue(portfolio.getNoteEdit()) && portfolio.getWorkflPfStepId().equals(workflowStep.getId());
        if (isPortfolioCurrentWorkflowStep) {
            final WorkflowStepPayload workflowStepPayload = WorkflowStepPayload.forStep(portfolio, workflowStep, defaultAction);
            applyStepDeletionPayload(workflowStepPayload, checksigner, null, context, conn);
        } else {
            recordStepDeletion(portfolio, workflowStep, checksigner, historyEntry, null);
        }

        try {
            workflPfStepDao.deleteStep(stepId, conn);
        } catch (ValidationException | SQLException e) {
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
        if (currentUser instanceof ExternalSignerSession) {
            throw new WorkflowException("Cannot get portfolio process results for external signer.", 403);
        }
        final Long currentUserId = getCurrentUserId();
        if (currentUserId == null) {
            throw new WorkflowException("Cannot get portfolio verification details. A user must be logged in.", 401);
        }
        checkOperationAccess(portfolioId, stepId, "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioVerificationResults");
        WorkflPortfolio portfolio = loadPortfolio(portfolioId);
        if (isOwnedByCurrentUser(portfolio)) {
            portfolio.setBulkSignProcessId(currentUserId);
        }
        if (isLocked(portfolio)) {
            portfolio.setLockedBy(currentUserId);
        }
        final Map<String, Object> result = getPortfolioDetailService().collectDetails(portfolio, new LinkedHashMap<>());
        if (BooleanUtil.isFalse(portfolio.getSignerAreOrdered())) {
            getPortfolioDetailService().addVerificationInfo(portfolio, result);
        }
        final Set<Long> onlyTheseDocuments;
        final WorkflowConf config = loadWorkflowConf(getOrgId(), context, conn);
        // With a step, the caller must be a signer of it and the config must allow the view.
        // Otherwise the result is returned without steps or detail lists. Without a step, no
        // document filter applies and "oldstatus" is added.
        if (stepId != null) {
            final WorkflPfStep workflowStep = loadStep(stepId);
            final WflPfStepSigner signer = findStepSigner(portfolio, workflowStep, currentUserId);
            if (signer == null) {
                AppLog.warn("Cannot get portfolio verification details with ID '" + portfolio.getId() + "'. The user is not a signer of the workflow step with ID '" + stepId + "' in workflow template with ID '" + portfolio.getWorkflowTemplateId() + "'.");
                return result;
            } else if (BooleanUtil.isFalse(config.getShowDownloadBtn())
                    && BooleanUtil.isFalse(config.getRefallowextern())
                    && BooleanUtil.isFalse(config.getRefallowintern())) {
                AppLog.warn("Cannot get portfolio verification details with ID '" + portfolio.getId() + "'. The information is switched off in the workflow config for a workflow participant.");
                return result;
            }
            final Long actionTypeId = DaoFactory.getDao(ActionTypeDao.class).findActionType(workflowStep.getActionTypeId(), conn);
            // Action types 1 and 19 pass even when both refallow flags are false.
            if (BooleanUtil.isFalse(config.getRefallowextern())
                    && BooleanUtil.isFalse(config.getRefallowintern())
                    && actionTypeId.intValue() != 1
                    && actionTypeId.intValue() != 19) {
                AppLog.warn("Cannot get portfolio verification details with ID '" + portfolio.getId() + "'. The workflow action type is null in the workflow step with ID '" + stepId + "' in workflow with ID '" + portfolio.getWorkflowTemplateId() + "'.");
                return result;
            }
            onlyTheseDocuments = ArchiveDownloader.resolveDocumentIds(portfolio, signer, context, conn);
        } else {
            result.put("oldstatus", DaoFactory.getDao(PortfolioStateTransitioner.class).findStatus(portfolio.getId(), conn));
            onlyTheseDocuments = null;
        }
        final List<WorkflPfStep> steps =
                DaoFactory.getDao(WorkflPfStepDao.class).findSteps(portfolio.getId(), conn);
        // LinkedHashMap keeps the steps in the order findSteps returns them. The keys are step IDs
        // as strings.
        final Map<String, Object> stepMap = new LinkedHashMap<>();
        // key is workflow step ID
        result.put("steps", stepMap);
        if (!steps.isEmpty()) {
            for (final WorkflPfStep stepInfo : steps) {
                AppLog.info("Get information for portfolio with ID '" + portfolio.getId() + "' about processed workflow step with ID '" + stepInfo.getId() + "' for workflow with ID '" + stepInfo.getWorkflowId() + "'.");
                final Map<String, Object> stepResult = getPortfolioStepMap(stepInfo, portfolio, context, conn);
                final List<UploadDocGroup> uploadGroups = ServiceRegistry.getInstance().getUploadDocService().findUploadGroups(portfolio.getId(), stepInfo.getId());
                if (CollectionUtils.isNotEmpty(uploadGroups)) {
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

                if (CollectionUtils.isNotEmpty(historyWithDocIds)) {
                    // add status info for this step
                    final WorkflowHistory history = DaoFactory.getDao(PortfolioStateTransitioner.class).findHistory(historyWithDocIds.get(0).getHistoryId(), conn);
                    if (history != null) {
                        stepResult.put("portfoliostatus", history.getPortfolioStatus());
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
                        signedDocuments = CollectionUtils.copyOf(filteredHistory)
                                .stream()
                                .filter(BooleanUtil.distinctBy(WorkflDocHistory::getDocumentId))
                                .map(WorkflowServiceBase::toSignedDocument)
                                .collect(Collectors.toList());
                    }

                    final List<Map<String, Object>> docsToReturn;
                    // Preset portfolios show only the documents assigned to this step.
                    if (portfolio.getWorkflowPresetId() != null) {
                        final List<Long> workflowDocsIds = ServiceRegistry.getInstance().getWorkflowStepService().getDocumentIds(stepInfo.getId());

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

        final PortfolioWorkflowHandler workflowHandler = ServiceRegistry.getInstance().getPortfolioHandler();

        result.put("invalidationDetails", workflowHandler.getInvalidationDetails(portfolio, getInvalidationOptions()));
        result.put("refuseDetails", workflowHandler.getRefusalDetails(portfolio));
        result.put("revokeDetails", workflowHandler.getRevokedDocuments(portfolio, getLocale()));
        result.put("isUserAllowedToRevokeDocument", isRevokeAllowed(config, portfolio, context, conn));

        return result;
    }

    protected Map<String, Object> buildRemoteSigResult(WorkflPortfolio portfolio, WorkflPfStep step, int sortOrder, Long sigLimit, boolean isAutomation, Map<String, Object> params, RequestContext context, Connection conn) throws ServiceException, WorkflowException, SQLException {
        final List<HashEntry> toSign = collectDocumentsToSign(portfolio, step, null, isAutomation, sortOrder, params, context, conn);
        final Map<String, Object> sigProcessResult = createRemoteSignatureProcess(toSign, params, sortOrder, context, conn);
        // The step key is added to the process result under "workflowstepid".
        return MapUtil.putValue(sigProcessResult, "workflowstepid", AbstractDao.stepKey(step));
    }


    protected Map<String, Object> createRemoteSignatureProcess(List<HashEntry> signatureInputs, Map<String, Object> params
            , int sortOrder, RequestContext context, Connection conn) throws ServiceException, WorkflowException, SQLException {
        final Map<String, Object> result;
        final Long orgId = getOrgId();
        final boolean isExternalSigner   = currentUser instanceof ExternalSignerSession;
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
            if (ActionCodeUtil.isRemoteSealAction(sortOrder)) {
                final Long sealConfigId = MapUtil.getLongValue(params, "sealconfigid");
                if (sealConfigId == null) {
                    throw new WorkflowException("Cannot seal documents remotely. No seal config ID was given.", 400);
                }
                final SealConfig sealConfig = ServiceRegistry.getInstance().getSealConfigService().loadSealConfig(sealConfigId, orgId);
                // The seal config is refused only when both workflow use and remote use are off.
                if (BooleanUtil.isFalse(sealConfig.getWorkflowUse()) && BooleanUtil.isFalse(sealConfig.getRemoteUse())) {
                    throw new WorkflowException("Cannot seal documents remotely. The seal config '" + sealConfig + "' is not configured for the usetype 'workflow'.", 403);
                }
                provider = ServiceRegistry.getInstance().getSealConfigService().findRemoteProvider(sealConfig, getOrgId());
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
            if (!ActionCodeUtil.isRemoteSealAction(sortOrder)) {
                final Long accountId = MapUtil.getLongValue(params, "remsigaccountid");
                if (accountId != null) {
                    remSigAccount = DaoFactory.getDao(AccountUrlResolver.class).findAccount(accountId, orgId, conn);
                }
                if (remSigAccount == null) {
                    remSigAccount = ServiceRegistry.getInstance().getAccountService().findAccount(provider.getProviderTypeId().intValue());
                }
            }
            final WorkflowConf wfc = loadWorkflowConf(getOrgId(), context, conn);
            // Certificate errors are ignored only for external signers, and only when the config
            // flag is true.
            boolean isIgnoreCertError = isExternalSigner && BooleanUtil.isTrue(wfc.getInfrmSignrOnError());
            result = startRemoteSignatureProcess(context, conn
                    , provider.getId(), remSigAccount, seal, isIgnoreCertError, params
                    , signatureInputs, pfSignerProfile);
            final String sigProcessIdStr = MapUtil.getStringValue(result, "sigprocessid");
            // A process that cannot be found by the returned ID is reported as not found, even
            // though the start call returned.
            if (RemoteSigProcessBase.getSignatureProcess(currentUser, sigProcessIdStr) == null) {
                throw buildNotFoundError("Remote signature process", (Object) sigProcessIdStr);
            }
        } catch (SignMeApiException e) {
            throw new WorkflowException(e.getMessage()
                    , 400
                    , e);
        } catch (ParseException | IOException e) {
            // External signers get no exception detail in the message; other users do.
            if (currentUser instanceof ExternalSignerSession) {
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
    protected IdProfile getSignerProfile(RequestContext context, Connection conn) throws ServiceException, WorkflowException {
        final IdProfile pfSignerProfile;
        final Long orgId = getOrgId();
        if (currentUser instanceof ExternalSignerSession) {
            final ExternalSignerSession signer = (ExternalSignerSession) currentUser;
            AppLog.debug("Create remote signature process on documents for external signature creation by user with email address '" + signer.getEmail() + "' in org " + context.getOrgName(orgId, conn) + " ("  + orgId + ")");
            pfSignerProfile = IdProfileUpdater.createProfile(signer.getSigner());
        } else {
            final Long userId = getCurrentUserId();
            AppLog.debug("Create remote signature process on documents for user with userIdId '" + userId + "' in org " + context.getOrgName(orgId, conn) + " (" + orgId + ")");
            pfSignerProfile = resolveProfile(currentUser.getUserIdentifier(), true, context, conn);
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
        final List<WorkflDocument> workflowDocs = new DocumentDao(context, getDataSource()).findDocuments(portfolio.getId(), true, conn);
        // A null or empty document list fails with 500, as does an empty signable list below.
        if (CollectionUtils.isEmpty(workflowDocs)) {
            throw new WorkflowException("Cannot create remote signature process. Portfolio with ID '" + portfolio.getId() + "' does not contain any documents."
                    , 500);
        }

        final List<SignableDocument> docsToSign = ArchiveDownloader.filterSignable(workflowDocs, portfolio, step.getId(), true, true, context, conn);

        AppLog.debug("Create remote signatures for " + docsToSign.size() + " documents and total size of " + formatDocumentsSize(docsToSign) + ".");
        if (docsToSign.isEmpty()) {
            throw new WorkflowException("Could not process portfolio with ID '" + portfolio.getId() + "' in workflow step with ID '" + step.getId() + "' as no document shall be signed."
                    , 500);
        }

        List<SignableDocument> presetDocsToSign = docsToSign;

        if (portfolio.getWorkflowPresetId() != null && step != null) {
            final List<Long> workflowDocsIds = ServiceRegistry.getInstance().getWorkflowStepService().getDocumentIds(step.getId());
            presetDocsToSign = docsToSign.stream().filter(doc -> workflowDocsIds.contains(doc.getId())).collect(Collectors.toList());
        }

        checkNotAlreadySigned(portfolio, step, presetDocsToSign, sortOrder, context, conn);

        final RemoteSignatureRequest request = new RemoteSignatureRequest();
        request.setPortfolio(portfolio);
        request.setStep(step);
        request.setDocumentCount(presetDocsToSign.size());
        if (requirement != null) {
            request.setRequirement(requirement.getRequirement());
        }
        DeliverySettings deliverySettings = DeliverySettings.AUTO;
        NotificationSettings notifySettings = NotificationSettings.AUTO;
        // Both settings come from the same "signaturetype" value. Without it, both stay AUTO.
        if (MapUtil.hasKey(params, "signaturetype")) {
            notifySettings = NotificationSettings.fromValue(MapUtil.getStringValue(params, "signaturetype"));
            deliverySettings = NotificationSettings.deliveryFromValue(MapUtil.getStringValue(params, "signaturetype"));
        }
        final FormFieldUpdater fieldUpdater = ServiceRegistry.getInstance().getFormFieldUpdater();
        final List<HashEntry> toSign = new LinkedList<>();
        HashEntry input;
        FormFieldDataItem[] fieldValues;
        for (SignableDocument doc : presetDocsToSign) {
            AppLog.info("Add document with ID '" + doc.getDocumentId() + "' in portfolio with ID '" + portfolio.getId() + "' to be signed.");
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
            input.setDocumentSigs(CollectionUtils.toArray(buildDocumentSignatures(portfolio, step, doc.getDocumentId(), true, params, context, conn)));
            fieldValues = null;
            if (context.getConfig().isFormFillEnabled()) {
                if (doc instanceof WorkflDocument) {
                    try {
                        fieldValues = fieldUpdater.readFieldValues((WorkflDocument) doc);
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
            input.setFieldValues(fieldValues);
            input.setFormFillEnabled(Boolean.valueOf(isAutomation));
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

}
