/*
 * Writes the audit trail for one workflow event. updateHistoryForEvent collects the request's
 * port, user, client IP, ID use and signer identity, and writes step or signer change snapshots
 * chosen by the event's type. It then fills and inserts a WorkflowHistory row, followed by a notes
 * row. For document-related statuses it also writes one document-history row per document, holding
 * its hashes and signature details. The other public update methods delegate to it with some
 * arguments null. Change rows are inserted before the history row, and the history row before the
 * notes and document rows, because each later row stores the ID an earlier insert left on its
 * object.
 */
package welroren.secsignerext;

import java.net.InetAddress;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDUse;
import welroren.workflow.bo.WflPfSgnrChange;
import welroren.workflow.bo.WorkflDocHistory;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflNotesHistory;
import welroren.workflow.bo.WorkflPfDocAccess;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflProtConf;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowHistory;
import welroren.workflow.bo.WorkflowStep;
import welroren.workflow.bo.WrflPfStepChange;

/**
 * Bound per request in the signature-portal module, so the injected ServerConfig and the session
 * it yields belong to the request whose event is being recorded.
 */
@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class WorkflowHistoryUpdater {
    @Injected
    private SignerAuthLookup signerAuthLookup;
    @Injected
    private SecSignIdService2 secSignIdService;
    @Injected
    private IdProfileService2 signerIdentityService;
    @Injected
    private IdProfileService idProfileService;
    /**
     * Supplies the port, the acting user ID, the config type and the isSupported flag used
     * throughout, and the session when it is a DbSessionConfig.
     */
    @Injected
    private ServerConfig userContext;
    /**
     * The ID use it returns may be null; the SecSign ID value and type columns are then left
     * unset.
     */
    @Injected
    private SecSignIdUseProvider secSignIdUseProvider;
    @Injected
    private ExternalSignerService externalSignerService;
    @Injected
    private PortfolioStepService portfolioStepService;
    @Injected
    private DocumentHasher documentHasher;
    @Injected
    private WorkflowProtConfService protConfService;
    @Injected
    private WorkflowActionOptionResolver actionOptionResolver;
    @Injected
    private WorkflDocHistoryStore workflDocHistoryStore;
    @Injected
    private WorkflDocumentRepository2 workflDocumentRepository;
    @Injected
    private WorkflPfDocAccessRepository workflPfDocAccessRepository;
    @Injected
    private WorkflNotesHistoryRepository workflNotesHistoryRepository;
    @Injected
    private WorkflowHistoryStore workflowHistoryStore;
    @Injected
    private StepChangeStore stepChangeStore;
    @Injected
    private WflPfSgnrChangeStore signerChangeStore;


    /**
     * The acting user's ID comes from getLifetime. A null result makes getSignerProfile return an
     * empty record and getSignerIdentity return null.
     */
    private final Long getUserId() {
        return userContext.getLifetime();
    }

    /** The session of the request the ServerConfig serves; null for a schedule's or a SecPKI request's. */
    @Nullable
    private BaseSession getSession() {
        return userContext instanceof DbSessionConfig ? ((DbSessionConfig) userContext).getSession() : null;
    }

    // Getter names passed to PropertyCopier.copyFields when copying steps
    private static final String[] processedGetterNames = new String[] { "getProcessed", "getProcessedBy",
            "getModifiedBy", "getWorkflowStepSigner", "isWorkflowStep", "getWorkflowStep", "getPrevStep", "getNextStep",
            "getWorkflStepAccess", "getWorkflSigApproval", "getWorkflPfSigApprov", "getDefaultWorkflPfStep",
            "getUploadNote", "getChildrenAsList" };
    // Getter names passed to PropertyCopier.copyFields when copying step signers
    private static final String[] signerGetterNames = new String[] { "getWflPfStepSignerRef",
            "getWorkflowStepId", "getExtSignerSecret", "getSignerId", "getInformSignerToSign", "getInformSignerAtEnd" };

    /**
     * Passes no event and no index. Only the history row, the notes row and, for document-related
     * statuses, the document rows are written, and the action index falls back to the action type
     * ID.
     */
    public WorkflowHistory updateHistory(@NotNull WorkflPortfolio portfolio, WorkflPfStep step,
                                         HistoryEntry historyEntry, String note, InetAddress ipAddr) throws ServiceException, SQLException, WorkflowException {
        return updateHistoryForEvent(portfolio, step, null, historyEntry, null, note, ipAddr);
    }

    /**
     * The index becomes the history row's action index, but only when the step's action has a
     * single option; fillSignerDetails ignores it otherwise.
     */
    public WorkflowHistory updateHistoryWithIndex(@NotNull WorkflPortfolio portfolio,
                                                  WorkflPfStep step, HistoryEntry historyEntry, Integer index, String note, InetAddress ipAddr)
            throws ServiceException, SQLException, WorkflowException {
        return updateHistoryForEvent(portfolio, step, null, historyEntry, index, note, ipAddr);
    }


    /**
     * The portfolio must be non-null. The step must be non-null whenever an event that writes
     * change rows is given, and whenever the status is document-related, because those paths read
     * its ID or action ID. Any SecSignException raised in the body is rethrown as a
     * WorkflowException carrying its message.
     */
    public WorkflowHistory updateHistoryForEvent(@NotNull WorkflPortfolio portfolio,
                                                 WorkflPfStep step, DocumentHistoryEntry event, HistoryEntry historyEntry, Integer index, String note,
                                                 InetAddress ipAddr) throws ServiceException, SQLException, WorkflowException {
        Objects.requireNonNull(portfolio,
                "Cannot update WorkflowHistory. Given workflowPortfolio must not be null.");

        String clientIpAddr;
        Long port;
        Date processed;
        Long modifiedBy;
        SecSignIDUse signIdUse;
        String idLoginName;
        ContactRecord contact;
        int statusId;

        try {
            // A null address leaves the client IP column null instead of failing.
            clientIpAddr = ipAddr == null ? null : ipAddr.getHostAddress();
            port = this.userContext.getPort();
            // One timestamp is shared by every change row written for this event, so the old and
            // new snapshots carry the same processed time.
            processed = new Date();
            modifiedBy = this.getUserId();
            signIdUse = this.secSignIdUseProvider.getSecSignIdUse();
            idLoginName = this.getSignerIdentity();
            contact = this.getSignerProfile();
            // A history entry's own status code wins. Without one the portfolio's current status
            // is used, and further down the status message falls back to the portfolio's
            // getModifiedBy value.
            statusId = historyEntry == null ? portfolio.getWorkflPfStatusId().intValue() : historyEntry.getStatusCode();
            String statusMessage = historyEntry == null ? null : historyEntry.getStatusMessage();

            WorkflowHistory workflHist = new WorkflowHistory();
            if (event != null) {
                // These three event kinds each write two step snapshots, old then new. For an
                // access or action change both snapshots come from the same step and differ only
                // in the overridden ID: a WflActionChange from 3 to 7 yields a first row with
                // action ID 3 and a second with 7, all else copied from the step.
                if ((event instanceof WorkflowStepPairEvent) || (event instanceof WflAccessChange) || (event instanceof WflActionChange)) {
                    WorkflowStep firstStep;
                    WorkflowStep secondStep;
                    if (event instanceof WorkflowStepPairEvent) {
                        WorkflowStepPairEvent stepPair = (WorkflowStepPairEvent) event;
                        firstStep = stepPair.getFirstStep();
                        secondStep = stepPair.getSecondStep();
                    } else {
                        firstStep = step;
                        secondStep = step;
                    }

                    WrflPfStepChange firstChange = new WrflPfStepChange();
                    AbstractDao.copyFields(firstStep, firstChange, processedGetterNames);
                    firstChange.setActionTypeId(this.portfolioStepService.getActionTypeId(firstStep.getWorkflowActionId()));
                    if (event instanceof WflAccessChange) {
                        Long oldAccessId = ((WflAccessChange) event).getOldAccessId();
                        // A null old ID keeps whatever value copyFields took from the step.
                        if (oldAccessId != null) {
                            firstChange.setAccessId(oldAccessId);
                        }
                    } else if (event instanceof WflActionChange) {
                        Long oldActionId = ((WflActionChange) event).getOldActionId();
                        if (oldActionId != null) {
                            firstChange.setActionId(oldActionId);
                        }
                    }

                    firstChange.setModifiedBy(modifiedBy);
                    firstChange.setProcessedAt(processed);
                    // Both rows point at the step argument's ID, not the snapshot step's, so a
                    // step-pair event is filed under the given step.
                    firstChange.setWorkflPfStepId(step.getId());
                    firstChange.setActive(Boolean.TRUE);
                    firstChange.setCurrent(Boolean.TRUE);

                    try {
                        // This insert must come first: the second row's prevChangeId reads the ID
                        // this row carries afterwards.
                        this.stepChangeStore.insert(firstChange);
                    } catch (SecSignException e) {
                        throw new WorkflowException("Cannot insert workflow step change instance with old values",
                                e);
                    }

                    WrflPfStepChange secondChange = new WrflPfStepChange();
                    AbstractDao.copyFields(secondStep, secondChange, processedGetterNames);
                    secondChange.setActionTypeId(this.portfolioStepService.getActionTypeId(secondStep.getWorkflowActionId()));
                    Long newActionId;
                    // Same override as for the first row, now with the event's new access or
                    // action ID.
                    if (event instanceof WflAccessChange) {
                        newActionId = ((WflAccessChange) event).getNewAccessId();
                        if (newActionId != null) {
                            secondChange.setAccessId(newActionId);
                        }
                    } else if (event instanceof WflActionChange) {
                        newActionId = ((WflActionChange) event).getNewActionId();
                        if (newActionId != null) {
                            secondChange.setActionId(newActionId);
                        }
                    }

                    secondChange.setPrevChangeId(firstChange.getId());
                    secondChange.setModifiedBy(modifiedBy);
                    secondChange.setProcessedAt(processed);
                    secondChange.setWorkflPfStepId(step.getId());
                    secondChange.setActive(Boolean.TRUE);
                    secondChange.setCurrent(Boolean.TRUE);

                    try {
                        this.stepChangeStore.insert(secondChange);
                    } catch (SecSignException e) {
                        throw new WorkflowException("Cannot insert workflow step change instance with new values",
                                e);
                    }

                    // The history row references both snapshots through the first and second
                    // step-change slots.
                    workflHist.setFirstStepChangeId(firstChange.getId());
                    workflHist.setSecondStepChangeId(secondChange.getId());
                } else {
                    // A signer check writes one step snapshot and one signer snapshot, both filed
                    // under the given step, and records them in the first slots. Its action type
                    // comes from actionOptionResolver rather than portfolioStepService.
                    if (event instanceof CheckSignerItem) {
                        CheckSignerItem checkSigner = (CheckSignerItem) event;
                        WorkflowStep newStep = checkSigner.getStep();
                        Long actionTypeId = this.actionOptionResolver.getActionTypeId(newStep.getWorkflowActionId());
                        WrflPfStepChange stepChange = new WrflPfStepChange();
                        AbstractDao.copyFields(newStep, stepChange, processedGetterNames);
                        stepChange.setModifiedBy(modifiedBy);
                        stepChange.setProcessedAt(processed);
                        stepChange.setWorkflPfStepId(step.getId());
                        stepChange.setActive(Boolean.TRUE);
                        stepChange.setCurrent(Boolean.TRUE);
                        stepChange.setActionTypeId(actionTypeId);

                        try {
                            this.stepChangeStore.insert(stepChange);
                        } catch (SecSignException e) {
                            throw new WorkflowException("Cannot insert workflow step change instance with old values",
                                    e);
                        }

                        WorkflStepSigner newSigner = checkSigner.getSigner();
                        WflPfSgnrChange signerChange = new WflPfSgnrChange();
                        AbstractDao.copyFields(newSigner, signerChange, signerGetterNames);
                        signerChange.setActive(Boolean.TRUE);
                        signerChange.setModifiedBy(modifiedBy);
                        signerChange.setProcessedAt(processed);
                        signerChange.setStepSignerId(newSigner.getId());
                        signerChange.setStepId(step.getId());

                        try {
                            this.signerChangeStore.insert(signerChange);
                        } catch (SecSignException e) {
                            throw new WorkflowException(
                                    "Cannot insert workflow step signer change instance with old values", e);
                        }

                        workflHist.setFirstStepChangeId(stepChange.getId());
                        workflHist.setFirstSignerChangeId(signerChange.getId());
                    } else if (event instanceof BulkSignBaseException) {
                        BulkSignBaseException extEx = (BulkSignBaseException) event;
                        // This error kind writes no snapshots. It stores the signer's email as
                        // change info and its own step's ID, which the general step-ID assignment
                        // further down leaves untouched.
                        if (event instanceof BulkSignWorkflowError) {
                            workflHist.setChangeInfo(((BulkSignWorkflowError) event).getSigner().getEmailAddress());
                            workflHist.setWorkflPfStepId(((BulkSignWorkflowError) event).getStep().getId());
                        } else {
                            // Other bulk-sign exceptions snapshot their step and signer and fill
                            // the second slots, leaving the first slots empty.
                            WorkflPfStep oldStep = extEx.getStep();
                            WrflPfStepChange stepChange = new WrflPfStepChange();
                            AbstractDao.copyFields(oldStep, stepChange, processedGetterNames);
                            stepChange.setModifiedBy(modifiedBy);
                            stepChange.setProcessedAt(processed);
                            stepChange.setWorkflPfStepId(step.getId());
                            stepChange.setActionTypeId(this.actionOptionResolver.getActionTypeId(oldStep.getWorkflowActionId()));
                            stepChange.setActive(Boolean.TRUE);
                            stepChange.setCurrent(Boolean.TRUE);
                            stepChange.setActionTypeId(this.actionOptionResolver.getActionTypeId(oldStep.getWorkflowActionId()));

                            try {
                                this.stepChangeStore.insert(stepChange);
                            } catch (SecSignException e) {
                                throw new WorkflowException("Cannot insert workflow step change instance with new values",
                                        e);
                            }

                            WorkflStepSigner oldSigner = extEx.getSigner();
                            WflPfSgnrChange signerChange = new WflPfSgnrChange();
                            AbstractDao.copyFields(oldSigner, signerChange, signerGetterNames);
                            signerChange.setActive(Boolean.TRUE);
                            signerChange.setModifiedBy(modifiedBy);
                            signerChange.setProcessedAt(processed);
                            signerChange.setStepSignerId(oldSigner.getId());
                            signerChange.setStepId(step.getId());

                            try {
                                this.signerChangeStore.insert(signerChange);
                            } catch (SecSignException e) {
                                throw new WorkflowException(
                                        "Cannot insert workflow step signer change instance with old values", e);
                            }

                            workflHist.setSecondStepChangeId(stepChange.getId());
                            workflHist.setSecondSignerChangeId(signerChange.getId());
                        }
                    } else if (event instanceof SignerStepChange) {
                        // The old signer's snapshot is inserted first so the new one can point
                        // back to it through changeRefId; the pair fills both signer-change slots.
                        SignerStepChange signerStep = (SignerStepChange) event;
                        WorkflStepSigner oldSigner = signerStep.getOldSigner();
                        WorkflStepSigner newSigner = signerStep.getNewSigner();
                        WflPfSgnrChange oldChange = new WflPfSgnrChange();
                        AbstractDao.copyFields(oldSigner, oldChange, signerGetterNames);
                        oldChange.setActive(Boolean.TRUE);
                        oldChange.setModifiedBy(modifiedBy);
                        oldChange.setProcessedAt(processed);
                        oldChange.setStepSignerId(oldSigner.getId());
                        oldChange.setStepId(step.getId());

                        try {
                            this.signerChangeStore.insert(oldChange);
                        } catch (SecSignException e) {
                            throw new WorkflowException(
                                    "Cannot insert workflow step signer change instance with old values", e);
                        }

                        WflPfSgnrChange newChange = new WflPfSgnrChange();
                        AbstractDao.copyFields(newSigner, newChange, signerGetterNames);
                        newChange.setChangeRefId(oldChange.getId());
                        newChange.setActive(Boolean.TRUE);
                        newChange.setModifiedBy(modifiedBy);
                        newChange.setProcessedAt(processed);
                        newChange.setStepSignerId(newSigner.getId());
                        newChange.setStepId(step.getId());

                        try {
                            this.signerChangeStore.insert(newChange);
                        } catch (SecSignException e) {
                            throw new WorkflowException(
                                    "Cannot insert workflow step signer change instance with new values", e);
                        }

                        workflHist.setFirstSignerChangeId(oldChange.getId());
                        workflHist.setSecondSignerChangeId(newChange.getId());
                    } else if (event instanceof SignerDetailsEvent) {
                        // Detail and descriptor events write no change rows; their three values go
                        // straight into the reference source, target and value columns.
                        SignerDetailsEvent signerDetailsEvent = (SignerDetailsEvent) event;
                        workflHist.setReferenceSource(signerDetailsEvent.getPrimaryValue());
                        workflHist.setReferenceTarget(signerDetailsEvent.getSecondaryValue());
                        workflHist.setReferenceValue(signerDetailsEvent.getTertiaryValue());
                    } else if (event instanceof CheckStepDescriptor) {
                        CheckStepDescriptor checkStepDescriptorEvent = (CheckStepDescriptor) event;
                        workflHist.setReferenceSource(checkStepDescriptorEvent.getPrimaryValue());
                        workflHist.setReferenceTarget(checkStepDescriptorEvent.getSecondaryValue());
                        workflHist.setReferenceValue(checkStepDescriptorEvent.getTertiaryValue());
                    } else if (event instanceof ManagersChange) {
                        ManagersChange managersChange = (ManagersChange) event;
                        // Names are joined with ", " and capped at 255 characters: a 300-character
                        // join keeps its first 252 characters plus "...", giving exactly 255.
                        String managerDescription = String.join(", ", managersChange.getManagerNames());
                        if (managerDescription.length() > 255) {
                            managerDescription = managerDescription.substring(0, 252) + "...";
                        }

                        workflHist.setChangeInfo(managerDescription);
                    }
                }
            }

            // Without a step, the step ID and group key stay null.
            Long wflStepId = step != null ? step.getId() : null;
            Long wflPortfolioId = portfolio.getId();
            String transactionId = portfolio.getTransactionId();
            workflHist.setPort(port);
            workflHist.setModifiedBy(modifiedBy);
            workflHist.setLoginName(StringUtils.nullToEmpty(idLoginName));
            workflHist.setUserId(contact.getUserId());
            workflHist.setUserEmail(contact.getEmail());
            workflHist.setUserPhoneNumber(contact.getMobileNumber());
            workflHist.setUserName(StringUtils.nullToEmpty(contact.getFullName()));
            if (signIdUse != null) {
                workflHist.setSecSignIdValue(signIdUse.getSecSignIdValue());
                workflHist.setIdUseType(Long.valueOf(signIdUse.getIdType()));
            }

            workflHist.setClientIpAddr(clientIpAddr);
            workflHist.setNote(note);
            workflHist.setWorkflowTemplateId(portfolio.getWorkflowTemplateId());
            // Skipped for BulkSignWorkflowError so the step ID it set earlier is kept.
            if (!(event instanceof BulkSignWorkflowError)) {
                workflHist.setWorkflPfStepId(wflStepId);
            }
            // The entries of a step form one group of its history.
            workflHist.setGroupKey(wflStepId == null ? null : String.valueOf(wflStepId));
            workflHist.setWorkflPortfolioId(wflPortfolioId);
            workflHist.setTransactionId(transactionId);
            workflHist.setWorkflowContextId(portfolio.getWorkflowContextId());
            workflHist.setWorkflowContxtName(portfolio.getWorkflowContxtName());
            workflHist.setStatusId(Long.valueOf(statusId));
            // Without a status message from the entry, the portfolio's getModifiedBy value is
            // stored in its place.
            workflHist.setStatusMessage(statusMessage == null ? portfolio.getModifiedBy() : statusMessage);
            Logger.debug(() -> {
                return "Insert history entry " + workflHist;
            });
            // Runs before the insert so the signer, action and authentication columns are part of
            // the stored row. It throws if a non-null step has no signer.
            this.fillSignerDetails(step, portfolio, index, workflHist);
            try {
                // insertHistoryEntry stamps the creation date and rejects rows lacking a portfolio
                // or status ID; its ServiceException is rethrown as WorkflowException.
                this.insertHistoryEntry(workflHist);
            } catch (ServiceException e) {
                throw new WorkflowException("Cannot insert workflow history entry", e);
            }
            // Needs the history row's ID, so it can only follow that insert. The portfolio note is
            // stored both as portfolio note and as note.
            WorkflNotesHistory notesHistory = new WorkflNotesHistory();
            notesHistory.setWorkflowHistoryId(workflHist.getId());
            notesHistory.setPortfolioNote(portfolio.getNote());
            if (step != null) {
                notesHistory.setStepNote(step.getNote());
            }

            notesHistory.setPortfolioName(portfolio.getName());
            notesHistory.setNote(portfolio.getNote());
            notesHistory.setRemark(portfolio.getDescription());

            try {
                this.workflNotesHistoryRepository.insert(notesHistory);
            } catch (SecSignException e) {
                throw new WorkflowException("Cannot insert workflow notes history entry", e);
            }

            // Only statuses PortfolioStateUtil marks as document-related go on to write
            // per-document rows.
            if (!PortfolioStateUtil.isDocumentRelated(statusId)) {
                return workflHist;
            }

            this.insertDocumentHistory(workflHist, historyEntry, wflPortfolioId, step, statusId);
            return workflHist;
        } catch (SecSignException e) {
            throw new WorkflowException(
                    "Error while updating workflow history. Reason: " + e.getLocalizedMessage(), e);
        }
    }

    @NotNull
    private final ContactRecord getSignerProfile() throws SQLException, WorkflowException, ServiceException {
        // A config of type 10 gets an empty record with no lookups. The method never returns null,
        // so callers can read its fields directly.
        if (this.userContext.getType() == 10) {
            return new ContactRecord();
        } else {
            // An external signer is resolved through the user ID registered for the session's
            // email on this port. Without one, a record holding only the session's email and
            // mobile number is returned.
            if (BaseSession.isExternalSession(getSession())) {
                ExternalSignerSession extSession = (ExternalSignerSession) getSession();
                String email = extSession.getEmail();
                String mobileNumber = extSession.getMobileNumber();
                UserIdTO userIdTO = externalSignerService.findUserIdByEmail(email, this.userContext.getPort());
                if (userIdTO != null && userIdTO.getUserId() != null) {
                    return ContactRecord.fromProfileData(this.signerIdentityService.getIdProfileByUserId(userIdTO.getUserId()));
                } else {
                    ContactRecord profileData = new ContactRecord();
                    profileData.setEmail(email);
                    profileData.setMobileNumber(mobileNumber);
                    return profileData;
                }
            } else {
                if (this.getUserId() == null) {
                    return new ContactRecord();
                } else {
                    SecSignID secsignID = this.secSignIdService.findSecSignId(this.getUserId(), this.userContext.getPort());
                    // The merged ID profile of the user's SecSign ID is used; a user without a
                    // SecSign ID gets an empty record.
                    return secsignID != null ? ContactRecord.fromProfileData(this.idProfileService.getMergedIdProfile(secsignID.getSecSignId(), this.userContext.getPort(), true)) : new ContactRecord();
                }
            }
        }
    }

    /**
     * The identity is tried in order: an external session's email, then null when there is no user
     * ID, then the user's SecSign ID, and finally the description returned by
     * describeUserIdWithName.
     */
    private final String getSignerIdentity() throws SQLException, WorkflowException, ServiceException {
        if (BaseSession.isExternalSession(getSession())) {
            return ((ExternalSignerSession) getSession()).getEmail();
        } else if (this.getUserId() == null) {
            return null;
        } else {
            SecSignID secsignID = this.secSignIdService.findSecSignId(this.getUserId(), this.userContext.getPort());
            return secsignID != null ? secsignID.getSecSignId() : this.signerIdentityService.describeUserIdWithName(this.getUserId(), this.userContext.getPort());
        }
    }

    /**
     * Does nothing for a null step. The action type, access and approval columns are set only when
     * the step's action has exactly one option, because with several the single-value lookups are
     * skipped.
     */
    private final void fillSignerDetails(WorkflPfStep step, WorkflPortfolio portfolio, Integer index,
                                         WorkflowHistory workflHist) throws SecSignException, ServiceException, WorkflowException, SQLException {
        if (step != null) {
            // The final true is passed to findOrCreateStepSigner. A null result is still possible
            // and turns into a WorkflowException naming the step and portfolio IDs.
            WorkflStepSigner signer = this.portfolioStepService.findOrCreateStepSigner(portfolio, step, true);
            if (signer == null) {
                throw new WorkflowException("Did not find any workflow portfolio step signer f\u00fcr workflow portfolio step '" + step.getId() + "' in portfolio with ID '" + portfolio.getId() + "'.");
            } else {
                boolean hasMultipleActions = this.actionOptionResolver.hasMultipleActionOptions(step.getWorkflowActionId());
                if (!hasMultipleActions) {
                    Long actionTypeId = this.actionOptionResolver.getActionTypeId(step.getWorkflowActionId());
                    workflHist.setActionTypeId(actionTypeId);
                    // With index 2 the action index is 2; with a null index it repeats the action
                    // type ID.
                    workflHist.setActionIndex(index != null ? Long.valueOf(index.longValue()) : actionTypeId);
                }

                workflHist.setSignerName(signer.getSignerName());
                workflHist.setSignerIndex(Integer.valueOf(signer.getSignerIndex().intValue()));
                workflHist.setSignerTypeId(signer.getSignerTypeId());
                workflHist.setSignerRole(signer.getRole());
                workflHist.setSignerRequired(signer.getRequired());
                workflHist.setSignerProcessedAt(signer.getProcessedAt());
                workflHist.setSignerDelegated(signer.getDelegated());
                // The protocol configuration for this port decides which authentication details
                // are copied in both blocks below.
                WorkflProtConf protConf = this.protConfService.getProtConf(this.userContext.getPort());
                Long accessTypeId = null;
                if (!hasMultipleActions) {
                    accessTypeId = this.actionOptionResolver.getAccessTypeId(step.getWorkflowActionId());
                }

                // View-access columns are filled only when the action has an access type. The
                // stored authentication reference and details are looked up only when the config
                // reports isSupported.
                if (accessTypeId != null) {
                    workflHist.setAccessTypeId(accessTypeId);
                    if (this.userContext.isSupported()) {
                        workflHist.setViewAuthId(signerAuthLookup.findSignerRef(portfolio.getId(), step.getId()));
                    }
                    workflHist.setSignerEmail(signer.getEmailAddress());
                    workflHist.setSignerMobile(signer.getMobilePhoneNr());
                    AuthInfo authMethod = null;
                    if (this.userContext.isSupported()) {
                        authMethod = this.signerAuthLookup.findSignerAuth(portfolio.getId(), step.getId());
                    }

                    if (authMethod != null) {
                        // Each flag is checked on its own. getAddEmailAddress gates the login name
                        // and method, getAddEmailHistory the IP address, getAddDownloadHistory the
                        // browser agent and getAddAcademicTitle the phone number; with only
                        // getAddEmailHistory true, just the IP is copied.
                        if (Boolean.TRUE.equals(protConf.getAddEmailAddress())) {
                            workflHist.setViewAuthName(authMethod.getLoginName());
                            workflHist.setViewAuthType(authMethod.getAuthMethod());
                        }

                        if (Boolean.TRUE.equals(protConf.getAddEmailHistory())) {
                            workflHist.setSignerIpAddress(authMethod.getIpAddress());
                        }

                        if (Boolean.TRUE.equals(protConf.getAddDownloadHistory())) {
                            workflHist.setSignerBrowserAgent(authMethod.getBrowserAgent());
                        }

                        if (Boolean.TRUE.equals(protConf.getAddAcademicTitle())) {
                            workflHist.setViewAuthPhone(authMethod.getPhoneNumber());
                        }
                    }
                }

                Long approvalTypeId = null;
                if (!hasMultipleActions) {
                    approvalTypeId = this.actionOptionResolver.getSigApprovalTypeId(step.getWorkflowActionId());
                }

                // Mirrors the access block for signature approval, with the approver lookups and
                // the same four flags filling the approver columns.
                if (approvalTypeId != null) {
                    workflHist.setSigApprovalTypeId(approvalTypeId);
                    if (this.userContext.isSupported()) {
                        workflHist.setSignAuthId(signerAuthLookup.findApproverRef(portfolio.getId(), step.getId()));
                    }
                    workflHist.setApproverEmail(signer.getEmailAddress());
                    workflHist.setApproverMobile(signer.getMobilePhoneNr());
                    AuthInfo authMethod = null;
                    if (this.userContext.isSupported()) {
                        authMethod = this.signerAuthLookup.findApproverAuth(portfolio.getId(), step.getId());
                    }

                    if (authMethod != null) {
                        if (Boolean.TRUE.equals(protConf.getAddEmailAddress())) {
                            workflHist.setSignAuthName(authMethod.getLoginName());
                            workflHist.setSignAuthType(authMethod.getAuthMethod());
                        }

                        if (Boolean.TRUE.equals(protConf.getAddEmailHistory())) {
                            workflHist.setApproverIpAddress(authMethod.getIpAddress());
                        }

                        if (Boolean.TRUE.equals(protConf.getAddDownloadHistory())) {
                            workflHist.setApproverBrowserAgent(authMethod.getBrowserAgent());
                        }

                        if (Boolean.TRUE.equals(protConf.getAddAcademicTitle())) {
                            workflHist.setSignAuthPhone(authMethod.getPhoneNumber());
                        }
                    }
                }

            }
        }
    }

    /**
     * Takes the documents from an items event when it has them, otherwise loads the portfolio's
     * documents. It writes one row per document that has a non-null document ID and skips null
     * entries.
     */
    private final void insertDocumentHistory(WorkflowHistory workflHist, HistoryEntry historyEntry,
                                             Long wflPortfolioId, WorkflPfStep step, int statusId) throws WorkflowException, SQLException {
        List<? extends SignableDocument> docs = null;

        if (historyEntry instanceof WorkflowPortfolioItemsEvent) {
            docs = ((WorkflowPortfolioItemsEvent) historyEntry).getItems();
        }

        if (docs == null) {
            // When lazy loading is off, loadDocuments reads each document's bytes; when it is on,
            // only the rows are loaded, filtered by the default status.
            boolean isAuthenticated = !RequestContext.getCurrent().getServerSettings().isLazyDocumentLoading();

            try {
                docs = this.loadDocuments(wflPortfolioId, isAuthenticated, false);
            } catch (ServiceException | SecSignException e) {
                throw new WorkflowException(
                        "Error while trying to update workflow history. Reason: " + e.getLocalizedMessage(), e);
            }
        }

        // True if any of the step's action types is not an action code per ActionCodeUtil. That,
        // or a SEALED status, makes the loop below parse signer certificate details.
        boolean anyoneCanReadHistory = this.portfolioStepService.getActionTypeIds(step.getWorkflowActionId()).stream().anyMatch((actionTypeId) -> !ActionCodeUtil.isActionCode(actionTypeId.intValue()));

        for (SignableDocument doc : docs) {
            if (doc != null && doc.getDocumentId() != null) {
                WorkflDocHistory workflDocHist = new WorkflDocHistory();
                // The defaults are unmarked, viewable and downloadable. Only non-null values from
                // the step's document access override them, and a failed access lookup is logged
                // and keeps the defaults.
                workflDocHist.setMarked(Boolean.FALSE);
                workflDocHist.setWorkflowHistoryId(workflHist.getId());
                workflDocHist.setViewAllowed(Boolean.TRUE);
                workflDocHist.setDownloadAllowed(Boolean.TRUE);
                WorkflPfDocAccess docAccess = null;

                try {
                    docAccess = this.portfolioStepService.getDocAccess(doc.getDocumentId(), step);
                } catch (Exception e) {
                    Logger.error(e);
                }

                if (docAccess != null) {
                    if (docAccess.getReadAllowed() != null) {
                        workflDocHist.setViewAllowed(docAccess.getReadAllowed());
                    }

                    if (docAccess.getDownloadAllowed() != null) {
                        workflDocHist.setDownloadAllowed(docAccess.getDownloadAllowed());
                    }
                }

                workflDocHist.setDescription(doc.getDescription());
                workflDocHist.setDocumentId(doc.getDocumentId());
                workflDocHist.setDocumentName(doc.getDocumentName());
                workflDocHist.setSignatureMime(doc.getSignatureMimeType());
                workflDocHist.setSignatureName(doc.getSignatureName());
                workflDocHist.setContextId(doc.getContextId());
                // A document is marked when it is required, or when a folder event lists its ID
                // among the folder IDs.
                if (Boolean.TRUE.equals(doc.isRequired())) {
                    workflDocHist.setMarked(Boolean.TRUE);
                } else if (historyEntry != null && historyEntry instanceof WorkflowPortfolioFolderEvent) {
                    WorkflowPortfolioFolderEvent folderEvent = (WorkflowPortfolioFolderEvent) historyEntry;
                    if (folderEvent.getFolderIds().contains(doc.getDocumentId())) {
                        workflDocHist.setMarked(true);
                    }
                }

                Date signingTime = null;
                // The content hash is always computed and stored, whether or not a signature
                // exists.
                Sha256Digest contentDigest = this.documentHasher.createHash(doc);
                byte[] contentDigestBytes = contentDigest.digest();
                Sha256Digest signatureDigest = null;
                byte[] signatureDigestBytes = null;
                byte[] signerCertBytes = null;
                String signerCertName = null;
                Integer sigType = null;
                PdfDocument pdfDoc = null;

                byte[] signature;
                try {
                    // Integer.MAX_VALUE puts no practical cap on the length read. A read failure
                    // aborts the whole update, unlike the parsing failures below.
                    signature = DocumentDao.readSignatureBytes(doc, 2147483647);
                } catch (Exception e) {
                    throw new WorkflowException("Could not read the workflow signature with ID " + doc.getDocumentId() + ": " + e.getMessage(), e);
                }

                try {
                    // Signer details are taken from the first signer, index 0. When details are
                    // not allowed, a non-empty signature is opened only as a PDF, and without a
                    // signature the content bytes are. Any parsing failure is logged, and the row
                    // is still inserted with whatever was gathered.
                    if (signature != null) {
                        signatureDigest = new Sha256Digest();
                        signatureDigest.update(signature);
                        signatureDigestBytes = signatureDigest.digest();
                        if (anyoneCanReadHistory || statusId == PortfolioState.SEALED.getStateId()) {
                            SignerInfoSource signerInfo = SignerInfoReader.read(signature);
                            signerCertBytes = signerInfo.getSignatureBytes(0);
                            signerCertName = signerInfo.getCertificate(0).getSubjectName().getStringForm();
                            signingTime = signerInfo.getSigningTime(0);
                            sigType = signerInfo.getSignatureType();
                            if (signerInfo instanceof TimestampedSignerInfo) {
                                pdfDoc = ((TimestampedSignerInfo) signerInfo).getPdfDocument();
                            }
                        } else if (StringUtils.isNotEmpty(signature)) {
                            pdfDoc = new PdfDocument(signature);
                        }
                    } else if (StringUtils.isNotEmpty(doc.getContentBytes())) {
                        pdfDoc = new PdfDocument(doc.getContentBytes());
                    }
                } catch (Exception e) {
                    Logger.error(e);
                }

                // The PDF's primary hash is stored in hex as its PDF ID, and the document is
                // cleared once read.
                if (pdfDoc != null) {
                    byte[] idFirst = pdfDoc.getPrimaryHash();
                    if (idFirst != null) {
                        workflDocHist.setPdfId(HexUtil.toHex(idFirst));
                    }

                    pdfDoc.clear();
                }

                workflDocHist.setContentHash(HexUtil.toHex(contentDigestBytes));
                workflDocHist.setHashAlgorithm(contentDigest.getAlgorithmOid().getOidString());
                // When a signature was hashed, its digest's algorithm OID overwrites the one set
                // from the content digest.
                if (signatureDigestBytes != null && signatureDigest != null) {
                    workflDocHist.setSignatureHash(HexUtil.toHex(signatureDigestBytes));
                    workflDocHist.setHashAlgorithm(signatureDigest.getAlgorithmOid().getOidString());
                }

                if (signerCertBytes != null) {
                    workflDocHist.setSignerCert(HexUtil.toHex(signerCertBytes));
                    workflDocHist.setSignerName(signerCertName);
                    workflDocHist.setSignatureType(sigType);
                }

                // Without a signing time from signer info, the current time is stored.
                if (signingTime == null) {
                    signingTime = new Date();
                }

                workflDocHist.setSigningTime(signingTime);

                try {
                    this.workflDocHistoryStore.insert(workflDocHist);
                } catch (SecSignException e) {
                    throw new WorkflowException("Cannot insert workflow documents history entry", e);
                }
            }
        }

    }

    /**
     * Both arguments are required. With no history entry the status comes from the portfolio, and
     * the note, IP address and index are left null.
     */
    public WorkflowHistory updateHistoryForEventOnly(@NotNull WorkflPortfolio portfolio, WorkflPfStep step, @NotNull DocumentHistoryEntry documentHistory) throws ServiceException, SQLException, WorkflowException {
        Objects.requireNonNull(portfolio, "Cannot update WorkflowHistory. Given portfolio must not be null.");
        Objects.requireNonNull(documentHistory, "Cannot update WorkflowHistory. Given WorkflowPortfolioUpdateEvent must not be null.");

        return this.updateHistoryForEvent(portfolio, step, documentHistory, null, null, null, null);
    }

    @NotNull
    private final List<WorkflDocument> loadDocuments(Long wflPortfolioId, boolean loadData,
                                                     boolean includeAccess) throws ServiceException, SecSignException {
        // A null portfolio ID is rejected before any query.
        if (wflPortfolioId == null) {
            throw new ServiceException("Cannot get entries from WorkflDocument. Portfolio ID is null.");
        } else {
            WorkflDocument docNavig = new WorkflDocument();
            docNavig.setWorkflPortfolioId(wflPortfolioId);
            // Results come ordered by workflowDocIndex, ascending.
            docNavig.setOrderBy("workflowDocIndex ASC");
            // Loading data flushes the repository first and applies no status filter. Otherwise
            // only documents with DocumentDao's default status match.
            if (loadData) {
                this.workflDocumentRepository.flush();
            } else {
                docNavig.setActive(DocumentDao.getDefaultStatus());
            }

            List<WorkflDocument> documents = this.workflDocumentRepository.findMatching(docNavig);
            if (includeAccess) {
                this.attachDocumentAccess(documents, wflPortfolioId);
            }

            // The document, signature and content bytes are each read with no practical length
            // cap. A read failure is rethrown with the document and portfolio IDs but the original
            // error code.
            if (loadData && !documents.isEmpty()) {
                for (WorkflDocument doc : documents) {
                    try {
                        int maxLength = Integer.MAX_VALUE;
                        doc.setDocumentBytes(DocumentDao.readDocumentBytes(doc, maxLength));
                        doc.setSignatureBytes(DocumentDao.readSignatureBytes(doc, maxLength));
                        doc.setContentBytes(DocumentDao.readContentBytes(doc, maxLength));
                    } catch (ServiceException e) {
                        throw new ServiceException(e.getErrorCode(), "Could not read the workflow document or signature with ID " + doc.getId() + " for portfolio with ID " + wflPortfolioId + " : " + e.getMessage(), e);
                    }
                }
            }

            return documents;
        }
    }

    private final void attachDocumentAccess(List<WorkflDocument> documents, @NotNull Long wflPortfolioId) throws ServiceException, SecSignException {
        // An empty list leaves nothing to attach and no query runs.
        if (!CollectionUtil.isEmpty((Collection) documents)) {
            Map<Long, WorkflDocument> doc_map = new HashMap<>();

            for (WorkflDocument doc : documents) {
                // If two documents share an ID, only the last one is kept and receives the access.
                doc_map.put(doc.getId(), doc);
            }

            WorkflDocument docIn = DocumentDao.findDocumentForPortfolio(wflPortfolioId);
            WorkflPfDocAccess navigAcc = new WorkflPfDocAccess();

            try {
                // The access query matches rows whose document ID is in the given document; a
                // rejected condition becomes a ServiceException.
                navigAcc.addCondition("WorkflDocumentId", Entity.IN, docIn);
            } catch (ValidationException e) {
                throw new ServiceException("Cannot set QBE IN pattern for workflow portfolio document access pattern: " + e.getMessage(), e);
            }

            List<WorkflPfDocAccess> accessList = this.workflPfDocAccessRepository.findMatching(navigAcc);

            for (WorkflPfDocAccess acc : accessList) {
                WorkflDocument doc = doc_map.get(acc.getWorkflDocumentId());
                // Access rows for documents not in the list are ignored.
                if (doc != null) {
                    doc.setDocAccess(acc);
                }
            }

        }
    }

    /**
     * The creation date is set before validation, so even a rejected object carries it. The
     * portfolio ID is checked before the status ID, and a store failure is rethrown as
     * ServiceException with its message.
     */
    public void insertHistoryEntry(@NotNull WorkflowHistory workflowHistory) throws ServiceException {
        Objects.requireNonNull(workflowHistory, "Given WorkflowHistory object must not be null.");

        workflowHistory.setDateCreated(new Date());
        if (workflowHistory.getWorkflPortfolioId() == null) {
            throw new ServiceException("Cannot create the workflow history entry. Portfolio ID is a not null field.");
        } else if (workflowHistory.getStatusId() == null) {
            throw new ServiceException("Cannot create the workflow history entry. Status ID is a not null field.");
        } else {
            try {
                this.workflowHistoryStore.insert(workflowHistory);
            } catch (SecSignException e) {
                throw new ServiceException("Cannot insert entry into WorkflowHistory table: " + e.getMessage(), e);
            }
        }
    }
}
