/*
 * Copies a stored portfolio into a new one, either to resubmit a portfolio refused by a signer or,
 * when a setting allows, as an independent new workflow. Both public entry points check rights and
 * status and then run clonePortfolio. That method creates the portfolio row and copies managers,
 * observers, closures, actions, documents, steps with their obligations, messages, signers and
 * annotations, metadata and finally the portfolio settings. Copying is driven by ID maps: old
 * action IDs map to new ones, and old documents map by list position to new document IDs. Every
 * lookup and insert made through DaoFactory passes the one injected connection.
 */
package welroren.secsignerext;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WflPfDocSigAnnot;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfClosure;
import welroren.workflow.bo.WorkflPfDocAccess;
import welroren.workflow.bo.WorkflPfDocCheck;
import welroren.workflow.bo.WorkflPfManager;
import welroren.workflow.bo.WorkflPfMessage;
import welroren.workflow.bo.WorkflPfObserver;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPfUpldDoc;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * Handles cloning of portfolios, supporting resubmissions and re-use of existing workflows as new ones.
 */
@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class PortfolioCloner {
    /**
     * Passed to every DaoFactory lookup and insert in this class, so all copied rows go through
     * the same database connection.
     */
    @Injected
    private Connection connection;
    /**
     * Supplies both the current user's ID, through getUserId, and the owner ID, through
     * getOwnerId, used throughout cloning.
     */
    @Injected
    private ServerConfig userContext;
    @Injected
    private WorkflowAccessChecker accessChecker;
    /**
     * Supplies the refusal info and the refusal-document update for resubmission, and marks the
     * original portfolio afterwards.
     */
    @Injected
    private PortfolioWorkflowHandler portfolioWorkflowHandler;
    /**
     * Copies metadata after documents and steps are cloned and before completeCloning runs.
     */
    @Injected
    private PortfolioMetadataService portfolioMetadataService;
    @Injected
    private WorkflowActionOptionResolver actionOptionResolver;
    @Injected
    private WorkflowConfigService2 settingsService;

    /**
     * Compared with each observer's owner user ID in cloneObservers, so the caller's own observer
     * entry can be left out of the clone.
     */
    private Long getUserId() {
        return this.userContext.getLifetime();
    }

    /**
     * Passed as owner to the name lookup, portfolio creation, settings lookup, signer-pattern
     * action lookup and metadata copy.
     */
    private Long getOwnerId() {
        return this.userContext.getPort();
    }

    /**
     * Returns the ID of the created clone.
     */
    public @NotNull Long resubmitPortfolio(@NotNull WorkflPortfolio portfolio) throws SQLException, ServiceException, WorkflowException, ValidationException {
        Objects.requireNonNull(portfolio, "Cannot create portfolio clone for resubmission. Given portfolio must not be null.");

        String rightKey = "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.resubmitWorkflow";
        // The caller's right to resubmit is checked before the portfolio's state is tested.
        this.accessChecker.checkPortfolioRight(portfolio.getId(), null, rightKey);

        // Only a portfolio whose status equals the REFUSED_BY_SIGNER state ID can be resubmitted;
        // any other status raises a WorkflowException carrying 403.
        if (portfolio.getWorkflPfStatusId() != PortfolioState.REFUSED_BY_SIGNER.getStateId()) {
            throw new WorkflowException("The portfolio with ID '" + portfolio.getId() + "' is not in the correct state: only refused portfolios can be used for resubmission.", 403);
        }

        // The clone leaves the caller out of its observers and gets its refusal document updated
        // (updateDocuments true). The refusal reason is read and the original marked only after
        // the clone exists, so a failed clone throws before the original is marked.
        WorkflPortfolio newPf = clonePortfolio(portfolio, false, true);

        var refusalInfo = this.portfolioWorkflowHandler.getRefusalInfo(portfolio, true);
        String refReason = MapUtil.getString(refusalInfo, new String[]{"refreason"});
        this.portfolioWorkflowHandler.markForResubmission(portfolio, refReason);
        return newPf.getId();
    }

    /**
     * Returns the ID of the created clone.
     */
    public @NotNull Long cloneAsNewWorkflow(@NotNull WorkflPortfolio portfolio) throws SQLException, ServiceException, WorkflowException, ValidationException {
        Objects.requireNonNull(portfolio, "Cannot create portfolio clone as new workflow. Given portfolio must not be null.");

        // Cloning as a new workflow is allowed only when the owner's workflow configuration
        // enables the boolean setting read here.
        if (!this.settingsService.getWorkflowConf(this.getOwnerId()).getSettingBoolean("allowcloneasnewworkflow")) {
            throw new ServiceException("Cannot clone portfolio with ID '" + portfolio.getId() + "', because the setting 'allowCloneAsNewWorkflow' is disabled.");
        }

        int status = portfolio.getWorkflPfStatusId();
        // Statuses 1, 8 and 9 are refused; any other status passes this test.
        if (status == 1 || status == 8 || status == 9) {
            throw new ServiceException("Cannot clone portfolio with ID '" + portfolio.getId() + "'. Portfolio does not have an acceptable status.");
        }

        // The caller must be a manager or observer of the portfolio, or the one who started it.
        if (!this.accessChecker.isPortfolioManagerOrObserver(portfolio, true, true) && !this.accessChecker.isPortfolioStarter(portfolio)) {
            throw new ServiceException("Cannot clone portfolio with ID '" + portfolio.getId() + "'. User is not allowed to see the portfolio.");
        }

        // Unlike resubmission, documents are cloned without the refusal-document update, and
        // nothing here marks the original portfolio.
        WorkflPortfolio newPf = clonePortfolio(portfolio, false, false);
        Logger.info("Created new workflow clone with ID '" + newPf.getId() + "' of portfolio with ID '" + portfolio.getId() + "'. The original workflow will stay as it was.");
        return newPf.getId();
    }

    /**
     * Builds the clone in dependency order. The new portfolio row comes first because every copied
     * record needs its ID. Actions are mapped before steps because each cloned step looks up its
     * new action ID in that map. completeCloning runs last so that it can carry the start step ID
     * set during step cloning. The clone's name comes from getNameByUser for the old name and
     * owner, and the old starter is passed on through the client info.
     */
    private @NotNull WorkflPortfolio clonePortfolio(@NotNull WorkflPortfolio oldPf, boolean includeSelfAsObserver, boolean updateDocuments) throws SQLException, WorkflowException, ServiceException, ValidationException {
        Objects.requireNonNull(oldPf, "Cannot clone portfolio. Given portfolio must not be null.");

        String cloneName = ServiceLocator.getInstance().getPortfolioService().getNameByUser(oldPf.getName(), this.getOwnerId());
        ClientInfoTO clientInfo = new ClientInfoTO(null, oldPf.getStartedBy(), null, null);
        WorkflPortfolio newPf = ServiceLocator.getInstance().getPortfolioService().createPortfolio(cloneName, null, null, clientInfo, this.getOwnerId(), null);

        cloneManagers(oldPf, newPf);
        cloneObservers(oldPf, newPf, includeSelfAsObserver);
        cloneClosures(oldPf, newPf);

        Map<Long,Long> actionIDs = cloneActions(oldPf);

        // documents, PfStep, PfPfStepSigner, PfDocAccess, PfDocCheck , UploadDoc, PfDocSigAnnot and messages
        cloneDocEntries(oldPf, newPf, actionIDs, updateDocuments);

        this.portfolioMetadataService.copyMetadata(oldPf, newPf, this.getOwnerId());

        completeCloning(oldPf, newPf);

        return newPf;
    }

    /**
     * Clones each step of the old portfolio with no consumers, then makes the first cloned step,
     * in the order the DAO returns them, the clone's current step. A null ID after any step insert
     * aborts with ValidationException. With no steps, firstStepID stays null and the clone's step
     * ID is set to null.
     */
    private void cloneStepEntries(@NotNull WorkflPortfolio oldPf, WorkflPortfolio newPf, @NotNull List<WorkflDocument> oldDocuments, @NotNull List<Long> newDocIDs, @NotNull Map<Long,Long> actionIDs) throws ValidationException, ServiceException, SQLException {
        Objects.requireNonNull(oldPf, "Cannot clone step affiliated DB entries. Given portfolio must not be null.");
        Objects.requireNonNull(newPf, "Cannot clone step affiliated DB entries. Given portfolio clone must not be null.");
        Objects.requireNonNull(oldDocuments, "Cannot clone step affiliated DB entries. Given document list must not be null.");
        Objects.requireNonNull(newDocIDs, "Cannot clone step affiliated DB entries. Given list must not be null.");
        Objects.requireNonNull(actionIDs, "Cannot clone step affiliated DB entries. Given map must not be null.");

        List<WorkflPfStep> oldSteps = DaoFactory.getDao(WorkflPfStepDao.class).findByPortfolioId(oldPf.getId(), this.connection);
        Long firstStepID = null;
        for (WorkflPfStep oldStep : oldSteps) {
            // resetStepState true makes every copied step inactive, unfinished and without
            // completion time; createAnnotationWOStep false copies the step's annotations as well.
            WorkflPfStep newStep = cloneStep(oldPf, newPf, oldStep, actionIDs, oldDocuments, newDocIDs, true, false, null, null);
            Long stepID = newStep.getId();
            if (stepID == null) {
                throw new ValidationException("Error while copying workflow portfolio step: new step ID is null.");
            } else if (firstStepID == null) {
                firstStepID = stepID;
            }
        }
        // Set only on the in-memory object here; completeCloning later passes this same newPf
        // object to the portfolio update.
        newPf.setWorkflPfStepId(firstStepID);
    }

    /**
     * Documents are copied before steps because step obligations and annotations need the new
     * document IDs. The loaded old list and the returned new ID list stay index-aligned, and both
     * go to the refusal update and to step cloning.
     */
    private void cloneDocEntries(@NotNull WorkflPortfolio oldPf, WorkflPortfolio newPf, @NotNull Map<Long,Long> actionIDs, boolean updateDocuments) throws SQLException, ValidationException, ServiceException {
        Objects.requireNonNull(oldPf, "Cannot clone doc affiliated DB entries. Given portfolio must not be null.");
        Objects.requireNonNull(actionIDs, "Cannot clone doc affiliated DB entries. Given actionIDs map must not be null.");

        DocumentDao documentDao = DaoFactory.getDao(DocumentDao.class);
        List<WorkflDocument> oldDocs = documentDao.findByPortfolio(oldPf.getId(), true, this.connection);
        List<Long> newDocIDs = cloneDocuments(newPf, oldDocs);

        // Runs only for resubmission, after the new document IDs exist and before any step is
        // copied.
        if (updateDocuments) {
            this.portfolioWorkflowHandler.updateRefusalDocument(oldPf, newPf, oldDocs, newDocIDs);
        }

        cloneStepEntries(oldPf, newPf, oldDocs, newDocIDs, actionIDs);
    }

    /**
     * Maps each distinct action ID used by the old portfolio's steps to the action the clone
     * should use. Actions in the owner's signer-pattern list are shared and map to themselves; any
     * other action is derived once into a new action, however many steps use it. For example,
     * steps using actions 5, 5 and 7, with 7 a pattern action, make one derive call for 5, say
     * returning 12, and give the map 5 to 12, 7 to 7.
     */
    public Map<Long, Long> cloneActions(@NotNull WorkflPortfolio oldPf) throws SQLException, ValidationException, ServiceException {
        Objects.requireNonNull(oldPf, "Cannot clone actions. Given portfolio must not be null.");

        ActionDao actionDao = DaoFactory.getDao(ActionDao.class);

        List<WorkflPfStep> oldSteps = DaoFactory.getDao(WorkflPfStepDao.class).findByPortfolioId(oldPf.getId(), this.connection);
        Map<Long, Long> actionIDs = new HashMap<>();
        List<Long> actionsForPatterns = this.actionOptionResolver.getActionIdsForSignerPatterns(this.getOwnerId());

        for (WorkflPfStep oldStep : oldSteps) {
            Long actionID = oldStep.getWorkflowActionId();
            if (!actionIDs.containsKey(actionID)) {
                if (actionsForPatterns.contains(actionID)) {
                    actionIDs.put(actionID, actionID);
                } else {
                    Long newActionID = actionDao.deriveAction(actionID, null, null, null, this.connection);
                    actionIDs.put(actionID, newActionID);
                }
            }
        }

        return actionIDs;
    }

    /**
     * Inserts a copy of oldStep, then copies what is attached to it: document access and check
     * obligations, upload obligations, messages, signers and, unless createAnnotationWOStep is
     * set, annotations. Old records are found by the old portfolio and old step ID and re-pointed
     * at the new step. A null newPf keeps the old portfolio ID on the copies, and a null actionIDs
     * keeps the old action ID.
     */
    public WorkflPfStep cloneStep(@NotNull WorkflPortfolio oldPf, WorkflPortfolio newPf, WorkflPfStep oldStep, Map<Long,Long> actionIDs, List<WorkflDocument> oldDocuments, List<Long> newDocIDs,
                                  boolean resetStepState, boolean createAnnotationWOStep, Consumer<WorkflPfStep> stepConsumer, Consumer<WflPfStepSigner> signerConsumer) throws ValidationException, ServiceException, SQLException {
        Objects.requireNonNull(oldPf, "Cannot clone step for portfolio. Given portfolio must not be null.");

        WorkflPfStep newStep = new WorkflPfStep();
        // The later setters override only portfolio, action and, when resetting, state on top of
        // the copied fields.
        AbstractDao.copyFields(oldStep, newStep);

        WorkflPfStepDao stepDao = DaoFactory.getDao(WorkflPfStepDao.class);

        if (newPf != null) {
            newStep.setWorkflPortfolioId(newPf.getId());
        }

        if (actionIDs != null) {
            // An action ID absent from the map yields null here, and null becomes the new step's
            // action ID.
            Long relevantActionID = actionIDs.get(oldStep.getWorkflowActionId());
            newStep.setWorkflowActionId(relevantActionID);
        }

        // The consumer runs before the state reset, so with resetStepState true any change it
        // makes to active, finished or completion time is overwritten.
        if (stepConsumer != null) {
            stepConsumer.accept(newStep);
        }

        if (resetStepState) {
            newStep.setActive(false);
            newStep.setFinished(false);
            newStep.setCompletionTime((Long) null);
        }

        stepDao.insert(newStep, this.connection);

        Long oldStepID = oldStep.getId();
        Long newStepID = newStep.getId();
        // Attached records are copied only after the insert because they need the new step's ID
        // read back from newStep.
        cloneStepObligations(oldPf, newPf, oldStepID, newStepID, oldDocuments, newDocIDs);

        cloneStepMessages(oldPf, newPf, oldStepID, newStepID);
        cloneStepSigners(oldPf, newPf, oldStepID, newStepID, signerConsumer);

        if (!createAnnotationWOStep) {
            cloneAnnotations(oldPf, newPf, oldStepID, newStepID, oldDocuments, newDocIDs);
        }

        return newStep;
    }

    /**
     * Copies the signature annotations of one old step to the new step. Document IDs are remapped
     * by position: the index of the matching old document picks the new ID at the same index. For
     * example, old documents 40 and 41 with new IDs 90 and 91 turn an annotation on document 41
     * into one on 91. An annotation whose document is not in the list, or any annotation when
     * oldDocuments is null, keeps its old document ID. The loaded records themselves are changed
     * and inserted.
     */
    private void cloneAnnotations(@NotNull WorkflPortfolio oldPf, WorkflPortfolio newPf, @NotNull Long oldStepID, @NotNull Long newStepID, List<WorkflDocument> oldDocuments, @NotNull List<Long> newDocIDs) throws SQLException, ServiceException, ValidationException {
        Objects.requireNonNull(oldPf, "Cannot clone annotations. Given portfolio must not be null.");
        Objects.requireNonNull(oldStepID, "Cannot clone annotations. Given ID must not be null.");
        Objects.requireNonNull(newStepID, "Cannot clone annotations. Given ID must not be null.");
        Objects.requireNonNull(newDocIDs, "Cannot clone annotations. Given List of new documentIDs must not be null.");

        SigAnnotDeleter sigAnnotDeleter = DaoFactory.getDao(SigAnnotDeleter.class);
        List<WflPfDocSigAnnot> sigAnnots = sigAnnotDeleter.findByPortfolioAndStep(oldPf.getId(), oldStepID, this.connection);

        for (WflPfDocSigAnnot sigAnnot : sigAnnots) {
            if (newPf != null) {
                sigAnnot.setPortfolioId(newPf.getId());
            }
            sigAnnot.setStepId(newStepID);

            if (oldDocuments != null) {
                for (WorkflDocument doc : oldDocuments) {
                    if (doc.getId().equals(sigAnnot.getDocumentId())) {
                        int index = oldDocuments.indexOf(doc);
                        Long newDocID = newDocIDs.get(index);
                        sigAnnot.setDocumentId(newDocID);
                        break;
                    }
                }
            }

            sigAnnotDeleter.insert(sigAnnot, this.connection);
        }
    }

    /**
     * Document access and document check obligations are copied only when an old document list is
     * given, and then the new ID list is required; upload obligations are copied in every case.
     */
    private void cloneStepObligations(@NotNull WorkflPortfolio oldPf, WorkflPortfolio newPf, @NotNull Long oldStepID, @NotNull Long newStepID, List<WorkflDocument> oldDocuments, List<Long> newDocIDs) throws ServiceException, ValidationException, SQLException {
        Objects.requireNonNull(oldPf, "Cannot clone step obligations. Given portfolio must not be null.");
        Objects.requireNonNull(oldStepID, "Cannot clone step obligations. Given old step ID must not be null.");
        Objects.requireNonNull(newStepID, "Cannot clone step obligations. Given new step ID must not be null.");

        if (oldDocuments != null) {
            Objects.requireNonNull(newDocIDs, "Cannot clone step obligations. Given document IDs must not be null.");

            cloneDocAccess(oldPf, newPf, oldStepID, newStepID, oldDocuments, newDocIDs);

            cloneDocCheckObligations(oldPf, newPf, oldStepID, newStepID, oldDocuments, newDocIDs);
        }
        cloneUploadObligations(oldPf, newPf, oldStepID, newStepID);
    }

    /**
     * Loads the access entries of the old step, points each at the new portfolio when given and at
     * the new step, remaps its document by list position as cloneAnnotations does, and inserts it.
     */
    private void cloneDocAccess(@NotNull WorkflPortfolio oldPf, WorkflPortfolio newPf, @NotNull Long oldStepID, @NotNull Long newStepID, @NotNull List<WorkflDocument> oldDocuments, @NotNull List<Long> newDocIDs) throws ServiceException, ValidationException, SQLException {
        Objects.requireNonNull(oldPf, "Cannot clone doc access. Given portfolio must not be null.");
        Objects.requireNonNull(oldStepID, "Cannot clone doc access. Given old step ID must not be null.");
        Objects.requireNonNull(newStepID, "Cannot clone doc access. Given new step ID must not be null.");
        Objects.requireNonNull(oldDocuments, "Cannot clone doc access. Given documentList must not be null.");
        Objects.requireNonNull(newDocIDs, "Cannot clone doc access. Given List of new documentIDs must not be null.");

        DocAccessDeleter documentAccessDeleter = DaoFactory.getDao(DocAccessDeleter.class);
        List<WorkflPfDocAccess> documentAccessList = documentAccessDeleter.findByPortfolioAndStep(oldPf.getId(), oldStepID, this.connection);

        for (WorkflPfDocAccess docAccess : documentAccessList) {
            if (newPf != null) {
                docAccess.setWorkflPortfolioId(newPf.getId());
            }
            docAccess.setWorkflPfStepId(newStepID);

            for (WorkflDocument oldDoc : oldDocuments) {
                if (oldDoc.getId().equals(docAccess.getWorkflDocumentId())) {
                    int index = oldDocuments.indexOf(oldDoc);
                    Long newDocUniqueID = newDocIDs.get(index);
                    docAccess.setWorkflDocumentId(newDocUniqueID);
                    break;
                }
            }
            documentAccessDeleter.insert(docAccess, this.connection);
        }
    }

    /**
     * Unlike document access, checks are loaded for the whole old portfolio and filtered here to
     * the old step, then re-pointed and remapped by document position like the other obligations.
     */
    private void cloneDocCheckObligations(@NotNull WorkflPortfolio oldPf, WorkflPortfolio newPf, @NotNull Long oldStepID, @NotNull Long newStepID, @NotNull List<WorkflDocument> oldDocuments, @NotNull List<Long> newDocIDs) throws ServiceException, ValidationException, SQLException {
        Objects.requireNonNull(oldPf, "Cannot clone doc check obligations. Given portfolio must not be null.");
        Objects.requireNonNull(oldStepID, "Cannot clone doc check obligations. Given step ID must not be null.");
        Objects.requireNonNull(newStepID, "Cannot clone doc check obligations. Given step ID must not be null.");
        Objects.requireNonNull(oldDocuments, "Cannot clone doc check obligations. Given document list must not be null.");
        Objects.requireNonNull(newDocIDs, "Cannot clone doc check obligations. Given list must not be null.");

        DocCheckDao documentCheckDao = DaoFactory.getDao(DocCheckDao.class);
        List<WorkflPfDocCheck> checkList = documentCheckDao.findByPortfolioId(oldPf.getId(), this.connection);

        for (WorkflPfDocCheck check : checkList) {
            if (!check.getWorkflPfStepId().equals(oldStepID)) {
                continue;
            }

            if (newPf != null) {
                check.setWorkflPortfolioId(newPf.getId());
            }
            check.setWorkflPfStepId(newStepID);

            for (WorkflDocument oldDoc : oldDocuments) {
                if (oldDoc.getId().equals(check.getWorkflDocumentId())) {
                    int index = oldDocuments.indexOf(oldDoc);
                    Long newDocUniqueID = newDocIDs.get(index);
                    check.setWorkflDocumentId(newDocUniqueID);
                    break;
                }
            }
            documentCheckDao.insert(check, this.connection);
        }
    }

    /**
     * Copies the upload obligations of the old step, loaded for the whole portfolio and filtered
     * by step; no document ID is remapped for these.
     */
    private void cloneUploadObligations(@NotNull WorkflPortfolio oldPf, WorkflPortfolio newPf, @NotNull Long oldStepID, @NotNull Long newStepID) throws ServiceException, ValidationException, SQLException {
        Objects.requireNonNull(oldPf, "Cannot clone upload document obligations. Given portfolio must not be null.");
        Objects.requireNonNull(oldStepID, "Cannot clone upload document obligations. Given old step ID must not be null.");
        Objects.requireNonNull(newStepID, "Cannot clone upload document obligations. Given new step ID must not be null.");

        UploadDocDeleter uploadDocDeleter = DaoFactory.getDao(UploadDocDeleter.class);
        List<WorkflPfUpldDoc> uploadObligations = uploadDocDeleter.findByPortfolioId(oldPf.getId(), this.connection);

        for (WorkflPfUpldDoc uploadObl : uploadObligations) {
            if (!uploadObl.getWorkflPfStepId().equals(oldStepID)) {
                continue;
            }
            if (newPf != null) {
                uploadObl.setWorkflPortfolioId(newPf.getId());
            }
            uploadObl.setWorkflPfStepId(newStepID);
            uploadDocDeleter.insert(uploadObl, this.connection);
        }
    }

    /**
     * Loads all messages of the old portfolio and copies only those belonging to the old step onto
     * the new step.
     */
    private void cloneStepMessages(@NotNull WorkflPortfolio oldPf, WorkflPortfolio newPf, @NotNull Long oldStepID, @NotNull Long newStepID) throws ServiceException, ValidationException, SQLException {
        Objects.requireNonNull(oldPf, "Cannot clone step messages. Given portfolio must not be null.");
        Objects.requireNonNull(oldStepID, "Cannot clone step messages. Given old step ID must not be null.");
        Objects.requireNonNull(newStepID, "Cannot clone step messages. Given new step ID must not be null.");

        WorkflowMessageDao messageDao = DaoFactory.getDao(WorkflowMessageDao.class);
        List<WorkflPfMessage> oldWorkflowMessages = messageDao.findByPortfolioId(oldPf.getId(), this.connection);

        for (WorkflPfMessage workflowMessage : oldWorkflowMessages) {
            if (!workflowMessage.getWorkflPfStepId().equals(oldStepID)) {
                continue;
            }
            if (newPf != null) {
                workflowMessage.setWorkflPortfolioId(newPf.getId());
            }
            workflowMessage.setWorkflPfStepId(newStepID);
            messageDao.insert(workflowMessage, this.connection);
        }
    }

    /**
     * Copies each document into the new portfolio and returns the new IDs in the same order as
     * documentList, the order every positional remapping relies on. Each loaded document object is
     * itself re-pointed, inserted with its ID cleared so the insert assigns one that is read back,
     * and then given back its old ID. A null ID after any insert aborts with ValidationException.
     */
    private @NotNull List<Long> cloneDocuments(@NotNull WorkflPortfolio newPf, @NotNull List<WorkflDocument> documentList) throws ValidationException, ServiceException, SQLException {
        Objects.requireNonNull(newPf, "Cannot clone documents. Given portfolio clone must not be null.");
        Objects.requireNonNull(documentList, "Cannot clone documents. Given document list must not be null.");

        List<Long> newDocIDs = new ArrayList<>();

        for (WorkflDocument oldDoc : documentList) {
            Long oldDocID = oldDoc.getId();
            oldDoc.setWorkflPortfolioId(newPf.getId());
            oldDoc.setReferenceId((Long) null);

            boolean isPhysicalDoc = oldDoc.getStoragePath() != null || oldDoc.getStoragePath() != null;

            // A storage path marks a document kept on the filesystem; its content is written to a
            // new file so that the clone does not point at the original's file.
            if (isPhysicalDoc) {
                try {
                    storeClonedDocument(oldDoc);
                } catch (IOException e) {
                    String msg = "Storing document in DB. Document was supposed to be stored on the filesystem, but an error occurred: " + e;
                    Logger.warn(msg);
                }
            }

            DocumentDao docDao = DaoFactory.getDao(DocumentDao.class);
            oldDoc.setId(null);
            docDao.insert(oldDoc, this.connection);
            Long newDocID = oldDoc.getId();

            if (newDocID == null) {
                throw new ValidationException("Error while copying documents to portfolio: new document ID is null.");
            }
            newDocIDs.add(newDocID);

            // Restoring the old ID matters: later steps find a record's old document by comparing
            // oldDoc.getId() with the record's document ID, and updateRefusalDocument receives
            // this same list.
            oldDoc.setId(oldDocID); // reset document ID
        }

        return newDocIDs;
    }

    /**
     * Writes the document's content to a newly created storage file, then clears the content and
     * related document and stores the new file's absolute path, so the clone is inserted with only
     * the path. With no storage file available it returns without changing the document, leaving
     * the content for the database insert. If the dump throws, the document is likewise left
     * unchanged.
     */
    private void storeClonedDocument(@NotNull WorkflDocument newDoc) throws IOException {
        Objects.requireNonNull(newDoc, "Cannot clone stored document. Given document must not be null.");

        StorageFile storageFile = StorageManager.getInstance().getStorageFile();

        if (storageFile == null) {
            Logger.warn("Document was supposed to be stored on the filesystem, but no filesystem store is available. Storing in DB instead.");
            return;
        }

        File newStorageFile = storageFile.createFile();
        String path = newStorageFile.getAbsolutePath();
        String msg = "Writing document's clone to the storage file " + path + '.';
        Logger.debug(msg);
        BytesFileDumper.dump(newStorageFile, newDoc.getContent());
        newDoc.setRelatedDocument((SignableDocument) null);
        newDoc.setContent((byte[]) null);
        newDoc.setStoragePath(path);
        newDoc.setStoragePath(path);
    }

    /**
     * Copies the signers of the old step to the new step; the optional signerConsumer sees each
     * signer after it has been re-pointed and before the insert, so it can adjust the copy.
     */
    private void cloneStepSigners(@NotNull WorkflPortfolio oldPf, WorkflPortfolio newPf, @NotNull Long oldStepID, @NotNull Long newStepID, Consumer<WflPfStepSigner> signerConsumer) throws ValidationException, ServiceException, SQLException {
        Objects.requireNonNull(oldPf, "Cannot clone step signer. Given portfolio must not be null.");
        Objects.requireNonNull(oldStepID, "Cannot clone step signer. Given old step ID must not be null.");
        Objects.requireNonNull(newStepID, "Cannot clone step signer. Given new step ID must not be null.");

        StepSignerDao stepSignerDao = DaoFactory.getDao(StepSignerDao.class);
        List<WflPfStepSigner> oldStepSigners = stepSignerDao.findByPortfolioAndStep(oldPf.getId(), oldStepID, this.connection);

        for (WflPfStepSigner signer : oldStepSigners) {
            if (newPf != null) {
                signer.setWorkflPortfolioId(newPf.getId());
            }
            signer.setWorkflPfStepId(newStepID);

            if (signerConsumer != null) {
                signerConsumer.accept(signer);
            }

            stepSignerDao.insert(signer, this.connection);
        }
    }

    /**
     * Closures are copied per portfolio, with only the portfolio ID changed.
     */
    private void cloneClosures(@NotNull WorkflPortfolio oldPf, @NotNull WorkflPortfolio newPf) throws SQLException, ValidationException, ServiceException {
        Objects.requireNonNull(oldPf, "Cannot clone closures. Given portfolio must not be null.");
        Objects.requireNonNull(newPf, "Cannot clone closures. Given portfolio clone must not be null.");

        ClosureDeleter portfolioClosureDeleter = DaoFactory.getDao(ClosureDeleter.class);
        List<WorkflPfClosure> portfolioClosures = portfolioClosureDeleter.findByPortfolioId(oldPf.getId(), this.connection);
        for (WorkflPfClosure closure : portfolioClosures) {
            closure.setWorkflPortfolioId(newPf.getId());
            portfolioClosureDeleter.insert(closure, this.connection);
        }
    }

    /**
     * Copies the old portfolio's observers, found by an example carrying only the old portfolio
     * ID. Unless includeSelfAsObserver is set, observer entries owned by the current user are
     * skipped; both public entry points pass false.
     */
    private void cloneObservers(@NotNull WorkflPortfolio oldPf, @NotNull WorkflPortfolio newPf, boolean includeSelfAsObserver) throws SQLException, ServiceException, ValidationException {
        Objects.requireNonNull(oldPf, "Cannot clone observers. Given portfolio must not be null.");
        Objects.requireNonNull(newPf, "Cannot clone observers. Given portfolio clone must not be null.");

        ObserverDeleter portfolioObserverDeleter = DaoFactory.getDao(ObserverDeleter.class);
        WorkflPfObserver criteria = new WorkflPfObserver();
        criteria.setWorkflPortfolioId(oldPf.getId());
        List<WorkflPfObserver> portfolioObservers = portfolioObserverDeleter.findByExample(criteria, this.connection);
        for (WorkflPfObserver observer : portfolioObservers) {
            if (includeSelfAsObserver || !observer.getOwnerUserId().equals(this.getUserId())) {
                observer.setWorkflPortfolioId(newPf.getId());
                portfolioObserverDeleter.insert(observer, this.connection);
            }
        }
    }

    /**
     * Copies every manager of the old portfolio, found by an example carrying only its ID, onto
     * the clone.
     */
    private void cloneManagers(@NotNull WorkflPortfolio oldPf, @NotNull WorkflPortfolio newPf) throws SQLException, ServiceException, ValidationException {
        Objects.requireNonNull(oldPf, "Cannot clone managers. Given portfolio must not be null.");
        Objects.requireNonNull(newPf, "Cannot clone managers. Given portfolio clone must not be null.");

        ManagerDeleter portfolioManagerDeleter = DaoFactory.getDao(ManagerDeleter.class);
        WorkflPfManager criteria = new WorkflPfManager();
        criteria.setWorkflPortfolioId(oldPf.getId());
        List<WorkflPfManager> portfolioManagers = portfolioManagerDeleter.findByExample(criteria, this.connection);
        for (WorkflPfManager oldManager : portfolioManagers) {
            oldManager.setWorkflPortfolioId(newPf.getId());
            portfolioManagerDeleter.insert(oldManager, this.connection);
        }
    }

    /**
     * Copies the remaining portfolio settings onto the clone and hands them, with the start step
     * set during step cloning, to a single update call. The note is carried over only if the old
     * portfolio has no resubmission ID: a first clone keeps the note, but cloning that clone
     * again, whose resubmission ID is set, leaves the note null. The clone's resubmission ID is
     * set to the old portfolio's ID for resubmission and new-workflow clones alike.
     */
    private void completeCloning(@NotNull WorkflPortfolio oldPf, @NotNull WorkflPortfolio newPf) throws SQLException, ServiceException, ValidationException {
        Objects.requireNonNull(oldPf, "Cannot complete portfolio cloning process. Given portfolio must not be null.");
        Objects.requireNonNull(newPf, "Cannot complete portfolio cloning process. Given portfolio clone must not be null.");

        String note = oldPf.getResubmissionID() == null ? oldPf.getNote() : null;
        newPf.setNote(note);
        newPf.setMinNumOfDocs(oldPf.getMinNumOfDocs());
        newPf.setWorkflowContextId(oldPf.getWorkflowContextId());
        newPf.setWorkflowContxtName(oldPf.getWorkflowContxtName());
        newPf.setLinkedPortfolioId(oldPf.getLinkedPortfolioId());
        newPf.setNoteEdit(oldPf.getNoteEdit());
        newPf.setDepartmentEdit(oldPf.getDepartmentEdit());
        newPf.setEMailGroupId(oldPf.getEMailGroupId());
        newPf.setWorkflowPresetName(oldPf.getWorkflowPresetName());
        newPf.setSigPosBySigner(oldPf.getSigPosBySigner());
        newPf.setPdfOnly(oldPf.getPdfOnly());
        newPf.setSealDocsAtEnd(oldPf.getSealDocsAtEnd());
        newPf.setResubmissionID(oldPf.getId());

        WorkflowPortfolioService2 portfolioService = DaoFactory.getDao(WorkflowPortfolioService2.class);
        WorkflPortfolio portfolio = new WorkflPortfolio();
        portfolio.setId(newPf.getId());
        portfolioService.update(newPf, portfolio, this.connection);
    }
}
