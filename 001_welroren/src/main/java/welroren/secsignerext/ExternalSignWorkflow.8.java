package welroren.secsignerext;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflApprovData;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfApproval;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflRevsnDoc;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowPreset;
import welroren.workflow.bo.WorkflowStep;

public class ExternalSignWorkflow extends AbstractWorkflowPortfolioPreparer {

  /**
   * Lock states passed to the lock service when the approval is denied.
   */
  private static final int[] lockStates = {1, 6};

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
    revDocInfoExample.setStepId(currentStep.getId());
    revDocInfoExample.setSignature(Boolean.TRUE); // is a signature

    final RevisionDocumentDao revsnDocDao = new RevisionDocumentDao( requestContext, this.getDbSettings());
    final List<WorkflRevsnDoc> revsnDocs = revsnDocDao.findByExample( revDocInfoExample, connection );

    // No signature revision documents for this step is an error, not a no-op.
    if (revsnDocs.isEmpty()) {
      throw this.serviceError(
          "Did not find any revision documents in WorkflRevsnDoc for portfolio with ID '"
          + pf.getId() + "' and workflow step ID '" + currentStep + "'.");
    }

    /*
     * Read external documents from database.
     */
    final boolean useDocBytes = true;
    final DocumentDao docDao = new DocumentDao(requestContext, this.getDbSettings());
    final List<WorkflDocument> wdocs = docDao.findByPortfolio(
        pf.getId(), useDocBytes, connection);

    // Without portfolio documents no signature could be matched, so the request fails with status
    // 500.
    if (CollectionUtils.isEmpty(wdocs)) {
      throw new WorkflowException("Cannot verify externally signed documents. Portfolio with ID '"
          + pf.getId() + "' does not contain any documents to verify against.", 500);
    }

