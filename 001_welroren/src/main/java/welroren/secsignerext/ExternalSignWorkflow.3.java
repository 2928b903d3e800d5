package welroren.secsignerext;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import welroren.workflow.bo.WfPfAnnotOptions;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowPreset;

public class ExternalSignWorkflow extends AbstractWorkflowPortfolioPreparer {

    /**
     * Statuses checked before cancelling a portfolio
     */
    private static final int[] cancelStatuses = new int[] { 1, 2, 6, 7 };

    /**
    * Statuses checked before deleting a portfolio
    */
    private static final int[] deleteStatuses = new int[] { 24, 1, 6, 7, 3 };

    /**
     * Statuses checked before signing and finishing a portfolio
     */
    private static final int[] ACTION_TYPES = new int[] { 2, 6 };


    private final Map<String, Object> signAndFinishPortfolio(Long workflowPortfolioId,
                                                             Long workflowId,
                                                             Map<String, Object> qrCodeData,
                                                             RequestContext ctx,
                                                             Connection conn)
            throws ServiceException, SQLException, WorkflowException {

        WorkflPortfolio wPortfolio = findPortfolio(workflowPortfolioId);
        WorkflowPreset defaultWorkflow = findPreset(workflowId);
        WorkflowConf defaultSettings = loadWorkflowConf(getOrgId(), ctx, conn);

        startWorkflow(wPortfolio, defaultWorkflow, resolveWorkflowId(wPortfolio, defaultSettings), defaultSettings, ctx, conn);

        // The portfolio is reloaded because starting the workflow changes its status. The object
        // from before the start would be checked against the old state.
        WorkflPortfolio wPortfolioAfterStart = loadPortfolio(workflowPortfolioId, false);
        ServiceRegistry.getInstance().getStatusValidator().validateStatus(wPortfolioAfterStart, ACTION_TYPES, new int[]{7});

        // This check runs after the workflow was started, so a missing session user fails only
        // once the start has taken effect.
        if (getSessionUserId() == null)
            throw newServiceException("Session userid is null. Cannot sign and finish portfolio with ID '" + workflowPortfolioId + "'.");

        //Use the first step of the portfolio
        List<WorkflPfStep> steps = DaoFactory.get(WorkflPfStepDao.class).findByPortfolioId(wPortfolioAfterStart.getId(), conn);
        if (steps.isEmpty())
            throw newServiceException("Cannot sign portfolio as no steps were found.");
        // The first step is whatever the DAO returns first. Its order decides which step gets
        // signed.
        WorkflPfStep zeroStep= steps.get(0);

        return buildWorkflPortfolio(workflowPortfolioId,
                                    zeroStep.getId(),
                                    qrCodeData,
                                    ctx,
                                    conn);
    }

    protected void moveToNextSteps(List<PortfolioStepPair> listOfStepsToMove, Integer customReason,
                                   RequestContext ctx,
                                   Connection conn)
            throws ServiceException, SQLException, WorkflowException {
        moveToNextSteps(listOfStepsToMove, null, customReason, ctx, conn);
    }

