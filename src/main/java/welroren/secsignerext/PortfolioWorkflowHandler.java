package welroren.secsignerext;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WPfApprEntries;
import welroren.workflow.bo.WRejHistEntries;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfApproval;
import welroren.workflow.bo.WorkflPfMetaData;
import welroren.workflow.bo.WorkflPfRefuse;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflRevsnDoc;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowHistory;

/**
 * Defines the invalidation handling tasks in the context of a workflow
 * portfolio.
 */
@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class PortfolioWorkflowHandler {

  /**
   * Name of the entry for the user's invalidation message.
   */
  private static final String INVALIDATION_MESSAGE = "invalidatereasonfromsigner";
  /**
   * Name of the entry for the IDs of the invalidated documents.
   */
  private static final String INVALIDATION_DOCS = "invalidatedocids";
  /**
   * Name of the entry for the workflow metadata that was defined during
   * approval.
   */
  private static final String METADATA_INFO = "metadata";
  /**
   * One-based page at which the invalidation note is inserted.
   */
  private static final int PAGE_NUMBER = 1;

  @Injected
  private RequestContext context;

  @Injected
  private Connection connection;

  @Injected
  private ServerConfig user;

  @Injected
  private ConfigService configService;

  /**
   * Every workflow configuration read in this class goes through this service, always keyed by
   * user.getPort().
   */
  @Injected
  private WorkflowConfigService2 workflowConfigService;

  @Injected
  private PortfolioMetadataService portfolioMetadataService;

  @Injected
  private WorkflowHistoryUpdater historyUpdater;

  @Injected
  private ProtocolBuilderFactory protocolBuilderFactory;

  @Injected
  private PortfolioService portfolioService;

  @Injected
  private WorkflowMailer workflowMailer;

  @Injected
  private PortfolioStepService portfolioStepService;

  @Injected
  private IdProfileService2 idProfileService;

  /**
   * Returns user.getPort(). refusePortfolio passes this to getConfig where other methods pass
   * user.getPort() directly, so both read the same configuration.
   */
  private Long getUserId() {

    return this.user.getPort();
  }

  /**
   * Returns user.getLifetime(). It is passed as the role ID to resolveUser and is recorded as the
   * modifier of invalidated documents and revision entries.
   */
  private Long getUserRoleId() {

    return this.user.getLifetime();
  }

  /**
   * Invalidates/Rejects the portfolio, depending on the given JSON input.
   *
   * @param portfolio
   *          The portfolio to be invalidated/rejected.
   * @param pfStep
   *          The current step.
   * @param userInput
   *          The input of the user. If {@code invalidated} exists, the given
   *          portfolio is invalidated, otherwise it is rejected.
   * @throws ServiceException
   *           Throws in case of error while rejecting or invalidating.
   * @throws SQLException
   *           Throws in case of error while rejecting or invalidating.
   * @throws WorkflowException
   *           Throws in case of error while rejecting or invalidating.
   */
  public void dispatchDecision(WorkflPortfolio portfolio, WorkflPfStep pfStep, Map<String, Object> userInput)
          throws ServiceException, SQLException, WorkflowException {

    // Only the presence of the key matters; its value is never read. Any input without it is
    // handled as a rejection.
    if (userInput.containsKey("invalidated")) {
      // When approval is needed, no document is invalidated now. The request is stored as approval
      // entries, and documents are invalidated only if cancelWorkflow later replays it.
      if (this.invalidationNeedsApproval(portfolio, userInput)) {
        Logger.info("Approval needed for invalidation of portfolio " + portfolio.getId());
        this.requestInvalidationApproval(portfolio, userInput, pfStep);
      } else {
        Logger.info("Invalidating portfolio " + pfStep.getWorkflPortfolioId() + " at portfolio step " + pfStep.getId());
        this.invalidatePortfolio(portfolio, pfStep, userInput);
      }
    } else {
      Logger.info("Rejecting portfolio " + pfStep.getWorkflPortfolioId() + " at portfolio step " + pfStep.getId());
      // start is true, so the current user's decline permission is checked and a start event is
      // recorded.
      this.rejectPortfolio(portfolio, pfStep, true, userInput);
    }
  }

  /**
   * Invalidate documents.
   *
   * @param portfolio
   *          A workflow portfolio.
   * @param pfStep
   *          A workflow portfolio step.
   * @param requestData
   *          Information submitted by the user to be invalidated.
   * @throws ServiceException
   *           Throws in case of error while validating or invalidating the
   *           documents.
   * @throws SQLException
   *           Throws in case of error while validating or invalidating the
   *           documents.
   * @throws WorkflowException
   *           Throws in case of error while validating or invalidating the
   *           documents.
   */
  private void invalidatePortfolio(@NotNull WorkflPortfolio portfolio, @NotNull WorkflPfStep pfStep,
          Map<String, Object> requestData) throws ServiceException, SQLException, WorkflowException {

    Objects.requireNonNull(portfolio, "Given workflow portfolio must not be null.");
    Objects.requireNonNull(pfStep, "Given workflow portfolio step must not be null.");

    // Perform some validations.
    this.validateInvalidationRequest(portfolio, requestData, pfStep);

    // Validation must stay first, because invalidateDocuments does not check portfolio state,
    // permissions or document ownership itself.
    this.invalidateDocuments(portfolio, requestData, pfStep);
  }

  /**
   * Invalidates each document with the given ID.
   *
   * @param portfolio
   *          A workflow portfolio.
   * @param requestData
   *          Information submitted by the user to be invalidated.
   * @param pfStep
   *          The current portfolio step.
   * @throws ServiceException
   *           Throws in case of error while storing metadata, marking the
   *           documents as invalidated or recording the history.
   * @throws SQLException
   *           Throws in case of error while storing metadata, marking the
   *           documents as invalidated or recording the history.
   * @throws WorkflowException
   *           Throws in case of error while storing metadata, marking the
   *           documents as invalidated or recording the history.
   */
  private void invalidateDocuments(@NotNull WorkflPortfolio portfolio, @NotNull Map<String, Object> requestData,
          @NotNull WorkflPfStep pfStep) throws ServiceException, SQLException, WorkflowException {

    Objects.requireNonNull(portfolio, "Given workflow portfolio must not be null.");
    Objects.requireNonNull(requestData, "Given request data map must not be null.");
    Objects.requireNonNull(pfStep, "Given workflow portfolio step must not be null.");

    // Exit if there are no documents to be invalidated.
    if (!requestData.containsKey(INVALIDATION_DOCS)
            || CollectionUtil.isEmpty((Collection<?>) MapUtil.getLongList(requestData, INVALIDATION_DOCS))) {
      // Both an absent key and an empty list end here with 400. refuseByInvalidation relies on
      // this list having at least one element.
      throw new WorkflowException("Cannot invalidate documents. No document ID was provided.", 400);
    }

    // Extract invalidation data.
    final String invalidationMessage = MapUtil.getString(requestData, new String[] { INVALIDATION_MESSAGE });
    // Metadata is written before any document is touched. On the cancelWorkflow path it comes from
    // loadApprovalData.
    final List<Map<String, Object>> metadata = MapUtil.getList(requestData, METADATA_INFO);

    // Store metadata information
    this.portfolioMetadataService.storePortfolioMetadata(metadata, portfolio.getId());

    // Date of invalidation, used for the reports and the document updates.
    Date invalidationDate = new Date();

    // Build a protocol builder to generate the invalidation report.
    WorkflowProtocolBuilder protocolBuilder = this.protocolBuilderFactory.createProtocolBuilder(getUserId(),
            getUserRoleId(), portfolio, invalidationDate);

    // Initialize history elements.
    WorkflowHistory invalidationHistory;

    // Do the document invalidation.
    this.markDocumentsInvalidated(portfolio, requestData, pfStep, protocolBuilder, metadata, invalidationMessage,
            invalidationDate);

    // markDocumentsInvalidated has already run, so the listed documents are flagged in the
    // database when these coverage checks read them. Ending the workflow takes priority over
    // informing the manager. Only when neither applies is a folder event recorded and the workflow
    // continued.
    if (this.invalidationEndsWorkflow(portfolio, requestData)) {
      // The invalidation ends the workflow: record the corresponding event.
      invalidationHistory = this.recordRefusal(portfolio, requestData, pfStep, invalidationMessage);
    } else if (this.invalidationInformsManager(portfolio, requestData)) {
      // The portfolio is refused because of the invalidation (45).
      invalidationHistory = this.refuseByInvalidation(portfolio, requestData, pfStep);
    } else {
      // Record the invalidation and continue with the workflow.
      HistoryEntry aborted = new WorkflowPortfolioFolderEvent(portfolio, invalidationMessage,
              MapUtil.getLongList(requestData, INVALIDATION_DOCS));
      // External sessions resolve the actor from the external signer, all others from role ID and
      // user ID. recordRefusal and rejectPortfolio use the same rule.
      aborted.setActor(BaseSession.isExternalSession(this.user)
              ? configService.resolveExternalSigner(((ExternalSignerSession) this.user).getSigner())
              : configService.resolveUser(this.getUserRoleId(), this.getUserId()));

      // insertInvalidationHistory attaches the details to this return value. A null result only
      // produces a warning there.
      invalidationHistory = this.historyUpdater.updateHistory(portfolio, pfStep, aborted, null, null);

      // Continue with the workflow.
      Logger.info("Invalidation of documents complete. Invalidation did not terminate portfolio.");
    }

    // Add the invalidation details to the recorded history entry.
    this.insertInvalidationHistory(requestData, invalidationHistory);
  }

  /**
   * Inserts entries related to invalidation into the workflow history entry of
   * the invalidation action.
   *
   * @param requestData
   *          Information submitted by the user to be invalidated.
   * @param invalidationHistory
   *          (Optional) Workflow history entry of the invalidation action. If
   *          {@code null}, the method does nothing.
   * @throws ServiceException
   *           Throws in case of error while storing the {@link WRejHistEntries}
   *           entries.
   */
  private void insertInvalidationHistory(@NotNull Map<String, Object> requestData,
          WorkflowHistory invalidationHistory) throws ServiceException {

    Objects.requireNonNull(requestData, "Given request data map must not be null.");

    // Return immediately, if no invalidation history was recorded.
    if (invalidationHistory == null) {
      Logger.warn("Cannot insert invalidation entries into history. No workflow history entry found.");
      return;
    }

    // Store the invalidation details into the history.
    List<WRejHistEntries> invalidationDetails = new ArrayList<>();

    // Invalidation message.
    WRejHistEntries invalidationMessage = new WRejHistEntries();
    // These names must equal the literals that getInvalidatedDocuments reads back when it lists
    // invalidated documents.
    invalidationMessage.setName(INVALIDATION_MESSAGE);
    invalidationMessage.setValue(
            MapUtil.getString(requestData, new String[] { INVALIDATION_MESSAGE }));
    invalidationDetails.add(invalidationMessage);

    // IDs of the invalidated documents.
    WRejHistEntries invalidatedDocs = new WRejHistEntries();
    invalidatedDocs.setName(INVALIDATION_DOCS);
    invalidatedDocs
            .setValue(MapUtil.getString(requestData, new String[] { INVALIDATION_DOCS }));
    invalidationDetails.add(invalidatedDocs);

    // Entries are keyed by the history entry's ID, so that entry must exist before this call.
    new HistoryEntryDao(this.context, null).insertAll(invalidationDetails, invalidationHistory.getId(),
            this.connection);
  }

  /**
   * Sets the current portfolio step to awaiting invalidation approval (47). An
   * entry is added to the approval entries table to save the invalidation data
   * until a manager approved the invalidation. This method also triggers a mail
   * notification.
   *
   * @param portfolio
   *          A workflow portfolio.
   * @param requestData
   *          Information submitted by the user to be invalidated.
   * @param pfStep
   *          The current portfolio step.
   * @throws WorkflowException
   *           Throws in case of error while validating or inserting the
   *           approval.
   * @throws ServiceException
   *           Throws in case of error while storing the approval entries or
   *           updating the portfolio.
   * @throws SQLException
   *           Throws in case of error while accessing the database.
   */
  private void requestInvalidationApproval(@NotNull WorkflPortfolio portfolio, @NotNull Map<String, Object> requestData,
          WorkflPfStep pfStep) throws WorkflowException, ServiceException, SQLException {

    Objects.requireNonNull(portfolio, "Given workflow portfolio must not be null.");
    Objects.requireNonNull(requestData, "Given request data map must not be null.");

    // This is the same validation as a direct invalidation, so a request refused here never
    // creates an approval row.
    this.validateInvalidationRequest(portfolio, requestData, pfStep);

    // Generate the WorkflowPfApproval object.
    WorkflPfApproval invalidationApproval = new WorkflPfApproval();
    invalidationApproval.setWorkflPortfolioId(portfolio.getId());
    // The approval row carries pfStep's ID. hasPendingApproval searches with the portfolio's
    // current step ID, so it finds this row only while that step is still current.
    invalidationApproval.setWorkflPfStepId(pfStep.getId());
    // hasPendingApproval searches with this same type value 4, so both places must change
    // together.
    invalidationApproval.setType(Long.valueOf(4L));

    ApprovalDao dao = new ApprovalDao(this.context, null);

    // Insert the new approval entry
    try {
      dao.insert(invalidationApproval, this.connection);
    } catch (ServiceException | ValidationException e) {
      // Only validation has run before this point, so this method has written nothing yet when the
      // insert fails.
      throw new WorkflowException("Cannot insert workflow approval for invalidation request.", e);
    }

    // This must follow the insert, because the entries are keyed by invalidationApproval.getId().
    this.storeApprovalEntries(requestData, invalidationApproval);

    // Send the mail notification, update the status and save the history entry.
    this.workflowMailer.notifyApprovalRequested(portfolio, invalidationApproval);
    // Status 47 is one of the two conditions validateInvalidationState accepts as awaiting
    // approval.
    HistoryEntry awaitingApproval = HistoryEntry.create(portfolio, PortfolioState.WAIT_FOR_INVALIDATION_APPROVAL.getStateId());
    this.portfolioService.updatePortfolioState(portfolio, pfStep.getId(), awaitingApproval);
    this.historyUpdater.updateHistory(portfolio, pfStep, awaitingApproval, null,
            null);
  }

  /**
   * Stores information about the invalidation inside the database.
   *
   * @param requestData
   *          Information submitted by the user to be invalidated.
   * @param invalidationApproval
   *          Information about an invalidation approval.
   * @throws ServiceException
   *           Throws in case of error while storing the {@link WPfApprEntries}
   *           entries.
   */
  private void storeApprovalEntries(@NotNull Map<String, Object> requestData, WorkflPfApproval invalidationApproval)
          throws ServiceException {

    Objects.requireNonNull(requestData, "Given request data map must not be null.");

    List<WPfApprEntries> approvalEntries = new ArrayList<>();

    // If no metadata is used, we can skip this entry.
    List<Map<String, Object>> metadata = MapUtil.getList(requestData, METADATA_INFO);
    // The metadata entry is written only when metadata is present. loadApprovalData never reads it
    // back and reloads metadata from the portfolio instead.
    if (!CollectionUtil.isEmpty((Collection<?>) metadata)) {
      WPfApprEntries storedMetadata = new WPfApprEntries();
      storedMetadata.setName(METADATA_INFO);
      storedMetadata.setValue(JsonUtil.toJson(metadata));
      approvalEntries.add(storedMetadata);
    }

    // Store invalidation message (if any).
    final String invalidationMsg = MapUtil.getString(requestData,
            new String[] { INVALIDATION_MESSAGE });
    WPfApprEntries storedInvalidationMessage = new WPfApprEntries();
    storedInvalidationMessage.setName(INVALIDATION_MESSAGE);
    // A missing message is stored as an empty string, so the entry always exists.
    storedInvalidationMessage.setValue(invalidationMsg != null ? invalidationMsg : "");
    approvalEntries.add(storedInvalidationMessage);

    // IDs of the documents to be invalidated.
    List<Long> docIds = MapUtil.getLongList(requestData, INVALIDATION_DOCS);
    WPfApprEntries storedDocIds = new WPfApprEntries();
    storedDocIds.setName(INVALIDATION_DOCS);
    // Stored as JSON so that loadApprovalData can read it back as a list of Long.
    storedDocIds.setValue(JsonUtil.toJson(docIds));
    approvalEntries.add(storedDocIds);

    DaoFactory.getDao(ApprovalEntryDao.class).insertAll(approvalEntries, invalidationApproval.getId(),
            this.connection);
  }

  /**
   * Deletes the invalidation data information from a specific portfolio from
   * the database.
   *
   * @param portfolio
   *          A workflow portfolio.
   * @throws ServiceException
   *           Throws in case of error while deleting the approval entries.
   * @throws SQLException
   *           Throws in case of error while loading the approval or deleting
   *           the approval entries.
   */
  private void deleteApprovalEntries(@NotNull WorkflPortfolio portfolio) throws ServiceException, SQLException {

    Objects.requireNonNull(portfolio, "Given workflow portfolio must not be null.");

    // Setup the approval dao.
    ApprovalEntryDao approvalData = new ApprovalEntryDao(this.context, null);
    ApprovalDao invalidationApproval = new ApprovalDao(this.context, null);

    // Get the corresponding approval entry.
    WorkflPfApproval approval = invalidationApproval.findByPortfolio(portfolio.getId(), this.connection);
    // Only the approval's entries are deleted; this method leaves the approval row itself in
    // place. hasPendingApproval can therefore still find it afterwards.
    if (approval != null) {
      // Delete all stored invalidation data for this approval.
      Logger.info(
       "Deleting all stored entries for approval with ID '" + approval.getId() + "'.");
      approvalData.deleteAll(approval.getId(), this.connection);
    } else {
      // A missing approval only logs a warning, and the caller continues.
      Logger.warn("Couldn't delete stored entries for approval linked to portfolio with ID '" + portfolio.getId() + "'. No approval found.");
    }
  }

  /**
   * Stores the invalidation data information from a specific portfolio into a
   * Map.
   *
   * @param portfolio
   *          A workflow portfolio.
   * @return Map containing the submitted invalidation information defined by
   *         the user.
   * @throws ServiceException
   *           Throws in case of error while loading the approval data.
   * @throws SQLException
   *           Throws in case of error while loading the approval data.
   * @throws WorkflowException
   *           Throws if no approval was found.
   */
  private Map<String, Object> loadApprovalData(@NotNull WorkflPortfolio portfolio)
          throws ServiceException, SQLException, WorkflowException {

    Objects.requireNonNull(portfolio, "Given workflow portfolio must not be null.");

    // Setup the approval dao.
    ApprovalEntryDao approvalDataDao = new ApprovalEntryDao(this.context, null);
    ApprovalDao invalidationApprovalDao = new ApprovalDao(this.context, null);

    // Get the corresponding approval entry.
    WorkflPfApproval approval = invalidationApprovalDao.findByPortfolio(portfolio.getId(), this.connection);
    // Without an approval this method throws, whereas getApprovalDetails returns an empty map.
    if (approval != null) {
      Logger.info(
              "Retrieving all stored entries for approval with ID '" + approval.getId() + "'.");
      Map<String, Object> approvalData = approvalDataDao.loadAll(approval.getId(), this.connection);
      // Process the metadata information.
      Map<String, Object> invalidationApprovalData = new HashMap<>();
      invalidationApprovalData.put(INVALIDATION_MESSAGE,
              MapUtil.getValue(approvalData, INVALIDATION_MESSAGE, String.class));
      invalidationApprovalData.put(INVALIDATION_DOCS,
              MapUtil.getList(approvalData, INVALIDATION_DOCS, Long.class));
      // Retrieve all entries as list of Map
      List<WorkflPfMetaData> metadata = this.portfolioMetadataService.loadPortfolioMetadata(portfolio.getId(),
              this.user.getPort(), true);
      // Metadata is rebuilt from the portfolio's stored metadata, not from the approval's
      // METADATA_INFO entry. An empty result still puts an empty list under METADATA_INFO.
      List<Map<String, Object>> metadataMap = new ArrayList<>();
      if (!metadata.isEmpty()) {
        for (WorkflPfMetaData t : metadata) {
          metadataMap.add(MetaDataDeleter.toMap(t));
        }
      }
      invalidationApprovalData.put(METADATA_INFO, metadataMap);
      return invalidationApprovalData;
    } else {
      throw new WorkflowException("Cannot get approval data for invalidation request. No approval found.");
    }
  }

  /**
   * Retrieves the invalidation details, like invalidation reason for the
   * documents provided in the corresponding history entries. The returned
   * information is used to display all necessary information for the manager
   * decide about invalidation approval.
   *
   * @param portfolio
   *          A workflow portfolio.
   * @return Map containing all information about the invalidation.
   */
  public Map<String, Object> getInvalidationDetails(@NotNull WorkflPortfolio portfolio, Map<String, Object> requestData) {

    Objects.requireNonNull(portfolio, "Given workflow portfolio must not be null.");

    // Any load failure is logged at info level and yields an empty map instead of an exception.
    try {
      Map<String, Object> invalidationDetails = new HashMap<>();
      Map<String, Object> approvalData = this.getApprovalDetails(portfolio);
      Map<String, Object> invalidatedDocs = this.getInvalidatedDocuments(portfolio);
      invalidationDetails.put("approval", approvalData);
      invalidationDetails.put("invalidated", invalidatedDocs);
      // The value is stored as the string 'true' or 'false', not as a Boolean.
      invalidationDetails.put("terminateworkflow",
              String.valueOf(this.invalidationEndsWorkflow(portfolio, requestData)));
      return invalidationDetails;
    } catch (SQLException | ServiceException | WorkflowException e) {
      Logger.info("Invalidation details for the portfolio with ID '"
              + portfolio.getId() + "' not found: " + e);
      return Collections.emptyMap();
    }
  }

  /**
   * Retrieves the stored approval entries for the currently selected
   * {@code portfolio}.
   *
   * @param portfolio
   *          A workflow portfolio.
   * @return Map containing details about the invalidation request.
   * @throws SQLException
   *           Throws in case of error while loading the approval or its
   *           entries.
   */
  private Map<String, Object> getApprovalDetails(@NotNull WorkflPortfolio portfolio) throws SQLException {

    Objects.requireNonNull(portfolio, "Given workflow portfolio must not be null.");

    ApprovalEntryDao approvalDataDao = new ApprovalEntryDao(this.context, null);
    ApprovalDao invalidationApprovalDao = new ApprovalDao(this.context, null);

    WorkflPfApproval approval = invalidationApprovalDao.findByPortfolio(portfolio.getId(), this.connection);

    // Load all approval entries
    Map<String, Object> approvalData = new HashMap<>();
    // No approval gives an empty map, not an error.
    if (approval != null) {
      approvalData.putAll(approvalDataDao.loadAll(approval.getId(), this.connection));
    }

    return approvalData;
  }

  /**
   * This method retrieves the list of all {@link WorkflowHistory} entries for
   * the given {@code portfolio}.
   *
   * @param portfolio
   *          A workflow portfolio to get history entries for.
   * @return List of workflow history entries.
   * @throws SQLException
   *           Thrown in case of error while loading the history entries.
   * @throws ServiceException
   *           Thrown in case of error while loading the history entries.
   */
  private List<Map<String, Object>> getHistoryEntries(@NotNull WorkflPortfolio portfolio) throws ServiceException, SQLException {

    Objects.requireNonNull(portfolio, "Given workflow portfolio must not be null.");

    // Set up dao's used.
    PortfolioStateTransitioner historyDao = new PortfolioStateTransitioner(this.context, null);
    HistoryEntryDao historyDataDao = new HistoryEntryDao(this.context, null);

    // Load all entries from DB and store them in a map.
    List<Map<String, Object>> historyEntries = new ArrayList<>();
    for (WorkflowHistory historyEntry : historyDao.loadByPortfolio(portfolio.getId(), this.connection)) {
      Map<String, Object> entry = historyDataDao.loadAsMap(historyEntry.getId(), this.connection);
      entry.put("datecreated", historyEntry.getDateCreated());
      // The display name is first and last name when both are non-null, otherwise the user name if
      // non-empty, otherwise the login. For example, first 'A', last 'B' and user name 'ab' gives
      // 'A B'.
      String userName = historyEntry.getUserName() != null && !historyEntry.getUserName().isEmpty()
              ? historyEntry.getUserName()
              : historyEntry.getUserLogin();
      if (historyEntry.getFirstName() != null && historyEntry.getLastName() != null) {
        userName = historyEntry.getFirstName() + ' ' + historyEntry.getLastName();
      }
      entry.put("user", userName);
      historyEntries.add(entry);
    }

    return historyEntries;
  }

  /**
   * Retrieves all invalidated documents and the corresponding information about
   * the invalidation like invalidation message, date and user who executed the
   * invalidation action.
   *
   * @param portfolio
   *          A workflow portfolio.
   * @return Map containing all invalidation details for the invalidated
   *         documents.
   * @throws ServiceException
   *           Thrown in case of error while calling getHistoryEntries().
   * @throws SQLException
   *           Thrown in case of error while calling getHistoryEntries().
   */
  private Map<String, Object> getInvalidatedDocuments(@NotNull WorkflPortfolio portfolio) throws ServiceException, SQLException {

    Objects.requireNonNull(portfolio, "Given workflow portfolio must not be null.");

    List<Map<String, Object>> historyEntries = this.getHistoryEntries(portfolio);

    // Iterate over the history entries searching for invalidations.
    Map<String, Object> invalidatedDocs = new HashMap<>();
    for (Map<String, Object> entry : historyEntries) {
      // Calculate the IDs of the invalidated documents.
      String jsonIds = MapUtil.getString(entry, new String[] { "invalidatedocids" });

      // Ids are given as e.g., '[2362134694897835, 2362134787121234]', so we
      // need to get rid of the brackets and split the string at the commas.
      List<Long> docIds = jsonIds == null ? Collections.emptyList()
              : Arrays.stream(jsonIds.substring(1, jsonIds.length() - 1).split(","))
                      .map(String::trim).map(Long::valueOf).collect(Collectors.toList());

      // Collect the invalidation details.
      Map<String, Object> invalidationDetails = new HashMap<>();
      // One details map is shared by all document IDs of the same history entry.
      String invalidationMessage = MapUtil.getString(entry,
              new String[] { "invalidatereasonfromsigner" });
      String signer = MapUtil.getString(entry, new String[] { "user" });
      String dateCreated = MapUtil.getString(entry, new String[] { "datecreated" });
      invalidationDetails.put("invalidatereasonfromsigner", invalidationMessage);
      invalidationDetails.put("user", signer);
      invalidationDetails.put("datecreated", dateCreated);

      // Store the details for all affected documents.
      for (Long id : docIds) {
        // Keys are the document IDs as strings. A document named in several history entries keeps
        // the details of the last entry in load order, because later puts overwrite earlier ones.
        invalidatedDocs.put(String.valueOf(id), invalidationDetails);
      }
    }

    return invalidatedDocs;
  }

  /**
   * Changes the old document id of the invalidated doc to the new document id
   * of the newly resigned doc.
   *
   * @param portfolioOld
   *          Old Portfolio.
   * @param portfolioClone
   *          Cloned portfolio.
   * @throws SQLException
   *           Thrown in case of error while loading or updating the refusal.
   * @throws ValidationException
   *           Thrown in case of error while updating the refusal.
   * @throws ServiceException
   *           Thrown in case of error while loading or updating the refusal.
   */
  final void updateRefusalDocument(@NotNull WorkflPortfolio portfolioOld, @NotNull WorkflPortfolio portfolioClone,
      @NotNull List<WorkflDocument> oldDocuments, @NotNull List<Long> invalidatedDocIds)
          throws SQLException, ServiceException, ValidationException {

    Objects.requireNonNull(portfolioOld,
            "Cannot update refusal information. Given portfolio must not be null.");
    Objects.requireNonNull(portfolioClone,
            "Cannot update refusal information. Given portfolio clone must not be null.");
    Objects.requireNonNull(oldDocuments,
            "Cannot update refusal information. Given list of old documents must not be null.");
    Objects.requireNonNull(invalidatedDocIds,
            "Cannot update refusal information. Given list of new document IDs must not be null.");

    //Change the identifier to the new document id.
    RefuseDeleter rfl = DaoFactory.getDao(RefuseDeleter.class);
    // The refusal is looked up by the old portfolio ID only. Its document ID must appear in
    // oldDocuments, otherwise a ServiceException follows.
    WorkflPfRefuse exdoc = rfl.loadByPortfolio(portfolioOld.getId(), true, this.connection);
    int index = -1;
    // oldDocuments and invalidatedDocIds are parallel lists. The new document ID is taken from the
    // same index at which the refused document sits in the old list. For example, old [10, 20, 30]
    // with refused 20 and new [11, 21, 31] gives 21, so both lists must keep the same order.
    for (int i = 0; i < oldDocuments.size(); i++) {
      if (oldDocuments.get(i).getId().equals(exdoc.getDocumentId())) {
        index = i;
        break;
      }
    }
    if (index == -1) {
      throw new ServiceException("Error while updating refusal information: old document ID has not been refused.");
    }
    // The clone portfolio ID and the new document ID are written in one update of the refusal row.
    exdoc.setClonePortfolioId(portfolioClone.getId());
    exdoc.setNewDocumentId(invalidatedDocIds.get(index));

    rfl.update(exdoc, exdoc.getId(), this.connection);
  }

  /**
   * Retrieves all refusal details from a specific portfolio from the database.
   *
   * @param portfolio
   *          A workflow portfolio.
   * @return Map containing the rejection information defined by the user.
   */
  public Map<String, Object> getRefusalDetails(@NotNull WorkflPortfolio portfolio) {

    Objects.requireNonNull(portfolio, "Given workflow portfolio must not be null.");

    // Return an empty map if the portfolio doesn't have the correct status.
    if (portfolio.getResubmissionID() == null &&
    		portfolio.getPortfolioState() != PortfolioState.REFUSED_BY_SIGNER.getStateId() && portfolio.getPortfolioState() != PortfolioState.RESUBMITTED.getStateId()) {
      // This is reached when there is no resubmission ID and the status is neither 45 nor 46.
      return Collections.emptyMap();
    }

    // We need to differentiate between resubmission reason and refusal
    // reason.
    final boolean refused = (portfolio.getPortfolioState() == PortfolioState.REFUSED_BY_SIGNER.getStateId() || portfolio.getPortfolioState() == PortfolioState.RESUBMITTED.getStateId());

    // refused depends on the status alone. Status 45 or 46 wins even when a resubmission ID is
    // set, and resubmissionid is then reported as null.
    try {
      // Read refusal details from DB and map them for UI display.
      Map<String, Object> rejection = AbstractDao.toMap(new RefuseDeleter(this.context, null)
          .loadByPortfolio(portfolio.getId(), refused, this.connection));
      if (rejection.containsKey("reason") && rejection.get("reason") != null) {
        rejection.put("reason",
                StringUtils.escapeHtml(rejection.get("reason").toString()));
      }
      rejection.put("resubmissionid",
              refused ? null : portfolio.getResubmissionID());
      return rejection;
    } catch (SQLException e) {
      // Only SQLException is caught here. Other failures propagate.
      Logger.info("Refusal details for the portfolio with ID '"
              + portfolio.getId() + "' not found: " + e);
      return Collections.emptyMap();
    }
  }

  /**
   * Checks if all documents are covered by invalidation. If {@code userInput}
   * contains all not yet invalidated documents in {@code portfolio}, the method
   * returns true, else false. The check is based on user input, as the DB might
   * not be updated yet.
   *
   * @param portfolio
   *          The workflow portfolio.
   * @param userInput
   *          The input of the user, containing all document IDs to be
   *          invalidated.
   * @return True, if all documents are invalidated.
   * @throws ServiceException
   *           Throws in case of error while loading the documents.
   * @throws SQLException
   *           Throws in case of error while loading the documents.
   */
  private boolean areAllDocumentsCovered(@NotNull WorkflPortfolio portfolio, @NotNull Map<String, Object> userInput)
          throws ServiceException, SQLException {

    Objects.requireNonNull(portfolio, "Given workflow portfolio must not be null.");
    Objects.requireNonNull(userInput, "Given request data map must not be null.");

    // Coverage is judged against the user's list, so it holds before the flags are written.
    // Documents already flagged in the database count as covered either way.
    List<Long> invalidatedDocIds = MapUtil.getLongList(userInput, INVALIDATION_DOCS);
    for (WorkflDocument doc : DaoFactory.getDao(DocumentDao.class)
            .findByPortfolio(portfolio.getId(), false, this.connection)) {
      // Only documents whose flag is exactly FALSE must appear in the user's list. A null flag is
      // treated like an invalidated document. A portfolio with no documents counts as fully
      // covered.
      if (Boolean.FALSE.equals(doc.getInvalidated()) && !invalidatedDocIds.contains(doc.getId())) {
        return false;
      }
    }
    return true;
  }

  /**
   * Checks whether the user needs to request an approving manager for the
   * invalidation request. If the config {@code invalidateNeedsApproval} is
   * true, the method returns true. Otherwise the policy
   * {@code invalidateAllDocuments} is checked.
   *
   * @param portfolio
   *          The workflow portfolio.
   * @param userInput
   *          JSON map containing user input.
   * @return {@code true} if the invalidation has to be approved.
   * @throws ServiceException
   *           Throws in case of error while calling areAllDocumentsCovered().
   * @throws SQLException
   *           Throws in case of error while calling areAllDocumentsCovered().
   */
  public boolean invalidationNeedsApproval(WorkflPortfolio portfolio, Map<String, Object> userInput)
          throws ServiceException, SQLException {

    // First check if the workflow needs approval at all.
    if (this.workflowConfigService.getWorkflowConf(this.user.getPort())
            .getSettingBoolean("invalidateNeedsApproval")) {
      // The global setting is checked before the null check, so it yields true even for a null
      // portfolio.
      return true;
    }

    if (portfolio == null) {
      Logger.info("Cannot check if invalidation needs approval. Portfolio is null.");
      return false;
    }

    // Check the policy in place for invalidation.
    final String invalidateAllPolicy = this.workflowConfigService.getSetting(
            "invalidateAllDocuments", this.user.getPort());
    if (invalidateAllPolicy != null
            && invalidateAllPolicy.equals(InvalidationPolicy.Option.ASK_FOR_APPROVAL.getValue())) {
      // Under ASK_FOR_APPROVAL, approval is needed only when the request covers every remaining
      // document. A partial invalidation goes through directly.
      return this.areAllDocumentsCovered(portfolio, userInput);
    } else {
      return false;
    }
  }

  /**
   * Checks whether the invalidation ends the complete workflow. This is the
   * case if the setting {@code invalidateEndsWorkflow} is set, or if the policy
   * {@code invalidateAllDocuments} is set to cancel the workflow and all
   * documents are covered.
   *
   * @param portfolio
   *          The workflow portfolio.
   * @param requestData
   *          JSON map containing user input.
   * @return {@code true} if we need to cancel the complete workflow.
   * @throws ServiceException
   *           Throws in case of error while calling areAllDocumentsCovered().
   * @throws SQLException
   *           Throws in case of error while calling areAllDocumentsCovered().
   * @throws WorkflowException
   *           Throws in case of error while reading the configuration.
   */
  public boolean invalidationEndsWorkflow(WorkflPortfolio portfolio, Map<String, Object> requestData)
          throws ServiceException, SQLException, WorkflowException {

    // First check if the workflow always needs to be terminated.
    if (this.workflowConfigService.getWorkflowConf(this.user.getPort())
            .getSettingBoolean("invalidateEndsWorkflow")) {
      // This has the same precedence as invalidationNeedsApproval: the setting overrides both the
      // policy and the null check.
      return true;
    }

    if (portfolio == null) {
      Logger.info("Cannot check if invalidation ends workflow. Portfolio is null.");
      return false;
    }

    // Check the policy in place for invalidating all workflow documents.
    final String invalidateAllPolicy = this.workflowConfigService.getSetting(
            "invalidateAllDocuments", this.user.getPort());
    if (invalidateAllPolicy != null
            && invalidateAllPolicy.equals(InvalidationPolicy.Option.CANCEL_WORKFLOW.getValue())) {
      // Under CANCEL_WORKFLOW, the workflow ends only when every remaining document is covered.
      return this.areAllDocumentsCovered(portfolio, requestData);
    } else {
      return false;
    }
  }

  /**
   * Checks whether the policy {@code invalidateAllDocuments} requires to inform
   * the manager and all documents are covered by the invalidation.
   *
   * @param portfolio
   *          The workflow portfolio to be used.
   * @param requestData
   *          Information delivered with the invalidation request.
   * @return {@code true} if the manager has to be informed.
   * @throws ServiceException
   *           Throws in case of error while calling areAllDocumentsCovered().
   * @throws SQLException
   *           Throws in case of error while calling areAllDocumentsCovered().
   */
  public boolean invalidationInformsManager(@NotNull WorkflPortfolio portfolio, Map<String, Object> requestData)
          throws ServiceException, SQLException {

    // Unlike the two checks above, a null portfolio throws here instead of returning false.
    Objects.requireNonNull(portfolio, "Given workflow portfolio must not be null.");

    // Get the current invalidation policy setting.
    final String invalidateAllPolicy = this.workflowConfigService.getSetting(
            "invalidateAllDocuments", this.user.getPort());
    // invalidateAllDocuments holds a single value, so at most one of ASK_FOR_APPROVAL,
    // CANCEL_WORKFLOW and INFORM_MANAGER applies to a request.
    if (invalidateAllPolicy != null
            && invalidateAllPolicy.equals(InvalidationPolicy.Option.INFORM_MANAGER.getValue())) {
      // Only inform the manager if all documents are affected.
      return this.areAllDocumentsCovered(portfolio, requestData);
    } else {
      return false;
    }
  }

  /**
   * Updates the workflow status to '48' and marks the documents stored with
   * the approval request as invalidated.
   *
   * @param portfolio
   *          Workflow portfolio.
   * @param pfStep
   *          Workflow portfolio step to be used.
   * @throws WorkflowException
   *           Thrown in case of error while validating.
   * @throws ServiceException
   *           Throws in case of error while getting data or calling
   *           invalidateDocuments().
   * @throws SQLException
   *           Throws in case of error while getting data or calling
   *           invalidateDocuments().
   */
  public void cancelWorkflow(@NotNull WorkflPortfolio portfolio, @NotNull WorkflPfStep pfStep)
          throws WorkflowException, ServiceException, SQLException {

    Objects.requireNonNull(portfolio, "Given workflow portfolio must not be null.");
    Objects.requireNonNull(pfStep, "Given workflow portfolio step must not be null.");

    // This check requires status 47 or a pending approval for the current step. It replaces
    // validateInvalidationRequest, which is not run again when the approved request is replayed
    // through invalidateDocuments.
    this.validateInvalidationState(portfolio, pfStep);

    // Create a new history entry and use it to update the portfolio's status.
    HistoryEntry canceled = HistoryEntry.create(portfolio, PortfolioState.INVALIDATION_APPROVED.getStateId());
    // Status 48 is set before the approval data is loaded. loadApprovalData throws when no
    // approval exists, and by then this update has already been made. The loaded data is held in
    // memory, so deleting the stored entries before invalidateDocuments does not affect the
    // replay.
    this.portfolioService.updatePortfolioState(portfolio, pfStep.getId(), canceled);

    // Get approval data required for invalidation.
    Map<String, Object> requestData = this.loadApprovalData(portfolio);

    // Delete all stored data about the invalidation approval.
    this.deleteApprovalEntries(portfolio);

    // Invalidate the documents; already invalidated ones are skipped.
    this.invalidateDocuments(portfolio, requestData, pfStep);
  }

  /**
   * Sets the status of the given {@code portfolio} to '49', deletes the stored
   * approval data, records a history entry and sends a mail notification.
   *
   * @param portfolio
   *          Workflow portfolio.
   * @param pfStep
   *          Workflow portfolio step to be attached to the history entry.
   * @throws WorkflowException
   *           Thrown in case of error while validating state or updating the
   *           portfolio.
   * @throws ServiceException
   *           Throws in case of error while updating the portfolio or the
   *           approval data.
   * @throws SQLException
   *           Throws in case of error while updating the portfolio or the
   *           approval data.
   */
  public void completeInvalidation(@NotNull WorkflPortfolio portfolio, @NotNull WorkflPfStep pfStep)
          throws WorkflowException, ServiceException, SQLException {

    Objects.requireNonNull(portfolio, "Given workflow portfolio must not be null.");
    Objects.requireNonNull(pfStep, "Given workflow portfolio step must not be null.");

    // Completing does not invalidate any document. It only sets status 49, clears the stored
    // entries, records history and notifies.
    this.validateInvalidationState(portfolio, pfStep);

    // Create a new history entry and use it to update the portfolio's status.
    HistoryEntry completed = HistoryEntry.create(portfolio, PortfolioState.INVALIDATION_DENIED.getStateId());
    this.portfolioService.updatePortfolioState(portfolio, pfStep.getId(), completed);

    // Delete all stored data about the invalidation approval.
    this.deleteApprovalEntries(portfolio);

    // Add a history entry for the decision on the invalidation request.
    this.historyUpdater.updateHistory(portfolio, pfStep, completed, null,
            null);

    // Create a mail notification.
    this.workflowMailer.notifyInvalidationCompleted(portfolio, pfStep, this.user.getPort());
  }

  /**
   * Removes all invalidated documents from the given list (if any). Does nothing, if
   * the list is empty.
   *
   * @param documents
   *          List of documents to be filtered.
   * @return List of documents that are not invalidated.
   */
  public List<? extends SignableDocument> filterValidDocuments(List<? extends SignableDocument> documents) {
    // Null or empty input is returned as the same instance, not a copy.
    if (CollectionUtil.isEmpty((Collection<?>) documents)) {
      return documents;
    }
    // Only documents whose flag is exactly FALSE are kept; a null flag is dropped.
    return documents.stream()
                    .filter(doc -> Boolean.FALSE.equals(doc.isInvalidated()))
                    .collect(Collectors.toList());
  }

  /**
   * Indicates whether the setting "invalidateDownloadNoteInZipArchives" is
   * enabled.
   *
   * @return True, if the setting is enabled.
   * @throws WorkflowException Thrown, if an error occurs while checking the setting.
   */
  public boolean isDownloadNoteEnabled() throws WorkflowException {
    return this.workflowConfigService.getWorkflowConf(this.user.getPort())
            .getSettingBoolean("invalidateDownloadNoteInZipArchives");
  }

  /**
   * Retrieves the revision documents of all invalidated documents in the given
   * list of {@code documents}.
   *
   * @param documents
   *          List of documents to retrieve revision docs for. Can be {@code null}.
   * @return List of revision documents of invalidated documents.
   * @throws ServiceException
   *           Throws in case of error while loading the revision documents.
   * @throws SQLException
   *           Throws in case of error while loading the revision documents.
   * @throws WorkflowException
   *           Throws in case of error while reading the configuration.
   */
  @NotNull
  private List<WorkflRevsnDoc> getRevisionDocuments(List<? extends SignableDocument> documents)
          throws ServiceException, SQLException, WorkflowException {

    // If no revision documents are used, return an empty list.
    WorkflowConf config = this.workflowConfigService.getWorkflowConf(this.user.getPort());
    // No revision documents exist when the note is written into the PDF itself, and none are
    // offered when the download note is disabled.
    if (documents == null || documents.isEmpty() || !this.isDownloadNoteEnabled()
            || config.getSettingBoolean("invalidateEntryInPdf")) {
      return Collections.emptyList();
    }

    // Do not run the queries if no invalidated document is given.
    List<SignableDocument> invalidatedDocuments = documents.stream()
            .filter(doc -> Boolean.TRUE.equals(doc.isInvalidated()))
            .collect(Collectors.toList());
    if (invalidatedDocuments.isEmpty()) {
      return Collections.emptyList();
    }

    // Retrieve all revision documents.
    RevisionDocumentDao blindDocDao = new RevisionDocumentDao(this.context, null);
    List<WorkflRevsnDoc> bundle = new ArrayList<>();
    for (SignableDocument doc : invalidatedDocuments) {
      WorkflRevsnDoc blindDoc = blindDocDao.findByDocumentId(doc.getId(), this.connection);
      // Documents without a revision document are left out, for example non-PDF documents for
      // which no report was made.
      if (blindDoc != null) {
        // Only include the document if it exists.
        bundle.add(blindDoc);
      }
    }
    return bundle;
  }

  /**
   * Retrieves the revision documents of the given documents as a list of
   * regular documents.
   *
   * @param documents
   *          List of documents to retrieve revision docs for.
   * @return List of revision documents.
   * @throws ServiceException
   *           Throws in case of error while calling getRevisionDocuments().
   * @throws SQLException
   *           Throws in case of error while calling getRevisionDocuments().
   * @throws WorkflowException
   *           Throws in case of error while calling getRevisionDocuments().
   */
  @NotNull
  public List<SignableDocument> getRevisionDocumentList(List<? extends SignableDocument> documents)
          throws ServiceException, SQLException, WorkflowException {
    List<WorkflRevsnDoc> revisionDocuments = this.getRevisionDocuments(documents);
    // Copied into a new list to widen the element type. An empty result gives an empty list.
    return new ArrayList<>(revisionDocuments);
  }

  /**
   * Records the event that ends the workflow due to the invalidation of
   * documents.
   *
   * @param portfolio
   *          Workflow portfolio.
   * @param requestData
   *          Information submitted by the user to be invalidated.
   * @param invalidationMessage
   *          The message entered by the signer.
   * @return History entry for the refusal due to invalidation.
   * @throws ServiceException
   *           Throws in case of error while updating the portfolio.
   * @throws SQLException
   *           Throws in case of error while updating the portfolio.
   */
  private WorkflowHistory recordRefusal(@NotNull WorkflPortfolio portfolio, @NotNull Map<String, Object> requestData,
                                        WorkflPfStep pfStep, String invalidationMessage)
          throws ServiceException, SQLException, WorkflowException {

    Objects.requireNonNull(portfolio, "Given workflow portfolio must not be null.");
    Objects.requireNonNull(requestData, "Given request data map must not be null.");

    List<Long> invalidatedDocs = MapUtil.getLongList(requestData, INVALIDATION_DOCS);

    HistoryEntry cancelledAfterInvalidation = new WorkflowPortfolioFolderEvent(portfolio,
            invalidationMessage, invalidatedDocs);
    cancelledAfterInvalidation.setActor(BaseSession.isExternalSession(this.user)
            ? this.configService.resolveExternalSigner(((ExternalSignerSession) this.user).getSigner())
            : this.configService.resolveUser(this.getUserRoleId(), this.getUserId()));
    // applyEvent records the history entry here, whereas the continue branch calls recordHistory
    // directly.
    return this.portfolioService.createHistoryEntry(portfolio, pfStep,
            cancelledAfterInvalidation);
  }

  /**
   * Refuses the given {@code portfolio} by setting its status to 45.
   *
   * @param portfolio
   *          Workflow portfolio to be rejected.
   * @param pfStep
   *          The current portfolio step.
   * @param userInput
   *          The user input data to be used in the rejection process, including
   *          rejection reason, reference document ID, page, etc.
   * @throws ServiceException
   *           Throws in case of error while calling markPortfolioRefused().
   * @throws WorkflowException
   *           Throws in case of error due erroneous validation or while calling
   *           markPortfolioRefused().
   * @throws SQLException
   *           Throws in case of error due erroneous validation or while calling
   *           markPortfolioRefused().
   */
  public void refusePortfolio(@NotNull WorkflPortfolio portfolio, @NotNull WorkflPfStep pfStep,
                              Map<String, Object> userInput)
          throws SQLException, WorkflowException, ServiceException {

    Objects.requireNonNull(portfolio,
            "Cannot refuse portfolio. Given workflow portfolio must not be null.");
    Objects.requireNonNull(pfStep,
            "Cannot refuse portfolio. Given workflow portfolio step must not be null.");

    // Validation for rejecting the portfolio.
    WorkflowConf config = this.workflowConfigService.getWorkflowConf(this.getUserId());
    // Refusal needs visible signers plus the declinable setting that matches the session type.
    // getUserId() gives the same config key as user.getPort().
    boolean userIsConfigured = config.getShowExtRmSigRegBtn()
            && (!BaseSession.isExternalSession(this.user)
            ? config.getSettingBoolean("workflow_declinable")
            : config.getSettingBoolean("workflow_declinable_ext_user"));
    if (!userIsConfigured) {
      // Cannot refuse portfolio.
      throw new WorkflowException("Refusal of portfolio with ID '" + portfolio.getId() + "' is not allowed.",
              403);
    }

    this.markPortfolioRefused(portfolio, userInput, pfStep);
  }

  /**
   * Refuses the given {@code portfolio} by setting its status to 45.
   *
   * @param portfolio
   *          Portfolio to be rejected.
   * @param requestData
   *          The user input data to be used in the rejection process, including
   *          rejection reason, reference document ID, page, etc.
   * @param pfStep
   *          The current portfolio step.
   * @throws SQLException
   *           Thrown in case of error while updating the portfolio or storing the rejection reason.
   * @throws WorkflowException
   *           Thrown in case of error while validating or updating the portfolio.
   * @throws ServiceException
   *           Thrown in case of error while updating the portfolio or storing the rejection reason.
   * @return The history entry for the rejection process (if created).
   */
  private WorkflowHistory markPortfolioRefused(@NotNull WorkflPortfolio portfolio, @NotNull Map<String, Object> requestData,
                                               @NotNull WorkflPfStep pfStep)
          throws SQLException, WorkflowException, ServiceException {

    Objects.requireNonNull(portfolio, "Cannot set portfolio status to 45. Given workflow portfolio must not be null.");
    Objects.requireNonNull(pfStep, "Cannot set portfolio portfolio status to 45. Given workflow portfolio step must not be null.");

    // Do a final validation for refusal. Portfolios that are already finished,
    // canceled or deleted cannot be refused.
    if (PortfolioStateUtil.isClosed(portfolio.getPortfolioState().intValue())) {
      // Closed portfolios are refused with 403 before any state changes.
      throw new WorkflowException(
              "The portfolio with ID '" + portfolio.getId() + "' is already finished, canceled or deleted.",
              403);
    }

    // This runs before the status change, the history entry and the notification. It throws 400
    // when docid or page is missing, so every caller must supply both.
    this.storeRejectionReason(portfolio, requestData);

    // Mark the portfolio as refused and create a history entry.
    HistoryEntry rejected = HistoryEntry.create(portfolio, PortfolioState.REFUSED_BY_SIGNER.getStateId());
    // The status update uses the portfolio's current step ID, while the history entry is attached
    // to the given pfStep.
    this.portfolioService.updatePortfolioState(portfolio, portfolio.getWorkflPfStepId(), rejected);
    Logger.notice("The portfolio with ID '" + portfolio.getId() + "' was marked as refused.");
    WorkflowHistory history = this.historyUpdater.updateHistory(portfolio, pfStep, rejected, null, null);
    this.workflowMailer.notifyRefusal(portfolio);

    return history;
  }

  /**
   * Retrieves all refusal data from database and stores it inside a map.
   *
   * @param portfolio
   *          Workflow portfolio for which the refusal details should be
   *          retrieved.
   * @param refused
   *          True, if the portfolio was marked as refused.
   * @return Map containing refusal data.
   * @throws ServiceException
   *           Throws in case of error while loading the refusal or the
   *           referenced document.
   * @throws SQLException
   *           Throws in case of error while loading the refusal or the
   *           referenced document.
   */
  @NotNull
  public Map<String, Object> getRefusalInfo(@NotNull WorkflPortfolio portfolio, boolean refused)
      throws ServiceException, SQLException {

    Objects.requireNonNull(portfolio, "Given portfolio must not be null.");

    // Create a map for temporary storage of refusal reason details.
    Map<String, Object> rejectionInfo = new HashMap<>();

    // Create a RefuseDeleter to get details from the DB.
    RefuseDeleter refuseDao = new RefuseDeleter(this.context, null);
    // refused selects the refused entry, otherwise the resubmission entry. The referenced document
    // follows the same switch: the old document ID for refused, the new document ID otherwise.
    WorkflPfRefuse refusalDetails = refuseDao.loadByPortfolio(portfolio.getId(), refused, this.connection);

    // Get the name of the referenced document.
    Long refDocId = refused ? refusalDetails.getDocumentId() : refusalDetails.getNewDocumentId();
    WorkflDocument refDoc = DaoFactory.getDao(DocumentDao.class).load(refDocId, false,
        this.connection);
    // A document that cannot be loaded is shown as 'unknown' instead of failing the call.
    String refDocName = refDoc == null ? "unknown" : refDoc.getFileName();

    // Place refusal details in a map.
    rejectionInfo.put("refdocid", refDocId);
    rejectionInfo.put("refdocname", StringUtils.escapeHtml(refDocName));
    rejectionInfo.put("refpage", refusalDetails.getPage());
    rejectionInfo.put("refreason",
        StringUtils.format(refusalDetails.getReason(), false, false));
    rejectionInfo.put("refexchangedoc", refusalDetails.getExchangeDocument());

    // Return the map.
    return rejectionInfo;
  }

  /**
   * Resets the document-exchange flag with the value false, if the flag was previously set true.
   *
   * @param portfolio The workflow portfolio to be used.
   * @param newDocumentId The ID of the new document id.
   * @throws SQLException Throws in case of error while updating the database.
   * @throws ServiceException Throws in case of error while updating the database.
   */
  public void resetChangeDocumentFlag(@NotNull WorkflPortfolio portfolio, @NotNull Long newDocumentId)
          throws SQLException, ServiceException {
    Objects.requireNonNull(portfolio, "Cannot reset change document flag. Given portfolio must not be null.");
    Objects.requireNonNull(newDocumentId, "Cannot reset change document flag. Given document ID must not be null.");

    // We only need to reset the flag if the portfolio was marked for resubmission.
    if (portfolio.getResubmissionID() != null) {
      // Only portfolios with a resubmission ID have a resubmission refusal to reset.
      RefuseDeleter rdl = new RefuseDeleter(this.context, null);
      WorkflPfRefuse refusal = rdl.loadByPortfolio(portfolio.getId(), false, this.connection);

      // Check if the exchange flag is set to true and the new document has
      // been uploaded.
      if (Boolean.TRUE.equals(refusal.getExchangeDocument()) && newDocumentId.equals(refusal.getNewDocumentId())) {
        // The flag is cleared only when it is TRUE and the uploaded document is the one the
        // refusal expects. Any other upload leaves it set.
        try {
          // Only the flag inside the database needs to be updated.
          refusal.setExchangeDocument(Boolean.FALSE);
          rdl.update(refusal, refusal.getId(), this.connection);
        } catch (ValidationException | ServiceException e) {
          throw new ServiceException("Error while updating refuse information: ", e);
        }
      }
    }
  }

  /**
   * Marks a {@code portfolio} as prepared for resubmission.
   *
   * @param portfolio         Workflow portfolio to be marked for resubmission.
   * @param refuseReason The given refusal reason.
   * @throws WorkflowException Thrown in case of error while updating the portfolio.
   * @throws SQLException      Thrown in case of error while updating the portfolio.
   * @throws ServiceException  Thrown in case of error while updating the portfolio.
   */
  final void markForResubmission(@NotNull WorkflPortfolio portfolio, String refuseReason)
          throws WorkflowException, SQLException, ServiceException {

    Objects.requireNonNull(portfolio, "Cannot set portfolio status to resubmitted. Given portfolio must not be null.");

    // The step is resolved from the portfolio's current step ID, so the status update and the
    // history entry refer to the same step.
    Long portfolioStepId = portfolio.getWorkflPfStepId();
    WorkflPfStep pfStep = this.portfolioStepService.findPortfolioStep(portfolioStepId);
    HistoryEntry refused = HistoryEntry.create(portfolio, PortfolioState.RESUBMITTED.getStateId());

    // If the client sent a reason, use this one instead of the portfolio's one.
    refused.setComment((refuseReason == null || refuseReason.isEmpty()) ? portfolio.getPortfolioStatusMsg()
            : refuseReason);

    this.portfolioService.updatePortfolioState(portfolio, portfolioStepId, refused);
    Logger.info("The portfolio with ID '" + portfolio.getId() + "' was marked for resubmission.");
    this.historyUpdater.updateHistory(portfolio, pfStep, refused, null, null);
  }

  /**
   * Retrieves all revoked documents for a given portfolio.
   *
   * @param portfolio
   *          The workflow portfolio to be used.
   * @param locale The current locale to format dates with.
   * @return Map containing a list of revoked document details.
   * @throws ServiceException
   *           Throws in case of error while loading the documents.
   */
  public Map<String, Object> getRevokedDocuments(@NotNull WorkflPortfolio portfolio, @NotNull Locale locale)
          throws ServiceException {

    Objects.requireNonNull(portfolio, "Cannot retrieve revoked portfolio document details. Given workflow portfolio must not be null.");

    DocumentDao documentDao = DaoFactory.getDao(DocumentDao.class);
    try {
      // Only documents with a revocation type are reported.
      List<Map<String, Object>> revokedDocuments = documentDao
              .findByPortfolio(portfolio.getId(), false, this.connection)
              .stream()
              .filter(doc -> doc.getRevocationType() != null)
              .map(doc -> this.buildRevokedDocumentDetails(doc, locale, portfolio.getOrgId()))
              .collect(Collectors.toList());

      Map<String, Object> revokedDocumentsWrapperMap = new HashMap<>();
      revokedDocumentsWrapperMap.put("revokedDocuments", revokedDocuments);

      return revokedDocumentsWrapperMap;
    } catch (SQLException ex) {
      // On SQL failure the result is empty and has no 'revokedDocuments' key.
      Logger.error(ex, "Failed to retrieve revoked portfolio documents details for portfolio ID '" + portfolio.getId());
      return Collections.emptyMap();
    }
  }

  /**
   * Builds a map of revoked document details needed for UI representation.
   * @param doc The document to extract details from
   * @param locale The current locale to format dates with
   * @param organizationId The current organization ID
   * @return The map with revoked document details
   */
  private Map<String, Object> buildRevokedDocumentDetails(@NotNull WorkflDocument doc, @NotNull Locale locale, @NotNull Long organizationId) {
    Map<String, Object> revokedDocumentMap = new HashMap<>();

    revokedDocumentMap.put("id", doc.getId());
    revokedDocumentMap.put("type", RevocationType.fromDbId(doc.getRevocationType()).getSlug());
    revokedDocumentMap.put("reason", doc.getRevocationReason());
    revokedDocumentMap.put("revoked_at",
            DateUtils.formatShortDateTime(doc.getRevokedAt(), locale));
    this.putRevokedBy(revokedDocumentMap, doc.getRevokedBy(), organizationId);

    return revokedDocumentMap;
  }

  /**
   * Put the `revoked_by` property into document map. Puts 'UNKNOWN' if anything goes wrong.
   * @param revokedDocumentMap The map with revoked document details
   * @param revokedById The ID of the user who revoked the document
   * @param organizationId The current organization ID
   */
  private void putRevokedBy(Map<String, Object> revokedDocumentMap, Long revokedById, Long organizationId) {
    try {
      // A failed name lookup falls back to 'UNKNOWN', so one document does not drop the whole
      // list.
      revokedDocumentMap.put("revoked_by", this.idProfileService.describeUserIdWithName(revokedById, organizationId));
    } catch (SQLException | WorkflowException | ServiceException e) {
      Logger.error(e);
      revokedDocumentMap.put("revoked_by", "UNKNOWN");
    }
  }

  /**
   * Stores the user-defined rejection reason information into the database.
   *
   * @param portfolio
   *          Workflow portfolio to be used.
   * @param requestData
   *          Map containing user data like rejection reason, document and page.
   * @throws ServiceException
   *           Throws in case of error while inserting the refusal.
   * @throws SQLException
   *           Throws in case of error while inserting the refusal.
   * @throws WorkflowException
   *           Throws if document ID or page number is missing.
   */
  private void storeRejectionReason(@NotNull WorkflPortfolio portfolio, @NotNull Map<String, Object> requestData)
          throws SQLException, WorkflowException, ServiceException {

    Objects.requireNonNull(portfolio, "Cannot store rejection reason in DB. Given workflow portfolio must not be null.");
    Objects.requireNonNull(requestData, "Cannot store rejection reason in DB. Given request data map must not be null.");

    // Extract information from request.
    String reason = requestData.containsKey("reason") ? (String) requestData.get("reason") : "";
    // docid and page must already be Long, and exchangedoc a Boolean, in the map; other types fail
    // the cast. A reason key that is present but null stays null.
    Long docId = requestData.containsKey("docid") ? (Long) requestData.get("docid") : null;
    Long page = requestData.containsKey("page") ? (Long) requestData.get("page") : null;
    // A missing exchangedoc defaults to TRUE.
    Boolean exdoc = requestData.containsKey("exchangedoc")
            ? (Boolean) requestData.get("exchangedoc") : Boolean.TRUE;

    if (docId == null || page == null) {
      throw new WorkflowException("Document ID and page number must be provided.",
              400);
    }

    // Create instance of RefuseDeleter to connect to DB.
    RefuseDeleter refuseDeleter = new RefuseDeleter(this.context, null);

    // Create a reference to persist the rejection reason in database.
    WorkflPfRefuse refusal = new WorkflPfRefuse();
    refusal.setWorkflPortfolioId(portfolio.getId());
    refusal.setDocumentId(docId);
    // The page is narrowed to int, so values outside the int range wrap.
    refusal.setPage(Integer.valueOf(page.intValue()));
    refusal.setReason(StringUtils.truncate(reason, 499));
    refusal.setExchangeDocument(exdoc);
    try {
      refuseDeleter.insert(refusal, this.connection);
    } catch (ValidationException e) {
      // ValidationException is rethrown as ServiceException with its text appended to the message,
      // not as the cause.
      throw new ServiceException(
              "Couldn't insert refusal information for refusal of workflow portfolio with ID "
                      + portfolio.getId() + ": " + e);
    }
  }

  /**
   * Updates all documents of {@code portfolio} with IDs given in
   * {@code requestData}. The status of these documents is transited to
   * 'invalidated'.
   *
   * @param portfolio
   *          Workflow portfolio.
   * @param requestData
   *          Map containing information about invalidated documents.
   * @param pfStep The current portfolio step.
   * @param protocolBuilder The protocol builder to be used for generating
   *          invalidation reports.
   * @param metadata Information about the metadata type and values.
   * @param invalidationMsg Optional message defined by the signer.
   * @param timestamp The date of invalidation.
   * @throws ServiceException
   *           Thrown in case of error while creating reports or updating
   *           documents.
   * @throws SQLException
   *           Thrown in case of error while creating reports or updating
   *           documents.
   * @throws WorkflowException
   *           Thrown in case of error while creating reports or updating
   *           documents.
   */
  private void markDocumentsInvalidated(@NotNull WorkflPortfolio portfolio, @NotNull Map<String, Object> requestData,
          WorkflPfStep pfStep, WorkflowProtocolBuilder protocolBuilder, List<Map<String, Object>> metadata,
          String invalidationMsg, Date timestamp)
          throws ServiceException, SQLException, WorkflowException {

    Objects.requireNonNull(portfolio,
            "Cannot mark documents as invalidated. Given workflow portfolio must not be null.");
    Objects.requireNonNull(requestData,
            "Cannot mark documents as invalidated. Given request data map must not be null.");

    // Check whether the invalidation note is inserted into the document or
    // stored as a separate revision document.
    WorkflowConf config = this.workflowConfigService.getWorkflowConf(this.user.getPort());

    Long userRoleId = this.getUserRoleId();
    // Loaded once per call and reused for every document's report.
    WflPfStepSigner pfStepSigner = this.portfolioStepService.findOrCreateStepSigner(portfolio, pfStep,
            true);

    // Mark all affected documents as invalidated by setting the corresponding
    // flag.
    List<Long> invalidatedDocs = MapUtil.getLongList(requestData, INVALIDATION_DOCS);
    // Documents are processed in list order. A failure stops the loop, and documents already
    // updated in earlier iterations are not reverted here.
    for (Long id : invalidatedDocs) {
      // Load document.
      WorkflDocument invalidatedDoc = DaoFactory
              .getDao(DocumentDao.class).load(id, true, this.connection);

      // Skip already invalidated documents.
      if (Boolean.TRUE.equals(invalidatedDoc.getInvalidated())) {
        // Skipping lets a replayed request pass over documents that were invalidated in the
        // meantime. No report, revision document or update is made for them.
        Logger.info("Document with ID '" + id + "' is already invalidated. Skipping.");
        continue;
      }

      // Generate an invalidation report to be stored inside the revision
      // document (or inserted into the signed document).
      UploadedFile invalidationReport = this.createInvalidationReport(pfStep, protocolBuilder, metadata,
              invalidationMsg, invalidatedDoc, pfStepSigner, userRoleId);
      // This stays null unless the note is inserted into the PDF. A null value leaves the stored
      // content and file name of the document unchanged.
      byte[] signedContent = null;

      // Store the invalidation report inside the proper table.
      if (invalidationReport != null) {
        // With invalidateEntryInPdf set, the report becomes part of the document itself. Otherwise
        // it is stored as a separate revision document, which getRevisionDocuments returns later.
        if (config.getSettingBoolean("invalidateEntryInPdf")) {
          signedContent = this.insertInvalidationNote(invalidatedDoc, invalidationReport);
        } else {
          invalidationReport.setFileName(FileUtils.getBaseName(invalidatedDoc.getFileName()) + "-invalidation-report.pdf");
          DaoFactory.getDao(RevisionDocumentDao.class)
                  .insert(invalidationReport, pfStep, invalidatedDoc, portfolio,
                          timestamp, userRoleId, this.connection);
        }
      }

      // Let's update the workflow document and mark it as invalidated.
      WorkflDocument oldDoc = new WorkflDocument();
      oldDoc.setId(id);
      WorkflDocument invalidatedDocUpdate = this.buildInvalidatedDocument(invalidatedDoc, signedContent, timestamp, userRoleId);
      long rowsAffected;
      try {
        rowsAffected = DaoFactory.getDao(DocumentDao.class).update(invalidatedDocUpdate, oldDoc, this.connection);
        // Exactly one row must change. Zero rows or several rows abort with 500.
        if (rowsAffected != 1) {
          throw new WorkflowException(
                  "Found " + rowsAffected + " entries for workflow document with ID '" + id + ". Only one expected.",
                  500);
        }
      } catch (ValidationException e) {
        throw new WorkflowException("Cannot update workflow document. Invalidation failed.",
                e);
      }
    }
  }

  /**
   * Creates a formatted invalidation report for a certain workflow document.
   *
   * @param pfStep A workflow portfolio step to be attached to the report.
   * @param protocolBuilder The protocol builder to be used for generating the
   *          report.
   * @param metadata All metadata which should be added to the invalidation report.
   * @param invalidationMsg An optional message to be added to the report.
   * @param doc The workflow document to be invalidated.
   * @param userRoleId The ID of the user doing the invalidation.
   * @param pfStepSigner The signer entry to be attached to the report.
   * @return Invalidation report, or null if the document is not a PDF.
   * @throws ServiceException Throws in case of error while creating the report.
   * @throws WorkflowException Throws in case of error while creating the report.
   * @throws SQLException Throws in case of error while creating the report.
   */
  private UploadedFile createInvalidationReport(WorkflPfStep pfStep, WorkflowProtocolBuilder protocolBuilder,
      List<Map<String, Object>> metadata, String invalidationMsg, WorkflDocument doc, WorkflStepSigner pfStepSigner,
      Long userRoleId) throws ServiceException, WorkflowException, SQLException {
    // Create an invalidation report to be added to the document or
    // revision doc list.
    UploadedFile invalidationReport = null;
    // Non-PDF content gets no report. The document is still flagged as invalidated, but its
    // content and name stay unchanged.
    if (StringUtils.isPdf(doc.getContent())) {
      invalidationReport = protocolBuilder.createInvalidatingReport(pfStep,
              doc, pfStepSigner, userRoleId, invalidationMsg, metadata);
      // The builder is shared by every document of one invalidation, so it is cleared after each
      // report.
      protocolBuilder.clearMessages();
    } else {
      Logger.warn(
              "Cannot invalidate document. Document with ID '" + doc.getId()
              + "' is not a PDF document.");
      Logger.info(
              "Document will just be renamed and marked as invalidated in database.");
    }

    return invalidationReport;
  }

  /**
   * Inserts the given {@code invalidationReport} at the first page of the
   * {@code doc} and returns the result as a byte array.
   *
   * @param doc A workflow document.
   * @param invalidationReport A report which should be stored with the document.
   *          Expects a PDF document.
   * @return A byte array containing the invalidation report and the rest of the
   *         given document.
   * @throws WorkflowException Thrown in case of error while inserting the note.
   */
  private byte[] insertInvalidationNote(WorkflDocument doc, UploadedFile invalidationReport)
          throws WorkflowException {

    byte[] signedDocument = doc.getContent();
    byte[] signedContent;
    try {
      PdfDocument revisionDoc = new PdfDocument(signedDocument);
      // PAGE_NUMBER is one-based. Subtracting 1 gives index 0, which places the report before the
      // original first page.
      revisionDoc.insertPdfBytes(invalidationReport.getContent(),
              PAGE_NUMBER - 1);
      signedContent = revisionDoc.toBytes();
    } catch (SignerException | IOException | ParseException e) {
      throw new WorkflowException("Cannot insert invalidation note into PDF document with ID '" + doc.getId() + "'.",
              e);
    }
    return signedContent;
  }

  /**
   * Prepares a doc model for being invalidated by setting the necessary
   * properties.
   *
   * @param doc The document to be prepared.
   * @param signedContent The document content including the invalidation
   *          report, or {@code null}.
   * @param timestamp Timestamp of the modification.
   * @param userRoleId The ID of the user doing the invalidation.
   * @return An updated document object.
   */
  private WorkflDocument buildInvalidatedDocument(WorkflDocument doc, byte[] signedContent, Date timestamp,
          Long userRoleId) {
    WorkflDocument invalidatedDocUpdate = new WorkflDocument();
    invalidatedDocUpdate.setInvalidated(Boolean.TRUE);
    invalidatedDocUpdate.setInvalidatedAt(timestamp);
    if (signedContent != null) {
      // Signed content and content are both replaced with the same bytes, and the file name gets
      // the '-invalidated.pdf' suffix. Fields not set on this object are not part of the update.
      invalidatedDocUpdate.setSignedContent(signedContent);
      invalidatedDocUpdate.setContent(signedContent);
      invalidatedDocUpdate.setFileName(FileUtils.getBaseName(doc.getFileName()) + "-invalidated.pdf");
    }
    invalidatedDocUpdate.setModifiedBy(userRoleId);
    invalidatedDocUpdate.setModifiedAt(timestamp);
    return invalidatedDocUpdate;
  }

  /**
   * Validates an invalidation request (approval request or complete
   * invalidation). If the request is invalid, the method throws a
   * {@link WorkflowException}.
   * <p>
   * The invalidation request is valid, if a) the portfolio is not finished or
   * canceled, b) invalidation is allowed for the signing user (external users,
   * regular users), c) a non-empty invalidation message is provided (if
   * required according to configuration), d) at least one document ID to be
   * invalidated is provided, e) all document IDs given as
   * {@code invalidatedocids} do belong to the given {@code portfolio}, f) the
   * signer is the last signer, if required according to configuration.
   * </p>
   *
   * @param portfolio
   *          A workflow portfolio.
   * @param requestData
   *          Invalidation information given by the signer.
   * @param pfStep The current portfolio step.
   * @throws WorkflowException Thrown, if the validation of the invalidation request fails.
   * @throws ServiceException Thrown in case of error while loading data.
   * @throws SQLException Thrown in case of error while loading data.
   */
  private void validateInvalidationRequest(@NotNull WorkflPortfolio portfolio, @NotNull Map<String, Object> requestData,
          WorkflPfStep pfStep) throws WorkflowException, ServiceException, SQLException {

    Objects.requireNonNull(portfolio, "Given workflow portfolio must not be null.");
    Objects.requireNonNull(requestData, "Given request data map must not be null.");

    WorkflowConf config = this.workflowConfigService.getWorkflowConf(this.user.getPort());

    // If the portfolio is finished or canceled, the invalidation cannot be
    // allowed anymore.
    if (PortfolioStateUtil.isClosed(portfolio.getPortfolioState().intValue())) {
      // The closed-portfolio check comes first, before any permission or input check.
      throw new WorkflowException(
              "The portfolio with ID '" + portfolio.getId() + "' is already finished or canceled.",
              403);
    }

    // Invalidation forbidden?
    if (BaseSession.isExternalSession(this.user)
            && BooleanUtil.isTrue(config.getAutoSigPosOnlyDocs())) {
      // Each session type has its own blocking setting: getAutoSigPosOnlyDocs for external signers
      // and getAutoSigPosDefault for all other sessions.
      throw new WorkflowException("The external signer is not allowed to invalidate this workflow.",
              403);
    } else if (!BaseSession.isExternalSession(this.user)
            && BooleanUtil.isTrue(config.getAutoSigPosDefault())) {
      throw new WorkflowException("The signer is not allowed to invalidate this workflow.",
              403);
    }

    // Mandatory to enter a message?
    final String invalidationMsg = MapUtil.getString(requestData, new String[] { INVALIDATION_MESSAGE });
    // When getMustSetPlaceholder is set, a blank message is refused with 400.
    if (BooleanUtil.isTrue(config.getMustSetPlaceholder()) && StringUtils.isBlank(invalidationMsg)) {
      throw new WorkflowException("Invalidation message not set. Mandatory according to workflow config.",
              400);
    }

    // At least one document must be given.
    List<Long> invalidatedDocs = MapUtil.getLongList(requestData, INVALIDATION_DOCS);
    if (CollectionUtil.isEmpty((Collection<?>) invalidatedDocs)) {
      throw new WorkflowException("Cannot invalidate documents. No document ID was provided.",
              400);
    }

    // The given document IDs must be contained in the given portfolio.
    Set<Long> pfDocuments = DaoFactory.getDao(DocumentDao.class).loadDocumentIds(portfolio.getId(), this.connection);
    // A portfolio without documents is reported as 500, not as a bad request.
    if (CollectionUtil.isEmpty(pfDocuments)) {
      throw new WorkflowException(
              "Cannot invalidate documents. Portfolio with ID '" + portfolio.getId() + "' does not have documents.",
              500);
    }

    for (Long id : invalidatedDocs) {
      // Every listed ID must belong to this portfolio, and the first foreign ID aborts with 400.
      // Duplicate IDs pass this check.
      if (!pfDocuments.contains(id)) {
        throw new WorkflowException("Cannot invalidate documents. Document with ID '" + id
                + "' does not belong to the portfolio with ID '" + portfolio.getId() + "'.",
                400);
      }
    }

    // The last-signer rule is checked only after all input checks have passed.
    if (config.getSettingBoolean("invalidateOnlyLastSigner")
            && this.portfolioStepService.nextPortfolioStep(portfolio, pfStep) != null) {
      throw new WorkflowException("Cannot invalidate documents. Only the last signer is allowed to invalidate documents.",
              403);
    }
  }

  /**
   * Checks some prerequisites, which are necessary to invalidate the workflow
   * and documents.
   *
   * @param portfolio
   *          The workflow portfolio.
   * @param pfStep
   *          The current portfolio step.
   * @throws WorkflowException Thrown, if the validation of the invalidation state fails.
   * @throws ServiceException Thrown in case of error while loading data.
   * @throws SQLException Thrown in case of error while loading data.
   */
  private void validateInvalidationState(@NotNull WorkflPortfolio portfolio, WorkflPfStep pfStep)
          throws WorkflowException, ServiceException, SQLException {

    Objects.requireNonNull(portfolio,
            "Given workflow portfolio must not be null.");

    // If the portfolio is finished or canceled, the invalidation cannot be
    // allowed anymore.
    if (PortfolioStateUtil.isClosed(portfolio.getPortfolioState().intValue())) {
      throw new WorkflowException(
              "The portfolio with ID '" + portfolio.getId() + "' is already finished or canceled.",
              403);
    }

    // Invalidation forbidden?
    WorkflowConf config = this.workflowConfigService.getWorkflowConf(this.user.getPort());
    // Here invalidation is blocked only when both settings are set, regardless of session type.
    // validateInvalidationRequest instead checks one setting per session type.
    if (BooleanUtil.isTrue(config.getAutoSigPosOnlyDocs())
            && BooleanUtil.isTrue(config.getAutoSigPosDefault())) {
      // Invalidation of workflow is not allowed.
      throw new WorkflowException("Invalidation of any workflow or documents is not allowed.",
              403);
    }

    if (CollectionUtil
            .isEmpty(DaoFactory.getDao(DocumentDao.class).loadDocumentIds(portfolio.getId(), this.connection))) {
      throw new WorkflowException("Portfolio with ID '" + portfolio.getId() + "' does not have any documents.",
              500);
    }

    // Either status 47 or a pending approval row for the current step is enough.
    if (!portfolio.getPortfolioState().equals(PortfolioState.WAIT_FOR_INVALIDATION_APPROVAL.getStateId())
            && !this.hasPendingApproval(portfolio)) {
      throw new WorkflowException("Portfolio with ID '" + portfolio.getId() + "' is not waiting for invalidation approval.",
              403);
    }
  }

  /**
   * Checks if there is an invalidation approval for the current step of this
   * portfolio.
   *
   * @param portfolio The portfolio to be checked.
   * @return True, if an invalidation approval exists.
   * @throws SQLException Throws in case of error while performing the db query.
   */
  private boolean hasPendingApproval(@NotNull WorkflPortfolio portfolio) throws SQLException {
    Objects.requireNonNull(portfolio, "Given workflow portfolio must not be null.");
    ApprovalDao invalidationApprovalDao = new ApprovalDao(this.context, null);
    WorkflPfApproval pkInstance = new WorkflPfApproval();
    pkInstance.setWorkflPortfolioId(portfolio.getId());
    pkInstance.setWorkflPfStepId(portfolio.getWorkflPfStepId());
    pkInstance.setType(Long.valueOf(4L));
    WorkflPfApproval approval = CollectionUtil.getFirst(invalidationApprovalDao.findByExample(pkInstance, this.connection));
    return approval != null;
  }

  /**
   * Checks whether the workflow portfolio with ID {@code pfId} was already
   * refused.
   * @param pfId The workflow portfolio ID.
   * @return True, if the portfolio was refused.
   * @throws WorkflowException Thrown in case of error while loading the portfolio.
   */
  public boolean isRefused(Long pfId) throws WorkflowException {
    Logger.debug("Checking if portfolio with ID '" + pfId + "' was refused.");
    if (pfId == null) {
      Logger.warn("Cannot check if portfolio was refused. Given workflow portfolio ID is null.");
      return false;
    }
    WorkflPortfolio portfolio = this.portfolioService.findPortfolioById(pfId);
    // Only status 45 counts. A portfolio marked for resubmission with status 46 is not reported as
    // refused.
    return portfolio == null ? false : portfolio.getPortfolioState().equals(PortfolioState.REFUSED_BY_SIGNER.getStateId());
  }

  /**
   * Rejects a portfolio. If {@code start} is true, a start event is recorded
   * and the user's permission to decline is checked; otherwise an abort event
   * is recorded.
   *
   * @param portfolio
   *          The workflow portfolio to be rejected.
   * @param pfStep
   *          The current step of the given {@link WorkflPortfolio}.
   * @param start
   *          If {@code true}, the permission to decline the workflow is
   *          checked.
   * @param requestData
   *          User-defined data including the reason.
   * @throws ServiceException
   *           Throws in case of error while storing metadata or updating the
   *           portfolio.
   * @throws SQLException
   *           Throws in case of error while storing metadata or updating the
   *           portfolio.
   * @throws WorkflowException
   *           Throws in case of erroneous validation of the rejection request.
   */
  public void rejectPortfolio(@NotNull WorkflPortfolio portfolio, WorkflPfStep pfStep, boolean start,
      Map<String, Object> requestData) throws ServiceException, SQLException, WorkflowException {

    Objects.requireNonNull(portfolio,
            "Cannot reject portfolio. Given workflow portfolio must not be null.");

    // Validate whether the user is allowed to reject the workflow or not.
    WorkflowConf config = this.workflowConfigService.getWorkflowConf(this.user.getPort());
    // The reason is looked up under both the signer key and the starter key.
    String refusalReason = MapUtil.getString(requestData, new String[]{
            "declinereasonfromsigner", "declinereasonfromstarter"});
    // The decline permission is checked only for start. An abort event skips it.
    if (start) {
      // Check if the signer is allowed to decline the workflow.
      if (BaseSession.isExternalSession(this.user)
              && !config.getSettingBoolean("workflow_declinable_ext_user")) {
        throw new WorkflowException("The external signer is not allowed to decline this workflow.",
                403);
      } else if (!BaseSession.isExternalSession(this.user)
              && !config.getSettingBoolean("workflow_declinable")) {
        throw new WorkflowException("The signer is not allowed to decline this workflow.",
                403);
      }
    }

    // When getWrkflowNameUnique is set, a blank reason is refused with 400.
    if (BooleanUtil.isTrue(config.getWrkflowNameUnique()) && StringUtils.isBlank(refusalReason)) {
      throw new WorkflowException("Reject or cancellation message not set. Mandatory according to workflow config.",
              400);
    }

    // Store metadata in database.
    List<Map<String, Object>> metadata = MapUtil.getList(requestData, METADATA_INFO);
    // Metadata is written before the event is applied.
    this.portfolioMetadataService.storePortfolioMetadata(metadata, portfolio.getId());

    // A blank reason falls back to the portfolio's message.
    final String reason = StringUtils.isBlank(refusalReason) ? portfolio.getPortfolioStatusMsg() : refusalReason;

    HistoryEntry rejectionEvent = start ? HistoryEntry.create(portfolio, PortfolioState.PORTFOLIO_REJECTED.getStateId(), reason)
            : HistoryEntry.create(portfolio, PortfolioState.PORTFOLIO_CANCELED.getStateId(), reason);
    rejectionEvent.setActor(BaseSession.isExternalSession(this.user)
            ? this.configService.resolveExternalSigner(((ExternalSignerSession) this.user).getSigner())
            : this.configService.resolveUser(this.getUserRoleId(), this.getUserId()));
    this.portfolioService.createHistoryEntry(portfolio, pfStep, rejectionEvent);
  }

  /**
   * Refuses the portfolio because of the invalidation of documents.
   *
   * @param portfolio
   *          Workflow portfolio to be refused after invalidation.
   * @param requestData
   *          Information submitted with the invalidation request.
   * @param pfStep The current portfolio step.
   * @return History entry that is created due to marking the portfolio as refused.
   * @throws ServiceException
   *           Throws in case of error while calling markPortfolioRefused().
   * @throws SQLException
   *           Throws in case of error while calling markPortfolioRefused().
   * @throws WorkflowException
   *           Throws in case of error while calling markPortfolioRefused().
   */
  private WorkflowHistory refuseByInvalidation(@NotNull WorkflPortfolio portfolio, Map<String, Object> requestData,
          WorkflPfStep pfStep) throws ServiceException, SQLException, WorkflowException {

    Objects.requireNonNull(portfolio, "Given workflow portfolio must not be null.");

    // A null map is replaced, so a caller's map is modified only when one was given.
    if (requestData == null) {
      requestData = new HashMap<>();
    }

    // Add the necessary details to update the status to refused (45).
    requestData.put("reason", null);
    // These puts change the caller's map. insertInvalidationHistory reads the same map afterwards,
    // but only its message and document ID entries.
    requestData.put("refuseOverInvalidation", Boolean.TRUE);
    // docid is the first ID of the invalidation list. invalidateDocuments has already rejected an
    // empty list, so get(0) has an element on this path. docid and page 0 are what
    // storeRejectionReason requires; without them it throws 400.
    requestData.put("docid", MapUtil.getLongList(requestData,
            INVALIDATION_DOCS).get(0));
    requestData.put("page", 0L);
    // storeRejectionReason never reads 'changeDocument'. It looks for 'exchangedoc', which is
    // absent here, so the stored exchange flag takes its default of TRUE.
    requestData.put("changeDocument", Boolean.TRUE);

    return this.markPortfolioRefused(portfolio, requestData, pfStep);
  }
}