    /*
     * Compare the external documents with the documents in portfolio (WorkflDocument)
     * and store their signatures.
     */
    if (connection instanceof PooledConnection) {
      ((PooledConnection) connection).flush();
    }
    // Each signature revision document is handled on its own; one that has no bytes or no matching
    // document is skipped, but a failed store aborts the whole method, and signatures already
    // stored for earlier entries are not undone here.
    for (final WorkflRevsnDoc revsnDoc : revsnDocs) {
      byte[] extSignature = null;

      /*
       * Load the signature.
       */
      final String stoFileName = revsnDoc.getStoredFileName();
      // A stored file name takes precedence over the data column; the column is read only when no
      // file name is set.
      if (null != stoFileName) {
        try {
          extSignature = FileUtils.readFile(stoFileName);
        } catch (final IOException e) {
          throw new ServiceException("Could not read the externally signed document (workflow revision "
              + "signature with ID " + revsnDoc.getId() + ") from " + stoFileName + ": " + e.getMessage(), e);
        }
      } else {
        extSignature = revsnDoc.getData();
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
          wDocBytes = wdoc.getDocBytes();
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
            + "document for revision document '" + revsnDoc.getRevisionDocId() + "'.");
      } else {
        try {
          ExternalSignWorkflow.storeExternalSignature(workflDocId, revsnDoc.getRevisionDocId(),
              extSignature, docDao, connection);
        } catch (final Exception e) {
          // Any failure while storing is rethrown, which stops the loop for the remaining revision
          // documents.
          throw wrapError(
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

    if (PortfolioStateUtil.isFinishedOrCanceled(pf.getState().intValue())) {
      throw new WorkflowException("The portfolio with ID '" + pfId + "' is already finished or canceled.",
          403);
    }

    // Only an external session may access this method
    if (!(this.currentUser instanceof ExternalSignerSession)) {
      throw new WorkflowException("Session is not an external session.", 403);
    }
    final ExternalSignerSession es = (ExternalSignerSession) this.currentUser;

    // Check if the session belongs to the portfolio
    if (!es.getPortfolioId().equals(pfId)) {
      throw new WorkflowException("External user is not allowed to access portfolio " + pfId,
          403);
    }

    final WorkflPfStep currentStep = es.getCurrentStep();
    final Long currentStepId = currentStep.getId();

    // Save approval entry.
    final WorkflPfApproval approv = new WorkflPfApproval();
    approv.setPortfolioId(pfId);
    approv.setStepId(currentStepId);
    // Approval type 3 here, type 2 for a delegate request and type 1 in the entries removed by
    // deleteRevisionEntries.
    approv.setType(Long.valueOf(3L));
    final ApprovalDao approvDao = new ApprovalDao(requestContext, this.getDbSettings());
    try {
      approvDao.insert(approv, connection);
    } catch (final ValidationException e) {
      throw this.wrapError("Cannot insert workflow approval for postal request.", e);
    }

    // Runs after the insert, so the approval service sees the stored entry.
    ServiceRegistry.getInstance().getApprovalService().processApproval(pf, approv);

    // Write history entries
    final HistoryEntry hist = HistoryEntry.create(pf, 43);

    // The same history entry goes to both the history service and the workflow history.
    ServiceRegistry.getInstance().getHistoryService().addEntry(pf, currentStepId, hist);
    this.createWorkflowHistory(pf, currentStep, hist);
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

    if (PortfolioStateUtil.isFinishedOrCanceled(pf.getState().intValue())) {
      throw new WorkflowException("The portfolio with ID '" + pfId + "' is already finished or canceled.",
          403);
    }

    // Only an external session may access this method
    if (!(this.currentUser instanceof ExternalSignerSession)) {
      throw new WorkflowException("Session is not an external session.", 403);
    }
    final ExternalSignerSession es = (ExternalSignerSession) this.currentUser;

    // Check if the session belongs to the portfolio
    if (!es.getPortfolioId().equals(pfId)) {
      throw new WorkflowException("External user is not allowed to access portfolio " + pfId,
          403);
    }

    final WorkflPfStep currentStep = es.getCurrentStep();
    final Long currentStepId = currentStep.getId();

    // Save approval entry.
    final WorkflPfApproval approv = new WorkflPfApproval();
    approv.setPortfolioId(pfId);
    approv.setStepId(currentStepId);
    approv.setType(Long.valueOf(2L));
    final ApprovalDao approvDao = new ApprovalDao(requestContext, this.getDbSettings());
    try {
      approvDao.insert(approv, connection);
    } catch (final ValidationException e) {
      throw this.wrapError("Cannot insert workflow approval for signer delegate request.", e);
    }

    // Save approval data
    final WorkflApprovData approvData = new WorkflApprovData();
    approvData.setPortfolioId(pfId);
    approvData.setStepId(currentStepId);
    // Must follow the approval insert, since the data row refers to approv.getId().
    approvData.setApprovalId(approv.getId());
    approvData.setEmail(delegate.getEmail());

    // The phone number is stored only when both number and country code have text; otherwise it
    // stays unset.
    if (StringUtils.hasText(delegate.getPhoneNumber()) && StringUtils.hasText(delegate.getCountryCode())) {
      approvData.setPhoneNumber(PhoneNumberParser.parse(delegate.getPhoneNumber(), delegate.getCountryCode()).format());
    }

    approvData.setFirstName(delegate.getFirstName());
    approvData.setLastName(delegate.getLastName());
    approvData.setTitle(delegate.getTitle());
    // The request value is mapped through the Salutation enum and stored by its code.
    approvData.setSalutation(ApprovDataDeleter.Salutation.fromValue(delegate.getSalutation()).getCode());

    final ApprovDataDeleter dataDao = new ApprovDataDeleter(requestContext, this.getDbSettings());
    try {
      dataDao.insert(approvData, connection);
    } catch (final ValidationException e) {
      throw this.wrapError("Cannot insert workflow approval data for signer delegate request.", e);
    }

    // Processed only after both the approval and its data were inserted.
    ServiceRegistry.getInstance().getApprovalService().processApproval(pf, approv);

    // Write history entries
    final HistoryEntry hist = HistoryEntry.create(pf, 44);

    ServiceRegistry.getInstance().getHistoryService().addEntry(pf, currentStepId, hist);
    this.createWorkflowHistory(pf, currentStep, hist);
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
    validateRequest(pfId, null, "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.denyApprovalForWorkflow");

    // Save history entry
    final WorkflPortfolio pf = loadPortfolio(pfId);
    // The lock update runs before the history entry and the notifications.
    ServiceRegistry.getInstance().getLockService().update(pf, lockStates, null);

    // The history entry and notifications use the portfolio's current step.
    final WorkflPfStep latestStep = loadPortfolioStep(pf.getCurrentStepId());
    final HistoryEntry hist = HistoryEntry.create(pf, 16, null);

    ServiceRegistry.getInstance().getHistoryService().addEntry(pf, latestStep.getId(), hist);
    this.createWorkflowHistory(pf, latestStep, hist);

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

    final StorageFile stoFile = (StorageFile) RequestContext2.getStorageFile();
    // Exactly one of file and column holds the signature; the other field is cleared through
    // setNullFields so a row never keeps both.
    if (null != stoFile) {
      final File stoFolder = stoFile.createFile();
      Logger.debug("Writing the externally created "
          + "signature to the storage file " + stoFolder.getAbsolutePath() + ".");
      BytesFileDumper.write(stoFolder, docBytes);
      revDoc.setSigStoredFileName(stoFolder.getAbsolutePath());
      revDoc.setNullFields(new String[]{"signature"});
    } else {
      Logger.debug("Writing the externally created signature to the database.");
      revDoc.setSignature(docBytes);
      revDoc.setNullFields(new String[]{"sigStoredFileName"});
    }

    // Exactly one row must be updated; zero or several matches for this ID both raise an error.
    final long updCnt = docDao.update(revDoc, wflDoc, connection);
    if (updCnt != 1) {
      throw serviceError("Could not copy revision document to "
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
      return DocumentDao.readContent(wdoc, Integer.MAX_VALUE);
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
    revDocInfoExample.setStepId(currentStep.getId());
    revDocInfoExample.setSignature(Boolean.TRUE); // is a signature
    final long delCnt = DaoFactory.get(RevisionDocumentDao.class)
        .deleteByExample(revDocInfoExample, connection);
    Logger.debug("Deleted " + delCnt + " entries from table WorkflRevsnDoc "
        + "for portfolio with ID '" + pf.getId()
        + "' and workflow step ID '" + currentStep + "'.");

    // Delete all approval entries again
    final WorkflPfApproval apprExample = new WorkflPfApproval();
    apprExample.setPortfolioId(pf.getId());
    apprExample.setStepId(currentStep.getId());
    // Only approvals of type 1 for this step are deleted.
    apprExample.setType(Long.valueOf(1L));
    final long dcCnt2 = DaoFactory.get(ApprovalDao.class)
        .deleteByExample(apprExample, connection);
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
    step.setPortfolioId(pf.getId());
    step.setTenantId(pf.getTenantId());
    step.setSkipped(Boolean.FALSE);
    step.setFinished(Boolean.FALSE);
    step.setCanceled(Boolean.FALSE);
    step.setReminderCount(Long.valueOf(0L));

    // Choose the signature level of the action
    Long signatureLevel = 1L;
    // Level 1 stays unless the action code supports levels and the configuration enables them; QES
    // is checked before QTSP and QTSP before PAdES, so the first enabled one decides.
    if (ActionCodeUtil.hasSignatureLevel( actionCode.intValue())
        && currentSigWflConf.isSignatureLevelEnabled()) {
      if (currentSigWflConf.isQesEnabled()) {
        signatureLevel = 2L;
      } else if (currentSigWflConf.isQtspEnabled()) {
        signatureLevel = 3L;
      } else if (currentSigWflConf.isPadesEnabled()) {
        signatureLevel = 5L;
      }
    }

    Long actionId;
    try {
      // The action is inserted first because the step stores its ID.
      actionId = DaoFactory.get(ActionDao.class).insert(
          actionCode, signatureLevel, connection);
    } catch (final ValidationException e) {
      throw wrapError("Cannot insert WorkflowAction", e);
    }

    step.setActionId(actionId);

    try {
      // The step must be inserted before the signer and the portfolio update, which both use
      // step.getId().
      DaoFactory.get(WflPfStepDao.class).insert(step, connection);
    } catch (final ValidationException e) {
      throw wrapError("Cannot insert workflow portfolio step", e);
    }

    // insert step signers
    final WflPfStepSigner signer = new WflPfStepSigner();
    signer.setStepId(step.getId());
    signer.setPortfolioId(pf.getId());
    signer.setSignerType( Long.valueOf( SignerType.USER.getCode()));
    // The session user becomes the only signer of this first step.
    signer.setUserName(this.currentUser.getUserName());
    signer.setUserId(this.getSessionUserId());
    signer.setSigned(Boolean.FALSE);
    signer.setRejected(Boolean.FALSE);
    signer.setDelegated(Boolean.FALSE);
    signer.setNotified(Boolean.FALSE);
    signer.setReminded(Boolean.FALSE);
    signer.setOptional(Boolean.FALSE);
    signer.setActive(Boolean.TRUE);
    try {
      DaoFactory.get(StepSignerDao.class).insert(signer, connection);
    } catch (final ValidationException e) {
      throw wrapError("Cannot insert workflow portfolio step signer", e);
    }

    // update workflow portfolio
    final String wflName = this.createWorkflowName( pf.getId(), requestContext, connection);
    pf.setCurrentStepId(step.getId());
    pf.setPresetId(workflPreset.getId());
    pf.setDescription(workflPreset.getDescription());
    pf.setSettings(workflPreset.getSettings());
    pf.setName(wflName);

    pf.setStarted(Boolean.TRUE);

    try {
      DaoFactory.get(WorkflowPortfolioService2.class)
      .update(pf, connection);
    } catch (final ValidationException e) {
      throw wrapError("Cannot update workflow portfolio ", e);
    }

    // Write signature annotations to database
    final Map<String, Object> signatureAnnots = getSignatureAnnots();
    savePortfolioSignatureAnnots(step, pf.getId(), signatureAnnots, null, null, false, requestContext, connection);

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
    ServiceRegistry.getInstance().getHistoryService()
    .addEntry(pf, step.getId(), hist);
    this.createWorkflowHistory(pf, step, hist);

    if (0 < vsWait) {
      // Wait until all documents of the portfolio have been checked for viruses (the maximum wait
      // time is defined by vsWait).
      final List docs = DaoFactory.get(DocumentDao.class).findVirusScanInfo(
          pf.getId(), false, false, connection);
      // An empty document list is rejected before waiting, so a portfolio with no documents cannot
      // be started this way.
      if (docs.isEmpty()) {
        throw serviceError("Cannot direct sign a portfolio without any documents");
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

        final WorkflowPortfolioFlaggedEvent flagEvent = new WorkflowPortfolioFlaggedEvent(
            pf, 25, "The external virus scan has deleted documents of the portfolio.");
        this.getEventDispatcher().dispatch(pf, step, flagEvent);

        throw new WorkflowException( getMessageText("80000877"));
      }

      // Reached only when the wait finished and no document was removed.
      final HistoryEntry hist2 = HistoryEntry
          .create(
              pf,
              2);
      ServiceRegistry.getInstance().getHistoryService()
      .addEntry(pf, step.getId(), hist2);
      this.createWorkflowHistory(pf, step, hist2);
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
    if (this.getSessionUserId() == null) {
      throw this.serviceError("Session user ID is null.");
    }

    // Signing is possible while the portfolio is in progress or has not been started yet.
    return this.isInProgress(pf) || this.isNotStarted(pf);
  }
}