    private final void moveToNextSteps(List<PortfolioStepPair> listOfStepsToMove,
                                       StepTrigger trigger,
                                       Integer customReason,
                                       RequestContext ctx,
                                       Connection conn)
            throws ServiceException, SQLException, WorkflowException {
        PortfolioStepService psService = ServiceRegistry.getInstance().getPortfolioStepService();
        PortfolioService portService=getPortfolioService();
        SignerConfigSupplier sqsSignerSessionSupplier = ServiceRegistry.getInstance().getSignerConfigSupplier();
        final List<FinishedPortfolio> finishedPortfolios = new ArrayList<>();

        // Process the portfolios ordered by their IDs
        List<PortfolioStepPair>
                listOfStepsToMoveOrdered =
                listOfStepsToMove.stream().sorted(Comparator.comparing(e -> e.getPortfolio().getId())).collect(Collectors.toList());

        for (PortfolioStepPair portStepPair : listOfStepsToMoveOrdered) {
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
            int portfolioStatus = processingPortfolioBo.getStatus();
            // A portfolio that is not processable is skipped with only a warning. Its step stays
            // unprocessed and its pair gets none of the attributes set at the end of the loop.
            if (!PortfolioStateUtil.isProcessable(portfolioStatus)) {
                Logger.warn("Cannot process portfolio with ID '"+processingPortfolioBo.getId()
                        +"' and move to next workflow step as this portfolio is in state " + portfolioStatus);
                continue;
            }

            // Set this step as processed
            WorkflPfStep whereToSetOtherValues = new WorkflPfStep();
            whereToSetOtherValues.setId(processedStepBo.getId());
            WorkflPfStep otherValuesToSet = new WorkflPfStep();
            otherValuesToSet.setProcessed(Boolean.TRUE);
            if(currentUser instanceof  ExternalSignerSession){
                otherValuesToSet.setProcessedBy(((ExternalSignerSession)currentUser).getSignerId());
            }else{
                otherValuesToSet.setProcessedBy(getSessionUserId());
            }
            otherValuesToSet.setFinished(new Date());
            long count;
            try {
                count = DaoFactory.get(WorkflPfStepDao.class).update(otherValuesToSet, whereToSetOtherValues, conn);
            } catch (ValidationException | ServiceException | SQLException ex) {
                throw wrapError("Could not set workflow step processed", ex);
            }
            // The filter holds only the step ID, so anything other than exactly one updated row
            // means the step is missing or the ID is not unique. Either case aborts the move.
            if(count!=1L){
                throw new WorkflowException("Could not set workflow step processed. Updated "+count
                        +" steps in database. Should have been exactly one.", 500);
            }

            WorkflPfStep nextStep = null;
            // A null workflow flag counts as enabled. When the flag is false, no next step is
            // looked up, so every processed step finishes the portfolio.
            if (BooleanUtil.isNotFalse(processingPortfolioBo.getWorkflowEnabled())) {
                nextStep = psService.getNextStep(processingPortfolioBo, processedStepBo);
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
                historyEntryType = 21;
            } else {
                switch (psService.getSignatureFlag(processedStepBo.getSignaturePageId())) {
                    case 1:
                        historyEntryType = 21;
                        break;
                    case 19:
                        historyEntryType = 23;
                        break;
                    case 20:
                        historyEntryType = 30;
                        break;
                    case 22:
                        historyEntryType = 31;
                        break;
                    case 23:
                        historyEntryType = 32;
                        break;
                    default:
                        historyEntryType = 20;
                }
            }


            HistoryEntry sigPageseHistorie = new HistoryEntry(processingPortfolioBo, historyEntryType, null);
            Long nextStepPrimaryKey = nextStep != null ? nextStep.getId() : null;

            if (BooleanUtil.isNotFalse(processingPortfolioBo.getWorkflowEnabled())) {
                // Create signatures from this step as documents in next step if needed
                copySignaturesToNextStep(processingPortfolioBo.getId(), processedStepBo.getId(), nextStepPrimaryKey, ctx, conn);
            }

            // Stored QR code data is cleared for the processed step whether or not the portfolio
            // finishes.
            sqsSignerSessionSupplier.getQrCodeStore().clear(processingPortfolioBo.getId(), processedStepBo.getId());

            ServiceRegistry.getInstance().getPortfolioStatusUpdater().updateStatus(processingPortfolioBo, nextStepPrimaryKey, sigPageseHistorie);
            // Record the workflow history
            createWorkflowHistoryWithIndex(processingPortfolioBo, processedStepBo, trigger, sigPageseHistorie, customReason);

            if (lastStep) {
                WorkflowPortfolioMessageEvent historyEntryWorkflowMessage = new WorkflowPortfolioMessageEvent(processingPortfolioBo, 3, null);

                // Finishing writes a second status update with no current step and the finish
                // event. This comes after the step-move update above.
                ServiceRegistry.getInstance().getPortfolioStatusUpdater().updateStatus(processingPortfolioBo, (Long) null, (HistoryEntry) historyEntryWorkflowMessage);

                // workflow history
                createWorkflowHistory(processingPortfolioBo, processedStepBo, historyEntryWorkflowMessage);
                // When the step entry already has type 31, no extra type 31 entry is added for
                // upload documents, so it is never recorded twice.
                if(historyEntryType != 31){
                    // Add the upload entry if the step has upload documents
                    try {
                        if(CollectionUtils.isNotEmpty(ServiceRegistry.getInstance().getUploadDocumentService().findUploadDocuments(processingPortfolioBo.getId(), processedStepBo.getId()))){
                            addWorkflowHistory(processingPortfolioBo, processedStepBo, HistoryEntry.create(processingPortfolioBo, 31), null);
                        }
                    } catch (SQLException e) {
                        throw new WorkflowException("Error while fetching upload documents for workflowPortfolioId " + processingPortfolioBo.getId() + " Reason: " + e.getLocalizedMessage(), e);
                    }
                }
                // Finishing is collected here and done in one batch after the loop. This way every
                // portfolio in the batch is moved before any of them is documented, sealed or
                // reported as finished.
                FinishedPortfolio pfAsStarterForUserService = FinishedPortfolio.create(processingPortfolioBo, processedStepBo, historyEntryWorkflowMessage, portStepPair.getOrigin(), portStepPair.getAttributes());
                finishedPortfolios.add(pfAsStarterForUserService);

                // The finish entry is the latest history entry
                sigPageseHistorie=historyEntryWorkflowMessage;
            } else {
                // Inform the signers of the next step
                informStepSigners(processingPortfolioBo, nextStep, false, ctx, conn);
            }
            // This receives the finish event for a last step and the step entry otherwise, because
            // of the reassignment above.
            portService.applyHistoryEntry(processingPortfolioBo,processedStepBo,sigPageseHistorie);
            portStepPair.setAttribute("portfolioid", processingPortfolioBo.getId());
            portStepPair.setAttribute("movedtonextstep", Boolean.TRUE);
            portStepPair.setAttribute("processedworkflowstep", processedStepBo.getId());
            portStepPair.setAttribute("nextworkflowstep ", nextStepPrimaryKey);
        }

        // Finish the portfolios whose last step was processed
        if (!finishedPortfolios.isEmpty()) {
            finishPortfolios(finishedPortfolios, ctx, conn);

            notifyPortfolioFinished(finishedPortfolios);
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
        DocumentDao wDocumentBl=new DocumentDao(ctx,getDaoContext());
        final WorkflPortfolio portfolio=findPortfolio(workflowPortfolioId);
        List<WorkflDocument> oldWorkflDocList=wDocumentBl.findByPortfolioId(workflowPortfolioId, true, conn);

        // An empty portfolio throws even when it is about to finish. The early return for
        // finishing without a final step configuration comes only after this check.
        if(CollectionUtils.isEmpty(oldWorkflDocList)){
            throw new WorkflowException("Workflow portfolio with ID '"+workflowPortfolioId +"' and workflow step "
                    + "with ID '"+workflowStepId+"' in workflow  with ID '"+portfolio.getWorkflowId()+"' is empty.", 500);
        }

        if (newWorkflowStepId == null && portfolio.getFinalStepConfig() == null) {
            return;
        }

        for (WorkflDocument curWorkflDoc : oldWorkflDocList) {
            byte[] postData;
            try {
                postData = DocumentDao.readView(curWorkflDoc, 20);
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
            if(StringUtils.isDocumentData(postData) || StringUtils.isContainerData(postData, null)){
                byte[] newData=null;
                File newPdf=null;
                TempFileHandle tempFileHandle=(TempFileHandle) StorageManager.getInstance().getTempFileHandle();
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
                            newData = curWorkflDoc.getData();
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
                            BytesFileDumper.write(newPdf, curWorkflDoc.getData());
                        }
                    } catch (Exception ex) {
                        throw new ServiceException("Could not write the signature in workflow document "+curWorkflDoc.getFileName()
                                +" to a storage file to use it as document in the next workflow step: "+ex.getMessage(), ex);
                    }
                }

                upd.setData(newData);
                // Exactly one of data and storage path is non-null at this point, depending on the
                // branch taken above. Mime type and checksum are carried over unchanged from the
                // existing document.
                upd.setStoragePath(newPdf==null ? null : newPdf.getAbsolutePath());
                upd.setMimeType(curWorkflDoc.getMimeType());
                upd.setChecksum(curWorkflDoc.getChecksum());
                try {
                    wDocumentBl.update(upd, filter, conn);
                } catch (ValidationException ex) {
                    throw wrapError("Cannot insert workflow document to next workflow step for portfolio with ID '"+workflowPortfolioId+"'.", ex);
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
        final DocumentDao documentDao = new DocumentDao(ctx, getDaoContext());
        new RevisionDocumentDao(ctx, getDaoContext());
        final WorkflowConf workflowSettings = loadWorkflowConf(getOrgId(), ctx, conn);
        checkOrgLicence(getOrgId());
        final boolean addProtocolToSimple = workflowSettings.getBooleanValue("add_protocol_to_simple_signed_documents");
        final boolean addProtocolToAll = workflowSettings.getBooleanValue("add_protocol_to_all_documents");

        final List<DocumentedPortfolio> toDocument = new ArrayList<>();
        final List<PortfolioDocumentContext> toSign = new ArrayList<>();

        for (FinishedPortfolio fp : finished) {
            WorkflPortfolio portfolio = fp.getPortfolio();
            WorkflPfStep workflowStepPfStep = fp.getStep();
            //Document the portfolio if configured or if it has revised documents
            boolean shallDocument = WorkflowConfigService2.shallDocument(workflowSettings, portfolio)
                    || documentDao.countRevisions(portfolio.getId(), conn) > 0L;
            final boolean doSeal = WorkflowConfigService2.shallSeal(workflowSettings, portfolio);
            //If the documents are needed, we require at least one file!
            List<WorkflDocument> documents = null;
            // The documents are loaded only when they are needed for documenting or for a
            // protocol. Then at least one document is required, so an empty portfolio cannot
            // finish.
            if(shallDocument||addProtocolToSimple||addProtocolToAll){
                try {
                    documents = documentDao.findByPortfolioId(portfolio.getId(), true, conn);
                } catch (SQLException ex) {
                    throw new WorkflowException("Cannot finish workflow portfolio with ID '"+portfolio.getId()
                            +" because workflow documents cannot be read from the database: "+ex.getMessage(), 500, ex);
                }
                if (CollectionUtils.isEmpty(documents)) {
                    throw new WorkflowException("Cannot finish workflow portfolio with ID '"+portfolio.getId()
                            +"' because the portfolio does not contain any documents.", 500);
                }
            }
            if(shallDocument){
                toDocument.add(DocumentedPortfolio.create(portfolio, workflowStepPfStep, documents, fp.getOrigin(), fp.getAttributes()));
            }
            WorkflowProtocol myWorkflowProtocol = null;
            // The status 42 is set on the in-memory object only, before the protocol is built from
            // it. Whenever a protocol flag is set, this block runs, so the protocol appended below
            // is never null.
            if(doSeal||addProtocolToSimple||addProtocolToAll){
                portfolio.setStatus(Integer.valueOf(42));
                //Write the workflow protocol for the portfolio
                myWorkflowProtocol= WorkflowProtocolBuilder.build(portfolio, false, false, ctx,conn);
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
                toSign.add(new PortfolioDocumentContext(portfolio, AbstractDao.toStepReference(workflowStepPfStep), DocumentDao.protocolDocument(myWorkflowProtocol)));
                //Get all signers for this portfolio
                List<WflPfStepSigner> stepSigners=ServiceRegistry.getInstance().getPortfolioStepService().getStepSigners(portfolio.getId());
                // A sealed portfolio must still have its steps. If none are found, finishing
                // throws even though the signer list was already read.
                if(new WorkflPfStepDao(ctx,getDaoContext()).findByPortfolioId(portfolio.getId(), conn).isEmpty()){
                    throw newServiceException("Did not get the list of workflow portfolio steps for the portfolio with ID '"+portfolio.getId()
                            +"' which was finished just now.");
                }
                for(WflPfStepSigner curSigner : stepSigners) {
                    if(SignerType2.needsProtocol(curSigner)){
                        final WorkflowProtocol
                                curWorkflowProtocol= WorkflowProtocolBuilder.buildForSigner(portfolio, curSigner,
                                false, ctx, conn);
                        final PortfolioDocumentContext ctxLine = new PortfolioDocumentContext(portfolio, curSigner.getStep(), DocumentDao.signerProtocolDocument(curWorkflowProtocol));
                        toSign.add(ctxLine);
                    }
                }
            }
            //Archive the portfolio on finish if archiving is enabled and a QR code view exists
            if (ctx.getConfiguration().isArchivingEnabled() && PortfolioStateUtil.isFinishType(fp.getHistoryEntry().getType())) {
                try {
                    if (DaoFactory.get(QRCodeViewDao.class).findByUri(portfolio.getQrCodeUri(), conn).isPresent()) {
                        ServiceRegistry.getInstance().getArchiveService().archivePortfolio(findPortfolio(portfolio.getId()),portfolio.getQrCodeUri(), getSessionUserId(), getOrgId(), this::restorePortfolio);
                    }
                } catch (Exception e) {
                    Logger.warnWithCause(e, "Error during trying to archiving portfolio.");
                }
            }
        }
        if(!toDocument.isEmpty()){
            processDocumentedPortfolios(toDocument, ctx, conn);
            if(addProtocolToSimple || addProtocolToAll){
                //Write the workflow protocol and append it to the documents
                for(DocumentedPortfolio curPortfolio:toDocument){
                    WorkflowProtocol newProtocol= WorkflowProtocolBuilder.build(curPortfolio.getPortfolio(), false, false,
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
            throw newServiceException("Cannot restore WorkflowPortfolio. " +
                "ID of given portfolio must not be null.");
        }

        // The portal endpoint is called before any history check, so it is reached even when the
        // restore is then rejected.
        callRestEndpoint(workflowPortfolio.getId(), null, "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.addBackPortfolio");

        AugmentedSignatureQuery portfolioHistory = new AugmentedSignatureQuery(ctx, getDaoContext());
        List<Integer> historyList = portfolioHistory.findStatusHistory(workflowPortfolio.getId(), conn);
        if (CollectionUtils.isEmpty(historyList)) {
            throw newServiceException("Cannot restore WorkflowPortfolio. " +
                "No status for given portfolio found.");
        }
        // A single-entry history is rejected here whether or not it is a deletion: if it is one,
        // this check throws, and if not, the next check does. So only histories of two or more
        // entries reach the state lookup.
        if (historyList.size()==1
                && PortfolioStateUtil.isDeleted(historyList.get(0))) {
            throw newServiceException("Cannot restore WorkflowPortfolio. " +
                "Given portfolio was deleted before creation.");
        }
        if (!PortfolioStateUtil.isDeleted(historyList.get(0))) {
            throw newServiceException("Cannot restore WorkflowPortfolio. " +
                "Given portfolio was not deleted.");
        }
        //Skip repeated deletion entries to find the last state before the deletion
        Integer newPortfolioState = historyList.get(1);
        // After the two checks above the list holds at least two entries, so index 1 always
        // exists. Entries equal to 26 are skipped, and if every entry from index 1 on is 26, the
        // last one is kept.
        for (int i=1; i<historyList.size(); ++i) {
            newPortfolioState = historyList.get(i);
            if (!newPortfolioState.equals(26)) {
                break;
            }
        }
        // States 2, 24 and 7 are restored as 6, so a restored portfolio never comes back in one of
        // those three states.
        if(newPortfolioState.intValue()==2 || newPortfolioState.intValue()==24 || newPortfolioState.intValue()==7){
            newPortfolioState = 6;
        }
        boolean isSignedOrFinished = false;
        // States 3 and 42 both restore to 3. For these the current step stays processed and no
        // signers are informed, so the method returns right after the history entry.
        if(newPortfolioState.intValue()==3 || newPortfolioState.intValue()==42){
            newPortfolioState = 3;
            isSignedOrFinished = true;
        }
        String restoreMessage = "Restored portfolio to status " + newPortfolioState;

        //save the new state in main table
        WorkflowPortfolioStatusEvent restoreWorkflowPortfolioStatusEvent = new WorkflowPortfolioStatusEvent(workflowPortfolio, newPortfolioState, restoreMessage);
        // The status update and history use the portfolio's current step. That step must load,
        // because its ID is read on the next line.
        WorkflPfStep workflPfStep = loadStep(workflowPortfolio.getCurrentStepId());
        ServiceRegistry.getInstance().getPortfolioStatusUpdater().updateStatus(workflowPortfolio, workflPfStep.getId(), restoreWorkflowPortfolioStatusEvent);
        //record workflow history
        createWorkflowHistoryWithIndex(workflowPortfolio, workflPfStep, null, restoreWorkflowPortfolioStatusEvent, null);

        if (isSignedOrFinished) {
            //if the last state was a finished one, then old step is processed. So do nothing, after default historyentry
            return;
        }
        //if the new portfolio is in a restored state, then this step is not processed
        workflPfStep.setProcessed(Boolean.FALSE);
        DaoFactory.get(WorkflPfStepDao.class).markUnprocessed(workflPfStep.getId(), conn);

        // The restored state is converted before the check, so the signers of the current step are
        // informed only when that state is processable.
        if(PortfolioStateUtil.isProcessable(PortfolioStateUtil.toPortfolioStatus(newPortfolioState.intValue()))) {
            informStepSigners(workflowPortfolio, workflPfStep, true, ctx, conn);
        }
        getPortfolioService().applyHistoryEntry(workflowPortfolio,workflPfStep,restoreWorkflowPortfolioStatusEvent);
    }


    private final void cancelOrDeletePortfolio(WorkflPortfolio portfolioBo, boolean deleteWorklowPortfolio, RequestContext ctx, Connection conn) throws ServiceException, SQLException, WorkflowException {
        if (portfolioBo == null || portfolioBo.getId() == null) {
            throw newServiceException("Cannot cancel the workflow portfolio. " +
                    "The ID of given portfolio is null.");
        }

        //cancel/remove portfolio
        if (deleteWorklowPortfolio) {
            // The portal endpoint is called before the session and status checks, so it is reached
            // even when they then throw.
            callRestEndpoint(portfolioBo.getId(), null, "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.deletePortfolio");
        }else{
            callRestEndpoint(portfolioBo.getId(), null, "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.cancelWorkflow");
        }

        if (getSessionUserId() == null && !(currentUser instanceof ExternalSignerSession))
            throw newServiceException("Session userid is null but the session is not an SignaturePortalExternSession instance.");

        if (deleteWorklowPortfolio) {
            // Delete and cancel validate against different status lists. 24 and 3 are in the
            // delete list only, and 2 is in the cancel list only.
            ServiceRegistry.getInstance().getStatusValidator().validateStatus(portfolioBo, deleteStatuses,  null);
        }else{
            ServiceRegistry.getInstance().getStatusValidator().validateStatus(portfolioBo, cancelStatuses,  null);
        }

        WorkflPfStep actualWorkflowStep=null;
        if(portfolioBo.getCurrentStepId()!=null){
            try{
                // A failure to load the current step is only traced. The step is then chosen from
                // all of the portfolio's steps.
                actualWorkflowStep = loadStep(portfolioBo.getCurrentStepId());
            }catch(Exception ex){
                //Only log, the step is searched in the list of steps below
                Logger.trace(ex);
            }
        }
        if(actualWorkflowStep==null){
            List<WorkflPfStep> steps = new WorkflPfStepDao(ctx, getDaoContext()).findByPortfolioId(portfolioBo.getId(), conn);
            // A portfolio without steps gets only a portfolio history entry with type 8, even on
            // cancel, because a workflow history entry needs a step.
            if(steps.isEmpty()){
                Logger.error("The portfolio with ID '"+portfolioBo.getId()
                        +"' shall be "+(deleteWorklowPortfolio?"deleted":"canceled")+" but does not have any steps. "
                        + "Will mark the portfolio as deleted directly.");
                //since we don't have the step we can't create the WorkflHistory - so just write the portfolio history
                WorkflowPortfolioLabeledEvent historyEntry = new WorkflowPortfolioLabeledEvent(portfolioBo, 8, "Portfolio is deleted as it does not have any steps.");
                ServiceRegistry.getInstance().getPortfolioStatusUpdater().updateStatus(portfolioBo, (Long)null, (HistoryEntry) historyEntry );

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

        final String reason = resolveReason("declinereasonfromsigner", "declinereasonfromstarter");

        if (deleteWorklowPortfolio) {
            WorkflowPortfolioFlaggedEvent entry = new WorkflowPortfolioFlaggedEvent(portfolioBo, 8, reason);
            getPortfolioService().applyDeletion(portfolioBo, actualWorkflowStep, entry);
        }else{
            ServiceRegistry.getInstance().getCancelService().cancelPortfolio(portfolioBo, actualWorkflowStep, false, getDefaultReason());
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
        if (workflowPortfolio.isUnfinished()) {
            throw new WorkflowException("Workflow portfolio with ID '" + workflowPortfolio.getId() + "' is in unfinished state.", 500);
        }

        Long docId = getLongParam(new String[]{"docId"});
        // The revocation type comes from the "type" request parameter, and its history type is
        // written before the document is revoked.
        RevocationType type = RevocationType.fromUrlKey(getRequestParam(new String[]{"type"}));
        final String reason = getRequestParam(new String[]{"reason"});

        HistoryEntry entry;
        entry = HistoryEntry.create(workflowPortfolio, type.getHistoryType());

        ServiceRegistry.getInstance().getPortfolioStatusUpdater().updateStatus(workflowPortfolio, (Long)null, entry);

        ServiceRegistry.getInstance().getDocumentRevocationService().revokeDocument(getSessionUserId(), docId, type, reason);
    }

    private final void undoTemporaryRevocation(WorkflPortfolio workflowPortfolio,
                                          RequestContext ctx,
                                          Connection conn)
            throws ServiceException, SQLException, WorkflowException {
        Objects.requireNonNull(workflowPortfolio, "Cannot revoke the workflow portfolio. The given portfolio is null.");
        Objects.requireNonNull(workflowPortfolio.getId(), "Cannot revoke the workflow portfolio. The ID of given portfolio is null.");

        final Long docId = getLongParam(new String[]{"docId"});

        //call portal portfolio rest endpoint
        callRevokePortfolio(workflowPortfolio, ctx, conn);

        PortfolioState finishedState = PortfolioState.PORTFOLIO_FINISHED;

        DocumentRevocationService docRevoke = ServiceRegistry.getInstance().getDocumentRevocationService();
        docRevoke.undoRevoke(getSessionUserId(), docId, finishedState);

        // The status entry with type 3 is written only once no revoked documents remain, so
        // undoing one of several revocations leaves the status unchanged.
        if (! docRevoke.hasRevokedDocuments(workflowPortfolio.getId())) {
            HistoryEntry entry;
            entry = HistoryEntry.createWithMessage(workflowPortfolio, 3, "Undo temporary revocation");
            ServiceRegistry.getInstance().getPortfolioStatusUpdater().updateStatus(workflowPortfolio, (Long)null, entry);
        }
    }

    private final void callRevokePortfolio(@NotNull WorkflPortfolio workflowPortfolio,
                                           RequestContext ctx,
                                           Connection conn)
            throws WorkflowException {

        callRestEndpoint(workflowPortfolio.getId(), null, "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.revokePortfolio");
    }

    private final void setAnnotationOptions(final @NotNull WfPfAnnotOptions dt, final @NotNull Long workflowPortfolioId,
            final Connection conn) throws SQLException, ServiceException, WorkflowException {
        Objects.requireNonNull(dt, "Given annotation options object must not be null.");
        Long signatureAnnotationId = dt.getSignatureAnnotationId();
        Objects.requireNonNull(workflowPortfolioId, "Portfolio ID must not be null.");
        Objects.requireNonNull(signatureAnnotationId, "Signature Annotation ID must not be null.");

        callRestEndpoint(workflowPortfolioId, null, "welroren.secsignid.rest.signatureportal.v1.SPSignatureAnnotation.setSigAnnotationOptionsForWorkflow");
        //Set the portfolio annotation ID to null
        dt.setPortfolioAnnotationId((Long) null);
        try {
            DaoFactory.get(AnnotationOptionsDao.class).insert(dt, null, workflowPortfolioId, null, conn);
        } catch (ValidationException ex) {
            throw wrapError("Cannot insert annotation options for portfolio ID '"
                    + workflowPortfolioId + "' and signature annotation ID '"
                    + signatureAnnotationId + "'.", ex);
        }
    }
}
