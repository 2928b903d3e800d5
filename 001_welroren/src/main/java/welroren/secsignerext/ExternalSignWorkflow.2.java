package welroren.secsignerext;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowStep;

public class ExternalSignWorkflow extends AbstractWorkflowPortfolioPreparer {

    private final Map<String, Object> buildWorkflPortfolio(@NotNull Long portfolioId, Long stepId, Map<String, Object> requestData, RequestContext requestContext, Connection connection)
            throws ServiceException, SQLException, WorkflowException {
        Objects.requireNonNull(portfolioId, "Cannot process portfolio. Given portfolioID must not be null.");

        WorkflPortfolio portfolio = loadPortfolio(portfolioId, false);
        Long userId = getCurrentUserId();
        // if no user is present, it has to be an external signer, which is
        // currently signing.
        if (userId == null && !(currentUser instanceof ExternalSignerSession)) {
            throw sessionError("Session userid is null but the session is not an SignaturePortalExternSession instance.");
        }
        logger.debug("Process portfolio with ID '" + portfolio.getId() + "' with session user '" + currentUser.getUsername() + "' with useridid '" + getCurrentUserId() + "'");
        ServiceRegistry.getInstance().getPortfolioStateService().checkPortfolioState(portfolio, 6, 7);
        // if the portfolio is in waiting for approval may not be processed at this point.
        if (portfolio.getWorkflPfStatusId().equals(47)) {
            throw new WorkflowException("Workflow portfolio with ID '" + portfolioId + "' is currently waiting for approval.", 500);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("success", Boolean.FALSE);
        result.put("movedtonextstep", Boolean.FALSE);

        // we need the settings to process the portfolio
        WorkflowConf conf = loadWorkflowConf(getDefaultLang(), requestContext, connection);

        /* next resolve step */
        WorkflPfStep step;
        if (stepId != null) {
            step = loadStep(stepId);
        } else {
            boolean withDefaults = true;
            if (currentUser instanceof ExternalSignerSession) {
                String userEmail = ((ExternalSignerSession) currentUser).getEmail();
                step = ServiceRegistry.getInstance().getStepResolver().resolveStep(portfolio, userEmail, withDefaults);
            } else {
                step = ServiceRegistry.getInstance().getStepResolver().resolveStep(portfolio, userId, withDefaults);
            }
        }

        logApiCall(portfolio.getId(), step.getId(), "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.processPortfolio");

        // check approval and the portfolio actions. Otherwise disapprove.
        if (!verifyAgreement(requestData, portfolio, step, requestContext, connection)) {
            if (getParamString("invalidated") != null) {
                if (ServiceRegistry.getInstance().getInvalidationService().needsApproval(portfolio, requestData)) {
                    // let the client react on invalidation.
                    result.put("invalidation_needs_approval", Boolean.TRUE);
                } else if (!ServiceRegistry.getInstance().getInvalidationService().isTerminated(portfolio, requestData)) {
                    result.put("terminated_after_invalidation", Boolean.FALSE);
                } else if (ServiceRegistry.getInstance().getInvalidationService().isRefused(portfolio, requestData)) {
                    result.put("refused_after_invalidation", Boolean.TRUE);
                }
            }
            result.put("success", Boolean.FALSE);
            return result;
        }


        if (currentUser instanceof ExternalSignerSession) {
            if (!step.getId().equals(((ExternalSignerSession) currentUser).getStepId())) {
                throw new WorkflowException("Cannot sign portfolio with ID '" + portfolio.getId()
                        + "' in external page. The user is not a signer of the workflow step with ID '" + step.getId()
                        + "' in workflow with ID '" + portfolio.getWorkflowTemplateId() + "'.", 400);
            }

            int actionType = ServiceRegistry.getInstance().getStepResolver().resolveActionType(step.getActionId());

            if (!ActionCodeUtil.isExternalAllowed(actionType)) {
                throw new WorkflowException("The signing action '" + ActionCodeUtil.getActionName(actionType) + "' cannot be done by an external signer.", 491);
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
        if (BooleanUtil.isTrue(step.isProcessed())) {
            throw new WorkflowException("Could not process portfolio with ID '" + portfolio.getId()
                    + "' in workflow step with ID '" + step.getId()
                    + "' as the workflow step was already processed.", 500);
        }

        validateUploadDocuments(portfolio, step, requestContext, connection);

        // first do form updates. Afterwards the portfolio is updated.
        List forms = MapUtil.getList(requestData, "forms");
        Map filledForms = MapUtil.getValue(requestData, "filledForms");
        // update internal form fields
        FormFieldUpdater formUpdater = ServiceRegistry.getInstance().getFormUpdater();

        try {

            // update form fields
            formUpdater.updateForms(step, portfolio, null, DaoFactory.getDao(DocumentDao.class).findByPortfolio(portfolio.getId(), connection), forms, filledForms, false, true, false, getSessionLanguage(),
                    getRequestContextInfo().getLocale(), getDefaultMode(), getDefaultLang());

        } catch (SQLException | ServiceException | WorkflowException | SecSignException e) {
            throw new WorkflowException("Error while updating forms for portfolio " + portfolioId + ". Reason: " + e.getMessage(), e);
        }

        updatePortfolioStep(portfolio, step, requestContext, connection);

        if (BooleanUtil.isEnabled(portfolio.getSignerAreOrdered())) {
            connection.commit();
        }

        // internal form fields design
        if (!MapUtil.isEmpty(filledForms)) {
            FormMapping formMapping = formUpdater.toFormMapping(filledForms);
            formUpdater.updateFormFields(portfolio, true, BooleanUtil.isTrue(portfolio.getSignerAreOrdered()), false, false, formMapping, getSessionLanguage(), step);
        }

        try {
            String createTspParam = getParamString("createtsp");
            boolean createTsp = BooleanUtil.isTrue(conf.getShowAdhcWrkflSplit());
            if (createTspParam != null) {
                createTsp = Boolean.parseBoolean(createTspParam);
            }

            int actionType = ServiceRegistry.getInstance().getStepResolver().resolveActionType(step.getActionId());

            Integer chosenType = getParamInteger("chosenactiontype");
            if (chosenType != null) {
                if (chosenType == 26) {
                    new WorkflPfStepDao(requestContext, getDatabase()).setStepAction(step, Long.valueOf(chosenType.longValue()), connection);
                }
                logger.info("Workflow action type was supposed to be '" + ActionCodeUtil.getActionName(actionType) + "'. The user has performed '" + ActionCodeUtil.getActionName(chosenType) + "'.");
                actionType = chosenType;
            }

            boolean withSeal = BooleanUtil.isTrue(conf.getSealConfigId()) && hasRemainingSteps(portfolio, step, requestContext, connection);

            switch (actionType) {
                case 1:
                case 26:
                    recordAction(ActionResult.create(portfolio, step, result), chosenType, requestContext, connection);
                    break;
                case 2:
                case 24:
                    result.putAll(createSimpleSignatures(portfolio, step, actionType, requestData, requestContext, connection));
                    if ("SIGNED".equalsIgnoreCase(MapUtil.getValue(result, "signaturestate"))) {
                        recordAction(ActionResult.create(portfolio, step, result), chosenType, requestContext, connection);
                    }
                    break;
                case 3:
                case 4:
                case 5:
                case 19: {
                    Long sealConfigId = getParamLong("sealconfigid");
                    ActionResult actionResult = createLocalSignatureProcess(portfolio, step, actionType,
                            getParamLong("softsignunit"), sealConfigId, createTsp,
                            actionType == 19,
                            withSeal, requestData, requestContext, connection);
                    result.putAll(actionResult.getResults());
                    if ("SIGNED".equalsIgnoreCase(MapUtil.getValue(result, "signaturestate"))) {
                        // for local soft we can already record the action.
                        recordAction(ActionResult.wrapInList(actionResult), chosenType, requestContext, connection);
                    }

                }
                break;
                case 8:
                case 9:
                case 17:
                case 18: {
                    result.putAll(buildRemoteSigResult(portfolio, step, actionType, getParamLong("sealconfigid"), withSeal, requestData, requestContext, connection));
                }
                break;
                case 20: {
                    if (!requestContext.getLicenceFeature().isAdvancedEnabled()) {
                        throw new WorkflowException("Action type not enabled by license: " + actionType, 500);
                    }
                    fillFormOnDocuments(portfolio, (WorkflowStep)step, requestContext, connection);
                    recordAction(ActionResult.create(portfolio, step, result), chosenType, requestContext, connection);

                }
                break;
                case 22: {
                    if (!requestContext.getLicenceFeature().isExternalEnabled()) {
                        throw new WorkflowException("Action type not enabled by license: " + actionType, 500);
                    }
                    recordAction(ActionResult.create(portfolio, step, result), chosenType, requestContext, connection);
                }
                break;
                case 23: {
                    if (!requestContext.getLicenceFeature().isBulkEnabled()) {
                        throw new WorkflowException("Action type not enabled by license: " + actionType, 500);
                    }
                    recordAction(ActionResult.create(portfolio, step, result), chosenType, requestContext, connection);
                }
                break;
                default:
                    throw new WorkflowException("Unknown workflow action type " + ActionCodeUtil.getActionName(actionType), 500);
            }

            return result;

        } catch (Exception e) {
            connection.rollback();
            ServiceRegistry.getInstance().getHistoryService().recordHistory(portfolio, (Long) null, (HistoryEntry) new WorkflowPortfolioLabeledEvent(portfolio, 6, e.getMessage()));
            connection.commit();
            throw e;
        }

    }

    protected void validateUploadDocuments(WorkflPortfolio portfolio, WorkflPfStep step, RequestContext requestContext, Connection connection) throws ServiceException, WorkflowException {
        if (!requestContext.getLicenceFeature().isExternalEnabled()) {
            return;
        }
        try {

            List<UploadDocGroup> uploadGroups = ServiceRegistry.getInstance().getUploadDocService().findUploadDocGroups(portfolio.getId(),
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
            if (!(currentUser instanceof ExternalSignerSession)) {
                // if we aren't an external session apply the status message of the step's action.
                String statusMessage = ActionCodeUtil.getActionCodeName(ServiceRegistry.getInstance().getStepResolver().resolveActionType(step.getActionId()));
                if (statusMessage != null) {
                    applyStatusMessage(statusMessage);
                }
            }
            if (getApprovalChecker().requiresPassword(portfolio, step)) {
                throw new WorkflowException("User must approve the signature creation or the workflow step with a password first.", 488);
            }
            if (getApprovalChecker().requiresOtp(portfolio, step)) {
                throw new WorkflowException("User must approve the signature creation or the workflow step with an OTP first.", 487);
            }
            if (getApprovalChecker().requiresEidIdent(portfolio, step)) {
                throw new WorkflowException("User must approve the signature creation or the workflow step with an eID ident first.", 487);
            }
        } else {
            ServiceRegistry.getInstance().getInvalidationService().recordDecline(portfolio, step, requestData);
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

        logApiCall(portfolio.getId(), null, "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.updatePortfolio");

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

        String workflowName = getParamString("workflowname");
        if (StringUtil.hasText(workflowName)) {
            portfolioUpdate.setWorkflowName(workflowName);
            updatedWorkflPortfolio = true;
        }
        String ordered = getParamString("isordered", "signerareordered");
        if (StringUtil.hasText(ordered)) {
            portfolioUpdate.setNoteEdit(Boolean.valueOf(ordered));
            updatedWorkflPortfolio = true;
        }
        if (updatedWorkflPortfolio) {
            WorkflPortfolio condition = new WorkflPortfolio();
            condition.setId(portfolioId);
            try {
                DaoFactory.getDao(WorkflowPortfolioService2.class).updatePortfolioFields(portfolioUpdate, condition, connection);
            } catch (ValidationException e) {
                    throw new ServiceException("Cannot update settings for unstarted portfolio with ID '" + portfolioId + "'.", e);
            }
        }
        savePortfolioManagers(portfolioId, extractContacts(MapUtil.getList(requestData, "portfoliomanagers")), true, requestContext, connection);
        savePortfolioObservers(portfolioId, extractContacts(MapUtil.getList(requestData, "portfolioobservers")), true, requestContext, connection);
        savePortfolioClosures(portfolioId, MapUtil.getList(requestData, "closures"), true, requestContext, connection);

        List metadataList = MapUtil.getList(requestData, "metadata");
        ServiceRegistry.getInstance().getMetadataService().storeMetadata(metadataList, portfolioId);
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
            stepData.put("procuration", getParamString("procuration"));

            try {
                List<DocumentHistoryEntry> entries = new ArrayList<>();
                boolean stepChanged = false;
                boolean updated = false;

                WorkflPfStep step = addStep(portfolio, stepData, requestData, requestContext, connection, pos);
                if (step == null) {
                    step = loadStep(getLongParam("id", stepData));
                    if (!step.isProcessed()) {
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
                    WorkflPfStep updatedStep = findStep(step.getId(), false);
                    WflPfStepSigner signer = ServiceRegistry.getInstance().getStepResolver().findStepSigner(portfolio, updatedStep, true);
                    StepTrigger trigger;
                    int historyCode;

                    // step update/replacement
                    if (updated) {
                        BulkSignBaseException bse = new BulkSignBaseException();
                        bse.setStep(updatedStep);
                        bse.setSigner(signer);
                        trigger = bse;
                        historyCode = 29;
                    } else {
                        StepReplacement sr = new StepReplacement();
                        sr.setOldStep(step);
                        sr.setNewStep(updatedStep);
                        trigger = sr;
                        historyCode = 28;
                    }
                    createWorkflowHistoryWithTrigger(portfolio, step, trigger, HistoryEntry.forCode(historyCode), null);

                    // create history entries for the changes that occurred in the step
                    for (DocumentHistoryEntry entry : entries) {
                        int entryType;
                        if (entry instanceof SignerStepChange) {
                            entryType = 13;
                        } else if (entry instanceof WflAccessChange || entry instanceof WflActionChange) {
                            entryType = 28;
                        } else if (entry instanceof DocumentRestrictionChange) {
                            entryType = 37;
                        } else if (entry instanceof DocSigAnnotUpdated) {
                            entryType = 38;
                        } else if (entry instanceof DocSigAnnotRemoved) {
                            entryType = 39;
                        } else if (entry instanceof SealConfigChange) {
                            entryType = 35;
                        } else if (entry instanceof CheckStepDescriptor) {
                            entryType = 36;
                        } else if (entry instanceof ManagersChange || entry instanceof ObserversChange) {
                            entryType = 40;
                        } else {
                            continue;
                        }
                        HistoryEntry historyEntry = HistoryEntry.forCode(entryType);
                        createWorkflowHistoryWithDocument(portfolio, step, entry, historyEntry, null);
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
        String email = MapUtil.getValue(signer, "emailaddress");
        String name = MapUtil.getValue(signer, "name");
        boolean external = !SignerType.USER.name().equalsIgnoreCase(MapUtil.getValue(signer, "signer_type"));
        if (ServiceRegistry.getInstance().getBulkSignService().isSignerPresent(portfolio.getId(), name, email, external)) {
            throw new WorkflowException("The signer information could not be updated: The signer is already present in the bulk signature workflow.");
        }
    }

    protected WorkflPfStep addStep(WorkflPortfolio portfolio, Map<String, Object> stepData, Map<String, Object> requestData, RequestContext requestContext, Connection connection, int stepIndex) throws ServiceException, WorkflowException, SQLException {
        if (BooleanUtil.isEnabled(isExistingStep(portfolio, stepData, requestContext, connection))) {
            return null;
        }
        WorkflPfStep step;
        try {
            step = insertStep(portfolio, stepData, stepIndex, null, requestData, MapUtil.getList(requestData, "forms"), MapUtil.getValue(requestData, "filledForms"), true, null, requestContext, connection);
        } catch (WorkflowException | ServiceException | SQLException e) {
            throw new ServiceException("Error while addind a step to WorkflPortfolio for workflowPortfolioId " + portfolio.getId() + " Reason: " + e.getLocalizedMessage(), e);
        }

        try {

            ServiceRegistry.getInstance().getSameSignerChecker().checkSameSigner(portfolio.getId(), step.getId(), getDefaultLang());
        } catch (ServiceException | SQLException e) {
            throw new WorkflowException("Cannot check workflow portfolio steps for same signer.", 500, e);
        }
        return step;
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
        Long actionId = step.getActionId();
        boolean updateActionAlternatives = false;
        try {
            Long actionType = actionTypeDao.findActionTypeId(step.getActionId(), connection);
            Long alternAction = actionTypeDao.findAlternativeId(step.getActionId(), connection);
            Long newActionType = getLongParam("action", stepData);
            if (!actionType.equals(newActionType)) {
                // we have to identify the new action
                if (actionTypeDao.hasMultipleOptions(actionId, connection)) {
                    throw new ServiceException("Can't update update the action type of a WorkflPfStep because it contains multiple alternative options and not just one.");
                }
                Long newActionId = actionDao.resolveActionId(newActionType, alternAction, connection);
                update.setActionId(newActionId);
                step.setActionId(newActionId);
                updateActionAlternatives = true;
            }
        } catch (SQLException | ValidationException e) {
            throw new ServiceException("Error while updating WorkflPfStep for workflpfstepid "+stepData.get("id") + " and setting new WorkflowAction Reason: " + e.getLocalizedMessage(), e);
        }

        WorkflPfStep stepWhere = new WorkflPfStep();
        stepWhere.setId(step.getId());

        try {
            long updated = stepDao.updateStepRows(update, stepWhere, connection);
            logger.info("Updated " + updated + " workflow steps with ID '" + step.getId() + "'.");
            if (updateActionAlternatives) {
                // clean old alternative ids
                actionDao.cleanupAlternatives(actionId, connection);
            }
        } catch (ValidationException | SQLException e) {
            throw new ServiceException("Error while updating WorkflPfStep for workflpfstepid "+stepData.get("id") + " Reason: " + e.getLocalizedMessage(), e);
        }
    }

    protected boolean processStep(WorkflPortfolio portfolio, WorkflPfStep step, Map<String, Object> stepData,
                                  List<DocumentHistoryEntry> entries, RequestContext requestContext, Connection connection) throws ServiceException, SQLException, WorkflowException {
        // first the step edit, afterwards the rest.
        boolean edit = BooleanUtil.isEnabled(editStep(portfolio, stepData, requestContext, connection));
        if (edit) {
            return false;
        }
        updateStepAccess(portfolio, step, stepData, entries, requestContext, connection);
        updateStepAction(portfolio, step, stepData, entries, requestContext, connection);
        modifyDocAccess(step, stepData, entries, requestContext, connection);
        // modify signers
        modifySigners(step, stepData, entries, portfolio, requestContext, connection);
        modifyDocSigAnnots(step, stepData, entries, portfolio, requestContext, connection);
        modifyManagersObservers(step, stepData, entries, portfolio, requestContext, connection);
        return true;
    }

}
