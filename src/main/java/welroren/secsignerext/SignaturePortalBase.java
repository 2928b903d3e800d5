/*
 * Serves as the common base for the signature portal's request handlers: it guards entry with a
 * licence check and offers access-check, lookup and document-info helpers. Most right checks go
 * through the workflow access checker, and most lookups go through the service locator. Document
 * access runs from checkDocumentAccess to getAccessibleDocumentIds, then to
 * filterAccessibleDocumentIds, and ends with ArchiveDownloader's visibility filter.
 * getDocumentInfo checks the document pattern, extracts the fields and can add automatic signature
 * and seal positions. Helpers then group those positions into auto-complete signers keyed by
 * signer name.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.SecSignID;
import welroren.workflow.bo.AutoSigPos;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflActionType;
import welroren.workflow.bo.WorkflDocPattern;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflProtConf;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowContext;
import welroren.workflow.bo.WorkflowPreset;
import welroren.workflow.bo.WorkflowTemplate;

public abstract class SignaturePortalBase extends RemoteSigProcessBase {

  /**
   * One shared DAO for action types, used by the static getActionTypes; each call queries it with
   * a freshly built example entity.
   */
  private static final AbstractDao<WorkflActionType> ACTION_TYPES = new EntityTypeDao<>(WorkflActionType::new);

  /**
   * A missing licence option is reported as a 404 for the handler class, and the base class checks
   * run only when the option is present.
   */
  @Override
  protected void verifyAccess() throws WorkflowException {
    // the signature portal is only reachable with the matching licence option
    if (!RequestContext.getCurrent().getLicence().hasSecsignidSignaturePortal()) {
      Logger.error(
        "No user is allowed to access the SecSign ID Server Signature Portal. Licence option is missing. Inform the administrator.");
      throw new WorkflowException(getClassName() + " not found.", 404);
    }
    super.verifyAccess();
  }

  /**
   * Checks plain user rights with no portfolio, template or step scope; every listed right is
   * passed on at once.
   */
  protected void checkDataAccess(@NotNull final String... accessNeeded) throws WorkflowException {
    getAccessChecker().checkUserRights(accessNeeded);
  }

  /**
   * Scopes the check to a portfolio only; the template and step ids are passed as null.
   */
  protected void checkPortfolioDataAccess(@Nullable final Long portfolioId, @NotNull final String... accessNeeded) throws WorkflowException {
    getAccessChecker().checkWorkflowRights(null, portfolioId, null, accessNeeded);
  }

  protected void checkStepDataAccess(@Nullable final Long userId, @Nullable final Long portfolioId, @Nullable final Long stepId, @NotNull final String... accessNeeded) throws WorkflowException {
    getAccessChecker().checkWorkflowRights(userId, portfolioId, stepId, accessNeeded);
  }

  protected void checkUserRight(@NotNull final String userNeeded) throws WorkflowException {
    getAccessChecker().checkRight(userNeeded);
  }

  /**
   * Delegates to the checker's template-right check, with userId as the template scope.
   */
  protected void checkUserRightForUser(@Nullable final Long userId, @NotNull final String userNeeded) throws WorkflowException {
    getAccessChecker().checkTemplateRight(userId, userNeeded);
  }

  /**
   * Passes a null step id, so the check is limited to the portfolio.
   */
  protected void checkPortfolioRight(@Nullable final Long portfolioId, @NotNull final String accessNeeded) throws WorkflowException {
    getAccessChecker().checkPortfolioRight(portfolioId, null, accessNeeded);
  }

  /**
   * Public, unlike its sibling checks; it checks a template and portfolio pair with no step.
   */
  public void checkUserPortfolioRight(@Nullable final Long userId, @Nullable final Long portfolioId, @NotNull final String accessNeeded)
    throws WorkflowException {
    getAccessChecker().checkWorkflowRights(userId, portfolioId, null, accessNeeded);
  }

  protected void checkPortfolioStepRight(@Nullable final Long portfolioId, @Nullable final Long stepId, @NotNull final String accessNeeded) throws WorkflowException {
    // Unlike checkStepRight, this passes a null template id to checkWorkflowRights.
    getAccessChecker().checkWorkflowRights(null, portfolioId, stepId, accessNeeded);
  }

  protected void checkStepRight(@Nullable final Long userId, @Nullable final Long portfolioId, @Nullable final Long stepId,
    @NotNull final String accessNeeded) throws WorkflowException {
    getAccessChecker().checkWorkflowRights(userId, portfolioId, stepId, accessNeeded);
  }

  protected void checkDocumentRight(@Nullable final Long documentId, @NotNull final String accessNeeded) throws WorkflowException {
    getAccessChecker().checkWorkflowDocumentRight(documentId, accessNeeded);
  }

  /**
   * The step-only counterpart of checkPortfolioRight: the portfolio id is passed as null.
   */
  protected void checkPfStepRight(@Nullable final Long stepId, @NotNull final String accessNeeded) throws WorkflowException {
    getAccessChecker().checkPortfolioRight(null, stepId, accessNeeded);
  }

  /**
   * Wraps the document id in a one-element list and demands that exactly that one id survives the
   * visibility filtering. Any other count ends in a 403. A null document fails at once with a
   * NullPointerException.
   */
  protected void checkDocumentAccess(@NotNull final WorkflDocument workflDocument, final RequestContext ctx, final Connection con)
    throws WorkflowException, SQLException, ServiceException {
    Objects.requireNonNull(workflDocument, "Access for document for user cannot be verified. workflDocument is null");
    final String access = "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.getWorkflowPortfolioDocumentDetails";

    Long portfolioId = workflDocument.getWorkflPortfolioId();
    final List<Long> docIds = Collections.singletonList(workflDocument.getId());

    final List<Long> availableDocIds = getAccessibleDocumentIds(portfolioId, docIds, access, ctx, con);
    if (CollectionUtil.size(availableDocIds) != 1) {
      throw new WorkflowException(
        "The workflow document with ID '" + workflDocument.getId() + "' is not visible and accessible.", 403);
    }
  }

  /**
   * Picks the step to check against before filtering. A step is resolved only when the portfolio's
   * signers are ordered and the portfolio has a current step, and then selectPortfolioStep chooses
   * it for the current user. In every other case stepId stays null, which makes the filter rely on
   * the caller's portfolio role.
   */
  protected List<Long> getAccessibleDocumentIds(@NotNull final Long portfolioId, List<Long> docIds, final String access, final RequestContext ctx, final Connection con)
    throws SQLException, WorkflowException, ServiceException {
    Objects.requireNonNull(portfolioId, "Access for document for user cannot be verified. portfolioId is null");

    final WorkflPortfolio portfolio = ServiceLocator.getInstance().getPortfolioService().findPortfolioById(portfolioId);
    Long stepId = null;
    if (BooleanUtil.isTrue(portfolio.getSignerAreOrdered()) && portfolio.getWorkflPfStepId() != null) {
      WorkflPfStep step = ServiceLocator.getInstance().getPortfolioStepService().selectPortfolioStep(portfolio, getUserId().getId(), false);
      stepId = step != null ? step.getId() : null;
    }

    // the document details right is always checked here, whatever access was passed in
    return filterAccessibleDocumentIds(portfolio, stepId, docIds,
      "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.getWorkflowPortfolioDocumentDetails",
      true, true, ctx, con);
  }

  /**
   * Checks the right for the portfolio and step, then grants or denies by role. Without a step,
   * owners, managers, observers and reviewers get docIds back unfiltered, and anyone else is
   * denied. With a step, an external signer must be among the step's signers, and an internal user
   * must be allowed on that step of this same portfolio. Only then does the visibility filter run.
   * An empty result is reported with its own 403 that lists the requested ids.
   */
  protected List<Long> filterAccessibleDocumentIds(final WorkflPortfolio portfolio, final Long stepId, List<Long> docIds, final String access,
    boolean includeDuplicates, boolean withSignatures, final RequestContext ctx, final Connection con)
    throws SQLException, WorkflowException, ServiceException {
    checkPortfolioStepRight(portfolio.getId(), stepId, access);

    if (stepId == null && (isOwnPortfolio(portfolio) || isPortfolioAdmin(portfolio) || isSharedPortfolio(portfolio) || isDelegatedPortfolio(portfolio))) {
      return docIds;
    }

    // One exception is built up front and reused for every denial below, so all denials carry the
    // same message. Known package prefixes are stripped from the right's name, e.g.
    // "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.getWorkflowPortfolioDocumentDetails"
    // becomes "SPWorkflowDocument.getWorkflowPortfolioDocumentDetails".
    final WorkflowException workflowException = new WorkflowException(
      "User '" + session.getUserName() + "' has not the data access right '"
        + StringUtils.removePrefixes(access, new String[]{"welroren.secsignid.rest.signatureportal.v1.", "welroren.secsignid.rest.v1."})
        + "'", 403);
    if (stepId == null) {
      throw workflowException;
    }

    // External signer sessions are matched by signer id against the step's signer list, not by
    // user id.
    if (session instanceof ExternalSignerSession) {
      final Long signerId = ((ExternalSignerSession) session).getSignerId();
      if (ServiceLocator.getInstance().getPortfolioStepService().listStepSignersByIds(stepId, portfolio.getId()).stream()
        .noneMatch(signer -> Objects.equals(signer.getId(), signerId))) {
        throw workflowException;
      }
    } else {
      // Any exception in this block is logged and replaced by the shared denial, including the
      // denial itself and any failure of the step or signer lookup, so callers always see a 403.
      try {
        final WorkflPfStep step = getStep(stepId);

        if (step == null) {
          throw workflowException;
        }

        // The step must belong to the portfolio being checked, so a step id from another portfolio
        // cannot grant access here.
        if (!Objects.equals(step.getWorkflPortfolioId(), portfolio.getId())) {
          throw workflowException;
        }

        if (!isSignerOfStep(portfolio, getUserId().getId(), step)) {
          throw workflowException;
        }
      } catch (Exception exe) {
        Logger.error(exe);
        throw workflowException;
      }
    }

    // The visibility filter always runs with its fifth flag set to false, whatever the caller
    // passes. includeDuplicates is forwarded unchanged. The withSignatures parameter is not used
    // in this method.
    final List<Long> availableDocIds = ArchiveDownloader
      .filterVisibleDocumentIds(portfolio, stepId, docIds, includeDuplicates, false, session, ctx, con);
    if (availableDocIds.isEmpty()) {
      throw new WorkflowException(
        "None of the workflow documents with IDs '" + docIds + "' is visible or accessible.", 403);
    }

    return availableDocIds;
  }

  @Override
  public String getBackUrl(RequestContext ctx, Connection con) {
    return DashboardPage2.dashboardPath;
  }

  /**
   * Returns the default task preset id.
   */
  protected Long getDefaultPresetId()
    throws SQLException, ServiceException, WorkflowException {
    // Looked up per organisation, so each org has its own default preset.
    return ServiceLocator.getInstance().getPresetService().findDefaultPresetId(getOrgId());
  }

  /**
   * Resolution order: the "presetid" or "presetId" parameter wins. Next comes "presetname", which
   * may hold a numeric id or a name. Null is returned when neither is given or when the name
   * matches no preset.
   */
  protected Long getPresetId() throws SQLException, ServiceException, WorkflowException {
    Long presetId = getLongParameter("presetid", "presetId");

    if (presetId != null) {
      return presetId;
    }

    final String presetName = getParameter(new String[]{"presetname"});
    if (StringUtils.isNotBlank(presetName)) {
      final WorkflowPreset preset = getPreset(presetName);
      if (preset != null) {
        presetId = preset.getId();
      }
    }

    return presetId;
  }

  protected WorkflowPreset getPreset(final String presetName)
    throws SQLException, ServiceException, WorkflowException {
    // Digit-only names are treated as ids, for example "42" loads preset 42. A preset whose name
    // is all digits can therefore not be found by its name.
    if (StringUtils.isNumeric(presetName)) {
      return getPresetById(Long.valueOf(presetName));
    } else {
      return ServiceLocator.getInstance().getPresetService().findByName(presetName, getOrgId());
    }
  }

  protected WorkflowPreset getPresetById(final Long presetId)
    throws ServiceException, SQLException, WorkflowException {
    return ServiceLocator.getInstance().getPresetService().loadPreset(presetId, getOrgId());
  }

  protected WorkflProtConf getProtectionConf(final Long protectionConfId) throws WorkflowException {
    return ServiceLocator.getInstance().getWorkflowProtConfService().getProtConf(protectionConfId);
  }

  /**
   * The template lookup is scoped to both the org and the current user.
   */
  protected WorkflowTemplate getTemplate(final Long templateId) throws SQLException, WorkflowException {
    return ServiceLocator.getInstance().getWorkflowPortfolioService().findTemplate(templateId, getOrgId(), getUserId().getId());
  }

  protected WorkflPortfolio getPortfolio(final Long portfolioId) throws WorkflowException {
    return getPortfolioService().findPortfolioById(portfolioId);
  }

  /**
   * Unlike getPortfolio, this goes through loadPortfolio, which can exclude cancelled and failed
   * portfolios.
   */
  protected WorkflPortfolio loadPortfolio(final Long portfolioId, final boolean excludeCancelledAndFailed) throws SQLException, WorkflowException {
    return getPortfolioService().loadPortfolio(portfolioId, excludeCancelledAndFailed);
  }

  protected WorkflPfStep getStep(final Long stepId) throws WorkflowException {
    return ServiceLocator.getInstance().getPortfolioStepService().findPortfolioStep(stepId);
  }

  /**
   * Takes a portfolio id, not a step id, and returns the step the service flags for it, with its
   * signers when includeSigners is set.
   */
  protected WorkflPfStep loadStep(final Long portfolioId, final boolean includeSigners) throws WorkflowException {
    return ServiceLocator.getInstance().getPortfolioStepService().getPortfolioStepFlagged(portfolioId, includeSigners);
  }

  /**
   * Returns a map of the available task/action types by their id.
   *
   * @return map of available task/action types
   */
  static Map<Integer, Map<String, Object>> getActionTypes(final BaseRequestHandler handler, final RequestContext ctx, final Connection con) throws SQLException {
    final LicenceContainer credit = ctx.getLicence();
    final List<WorkflActionType> actionTypes = ACTION_TYPES.findByExample(new WorkflActionType(), con);
    Map<String, Object> available;
    final Map<Integer, Map<String, Object>> result = new LinkedHashMap<>();

    int actionCodeId;
    final String lang = handler.getLanguage();

    for (final WorkflActionType workflActionType : actionTypes) {
      available = AbstractDao.toMap(workflActionType);
      actionCodeId = workflActionType.getId().intValue();
      // A null bulk flag counts as false.
      boolean bulkpossible = BooleanUtil.isTrue(workflActionType.getBulkPossible());
      boolean notSupported = false;
      boolean unlicensed = false;

      switch (actionCodeId) {

        // These fixed ids, like the single-id cases below, come out with both "enabled" and
        // "available" set to true.
        case 1:
        case 2:
        case 21:
        case 26:
          notSupported = true;
          unlicensed = true;
          break;

        case 3:
          notSupported = true;
          unlicensed = true;
          break;

        case 4:
          notSupported = true;
          unlicensed = true;
          break;

        case 5:
          notSupported = true;
          unlicensed = true;
          break;

        // Without the credit option (the user contingents licence) both flags stay false. With it,
        // "available" is true only when the owner, the org, has more than zero credits for this
        // action. A failing credit lookup is logged and leaves "available" false.
        case 8:
        case 9:
        case 17:
        case 18:
          notSupported = credit.hasUserContingents();
          if (notSupported) {
            try {
              unlicensed = ServiceLocator.getInstance()
                .getActionCreditService()
                .getCredits(actionCodeId, handler.getOrgId()) > 0;
            } catch (final Exception nrve) {
              Logger.error(nrve);
            }
          }
          break;

        // Always enabled, but available only when the server settings name a time stamp server
        // URL.
        case 19:
          notSupported = true;
          unlicensed = ctx.getServerSettings()
            .getOversigTimeStampServerUrl() != null;
          break;

        // For 20, 22 and 23 both flags follow one licence option each: the form editor, document
        // upload and document check respectively.
        case 20:
          notSupported = unlicensed = credit.hasFormEditor();
          break;

        case 22:
          notSupported = unlicensed = credit.hasUploadDocuments();
          break;

        case 23:
          notSupported = unlicensed = credit.hasCheckDocuments();
          break;
        case 24:
          notSupported = true;
          unlicensed = true;
          break;

        case 25:
          notSupported = true;
          unlicensed = true;
          break;

        // An unknown id is logged but still added, with both flags false.
        default:
          Logger.warn("Unknown WorkflActionType found: " + actionCodeId);
      }

      available.put("enabled", Boolean.valueOf(notSupported));
      available.put("available", Boolean.valueOf(unlicensed));
      available.put("bulkpossible", bulkpossible);
      available.put("wflactiontypename", ActionUtil.getActionTypeName(actionCodeId, lang, handler.getOrgId()));
      // Keys are the int values of the ids; a duplicate id from the DAO would overwrite the
      // earlier entry.
      result.put(actionCodeId, available);
    }

    return result;
  }

  /**
   * The right check runs before the load, so a missing document is reported as not found only to
   * callers who pass the check.
   */
  protected WorkflDocument getDocument(final Long workflDocId, final boolean includeNotesAndDynLinks,
    final RequestContext ctx, final Connection con) throws SQLException, ServiceException, WorkflowException {
    checkDocumentRight(workflDocId, "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.getWorkflowPortfolioDocumentDetails");

    final WorkflDocument workflDoc = DaoFactory.getDao(DocumentDao.class).load(workflDocId, includeNotesAndDynLinks, con);
    if (workflDoc == null) {
      throw notFound("workflow document", workflDocId);
    }
    return workflDoc;
  }

  /**
   * True when the current user created or started the portfolio.
   */
  protected boolean isOwnPortfolio(final WorkflPortfolio portfolio) throws WorkflowException {
    return getAccessChecker().isPortfolioCreatorOrStarter(portfolio);
  }

  /**
   * Delegates to the starter check only, so a creator who is not the starter gets false here,
   * unlike isOwnPortfolio.
   */
  protected boolean isPortfolioParticipant(final WorkflPortfolio portfolio) throws WorkflowException {
    return getAccessChecker().isPortfolioStarter(portfolio);
  }

  protected boolean isPortfolioAdmin(final WorkflPortfolio portfolio) throws SQLException, ServiceException, WorkflowException {
    return getAccessChecker().isPortfolioManager(portfolio);
  }

  protected boolean isSharedPortfolio(final WorkflPortfolio portfolio) throws SQLException, ServiceException, WorkflowException {
    return getAccessChecker().isPortfolioObserver(portfolio);
  }

  protected boolean isDelegatedPortfolio(final WorkflPortfolio portfolio) throws SQLException, ServiceException, WorkflowException {
    return getAccessChecker().isPortfolioReviewer(portfolio);
  }

  /**
   * The service decides whether the given user may act on this step of this portfolio;
   * filterAccessibleDocumentIds relies on it for internal users.
   */
  protected boolean isSignerOfStep(final WorkflPortfolio portfolio, final Long signerId, final WorkflPfStep portfolioStep)
    throws SQLException, ServiceException, WorkflowException {
    return ServiceLocator.getInstance().getPortfolioStepService().isStepAllowed(portfolio, signerId, portfolioStep);
  }

  protected List<WflPfStepSigner> getStepSigners(final WorkflPfStep step, final Long signerId)
    throws ServiceException, SQLException, WorkflowException {
    return ServiceLocator.getInstance().getPortfolioStepService().listStepSigners(step, signerId);
  }

  protected WflPfStepSigner getStepSigner(final WorkflPortfolio portfolio, final WorkflPfStep step, final Long signerId)
    throws SQLException, ServiceException, WorkflowException {
    return ServiceLocator.getInstance().getPortfolioStepService().findStepSigner(portfolio, step, signerId);
  }

  protected Map<String, Object> getDocumentInfo(final SignableDocument doc, final Number documentIndex, final Float textHeight,
    boolean findOtherPages, final Long titleLogoId, RequestContext ctx, Connection con)
    throws WorkflowException, SQLException, ServiceException {
    checkDocumentInfoAccess(doc, ctx, con);

    // The workflow context is loaded by the document's pattern id and is passed on only to the
    // position search.
    final WorkflowContext info = new WorkflowContextDao(ctx, getDatabase()).load(doc.getPatternId(), getOrgId(), con);
    final DocumentInfoService infoService =
      ServiceLocator.getInstance().getDocumentInfoService();
    try {
      final DocumentIdExtractor extractor = DocumentIdExtractor.create(doc);
      final Map<String, Object> map = infoService.extractFields(extractor, documentIndex, textHeight);
      final Pair fileData = extractor.getFileData();

      if (findOtherPages && StringUtils.isNotEmpty((byte[])fileData.getSecond())) {
        try {
          final PdfDocument hostDoc = infoService.parsePdf((byte[])fileData.getSecond());
          String sigId = extractor.getDocumentId() + "-" + fileData.getFirst();
          map.putAll(
            getAutoSigPositions(hostDoc, sigId, extractor.getDocumentId(),
              info, titleLogoId));
        } catch (ParseException | SignerException | WorkflowException exc) {
          Logger.error(exc);
        }
      }

      return map;
    } finally {
      infoService.release();
    }
  }

  /**
   * Returns the automatic signature and seal positions found in the document.
   *
   * @return the positions, grouped by signature and seal
   */
  protected Map<String, Object> getAutoSigPositions(final PdfDocument hostDoc, final String secsignId,
    final Long docId, final WorkflowContext info, final Long taskId)
    throws WorkflowException {
    // Searches for positions only when the org's workflow config has useAutoSigPos equal to 1 and
    // the user holds the auto-position permission. Otherwise an empty map is returned. Signature
    // and seal positions go into separate lists, and only non-empty lists are added to the map.
    final Map<String, Object> map = new HashMap<>();
    final Long ownerId = getOrgId();
    final WorkflowConf conf = ServiceLocator.getInstance().getWorkflowConfigService().getWorkflowConf(ownerId);
    final List<Map<String, Object>> autoSigPosList = new ArrayList<>();
    final List<Map<String, Object>> autoSealPosList = new ArrayList<>();

    List<AutoSignaturePosition> aspl = Collections.emptyList();
    if (Integer.valueOf(1).equals(conf.getUseAutoSigPos()) && hasPermission(
      "welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.useSignaturePortalAutoSigPos")) {
      aspl = ServiceLocator.getInstance().getAutoSigPosStore().findSignerPositions(hostDoc, secsignId, info, taskId, ownerId);
    }
    if (CollectionUtil.isNotEmpty(aspl)) {
      for (final AutoSignaturePosition asp : aspl) {
        if (asp != null) {
          final Map<String, Object> sm = new HashMap<>();
          sm.put("name", asp.getKeyword());
          sm.put("page", asp.getPageIndex());
          // PDF coordinates count from the bottom, so y values are flipped by the page height
          sm.put("rect", new double[]{
            asp.getPosition().getMinX(), asp.getPageHeight() - asp.getPosition().getMaxY(),
            asp.getPosition().getMaxX(), asp.getPageHeight() - asp.getPosition().getMinY()});
          sm.put("type", "Sig");
          sm.put("hasvalue", Boolean.FALSE);
          sm.put("setvalue", Boolean.FALSE);
          sm.put("value", null);
          sm.put("virtual", Boolean.TRUE);
          sm.put("teasertext", asp.getTeaserText());
          sm.put("isautoseal", asp.isAutoSeal());
          sm.put("wflactiontypeid", asp.getWorkflowActionTypeId());
          sm.put("signername", asp.getSignerName());
          sm.put("workflowstepid", asp.getWorkflowStepId());
          sm.put("signerfirstname", asp.getSignerFirstName());
          sm.put("signerlastname", asp.getSignerLastName());
          sm.put("isautocompletion", asp.getAutoCompletion());
          sm.put("isautosigpos", Boolean.TRUE);
          sm.put("iscoordinateautosigpos", asp.getCoordinateAutoSigPos());
          sm.put("useasdefaultpos", asp.getUseAsDefaultPos());
          sm.put("autosigposid", asp.getAutoSigPosId());
          sm.put("docid", docId);
          // "findallindex" is present only for positions that carry an order.
          if (asp.getOrder() != null) {
            sm.put("findallindex", asp.getOrder());
          }
          if (asp.isAutoSeal()) {
            autoSealPosList.add(sm);
          } else {
            autoSigPosList.add(sm);
          }
        }
      }
    }

    if (CollectionUtil.isNotEmpty(autoSigPosList)) {
      map.put("autosignaturesigpos", autoSigPosList);
      // Auto-complete signers are built from signature positions only; seal positions never
      // contribute.
      putAutoCompleteSigners(autoSigPosList, map);
    }

    if (CollectionUtil.isNotEmpty(autoSealPosList)) {
      map.put("autosealsigpos", autoSealPosList);
    }

    return map;
  }

  /**
   * Calls getDocumentInfo with index 0, no text height and findOtherPages false, so only the
   * extracted fields come back and no PDF search runs.
   */
  protected Map<String, Object> getBasicDocumentInfo(final SignableDocument doc, final Long taskId, RequestContext ctx, Connection con)
    throws WorkflowException, SQLException, ServiceException {
    checkDocumentInfoAccess(doc, ctx, con);

    return getDocumentInfo(doc, 0, null, false, taskId, ctx, con);
  }

  private static void putAutoCompleteSigners(final List<Map<String, Object>> autoSigPosList, final Map<String, Object> outerMap) {
    final Map<String, Map<String, Object>> autoSignatureMap = collectAutoCompleteSigners(autoSigPosList);
    outerMap.put("autocompletesigners", autoSignatureMap);
  }

  /**
   * Groups positions flagged for auto-completion by "signername". The first position for a name
   * supplies its first and last name, and later ones only add action type ids not yet listed.
   * Example: positions for "A" with types 5, 5 and 7 give one entry with [5, 7]. A null signer
   * name forms its own group.
   */
  private static Map<String, Map<String, Object>> collectAutoCompleteSigners(final List<Map<String, Object>> autoSigPosList) {
    final Map<String, Map<String, Object>> autoSignatureMap = new HashMap<>();

    for (final Map<String, Object> sigPos : autoSigPosList) {
      if (!Boolean.TRUE.equals(sigPos.get("isautocompletion"))){
        continue;
      }

      String signerName = (String)sigPos.get("signername");
      Long actionTypeId = (Long)sigPos.get("wflactiontypeid");
      if (autoSignatureMap.containsKey(signerName)) {
        addActionTypeId(autoSignatureMap.get(signerName), actionTypeId);
      } else {
        final Map<String, Object> autoCompletionSigner = createAutoCompleteSigner(sigPos, actionTypeId);
        autoSignatureMap.put(signerName, autoCompletionSigner);
      }
    }

    return autoSignatureMap;
  }

  /**
   * Relies on the list stored by createAutoCompleteSigner being a mutable ArrayList.
   */
  private static void addActionTypeId(final Map<String, Object> signer, final Long actionTypeId) {
    @SuppressWarnings("unchecked") List<Long> actionTypeIds = (List<Long>)signer.get("actiontypeids");
    if (!actionTypeIds.contains(actionTypeId)) {
      actionTypeIds.add(actionTypeId);
    }
  }

  private static Map<String, Object> createAutoCompleteSigner(final Map<String, Object> autoSignaturePosition,
    final Long actionTypeId) {
    Map<String, Object> autoCompletionSigner = new HashMap<>();
    List<Long> actionTypeIds = new ArrayList<>();
    actionTypeIds.add(actionTypeId);
    autoCompletionSigner.put("actiontypeids", actionTypeIds);
    autoCompletionSigner.put("signerfirstname", autoSignaturePosition.get("signerfirstname"));
    autoCompletionSigner.put("signerlastname", autoSignaturePosition.get("signerlastname"));
    return autoCompletionSigner;
  }

  /**
   * A null session always fails. For an external session, a document whose pattern disallows
   * attachments gets a 403. Documents without a pattern id, or whose pattern is not found, pass.
   */
  private final void checkDocumentInfoAccess(final SignableDocument doc, final RequestContext ctx, final Connection con)
    throws SQLException, ServiceException, WorkflowException {
    if (session != null) {
      if (doc != null && doc.getPatternId() != null) {
        final WorkflDocPattern workflDocPattern = new DocPatternDao(ctx, null).findById(doc.getPatternId(), con);

        if (workflDocPattern != null && BaseSession.isExternalSession(session)) {
          final boolean allowAttachments = workflDocPattern.isAllowAttachments();
          if (!allowAttachments) {
            throw new WorkflowException("The user is not allowed to get document information.", 403);
          }
        }
      }
    } else {
      throw newException("Cannot get document information. Session is null.");
    }
  }

  /**
   * The numeric "User" parameter wins over "SecSignId". An unknown SecSignId throws not found even
   * when the user is not required. If neither parameter is given, null is returned unless required
   * is set, in which case a missing "User" parameter is reported.
   */
  protected Long resolveUserId(final boolean required, final RequestContext ctx, final Connection con) throws SQLException, WorkflowException {
    Long userId = getLongParameter("User");
    if (userId == null) {
      final String externalId = getParameter("SecSignId");
      if (StringUtils.isNotBlank(externalId)) {
        final SecSignID secSignID = findSecSignId(externalId, false, ctx, con);
        if (secSignID == null) {
          throw notFound("SecSignID", externalId);
        }
        userId = secSignID.getUserId();
      }
    }

    if (userId == null && required) {
      throw missingParam("User");
    }

    return userId;
  }

  /**
   * Flattens an auto-position entity into a map with lower-case keys. Four boolean flags are
   * turned into 1L or 0L, with null counting as 0. "isautocompletion" is passed through
   * unconverted, and the audit fields are appended.
   */
  @NotNull
  final Map<String, Object> autoSigPosToMap(@NotNull final AutoSigPos autoSigPos) {
    Objects.requireNonNull(autoSigPos, "The provided autoSigPos must not be null.");

    final Map<String, Object> autoSigPosMap = new HashMap<>();
    autoSigPosMap.put("id", autoSigPos.getId());
    autoSigPosMap.put("shortname", autoSigPos.getShortName());
    autoSigPosMap.put("searchphrase", autoSigPos.getSearchPhrase());
    autoSigPosMap.put("xalignment", autoSigPos.getXAlignment());
    autoSigPosMap.put("yalignment", autoSigPos.getYAlignment());
    autoSigPosMap.put("pagemode", autoSigPos.getPageMode());
    autoSigPosMap.put("pageindices", autoSigPos.getPageIndices());
    autoSigPosMap.put("isautoseal", BooleanUtil.isTrue(autoSigPos.getIsAutoSeal()) ? 1L : 0L);
    autoSigPosMap.put("priorityindex", autoSigPos.getPriorityIndex());
    autoSigPosMap.put("wflactiontypeid", autoSigPos.getWflActionTypeId());
    autoSigPosMap.put("signername", autoSigPos.getSignerName());
    autoSigPosMap.put("templateid", autoSigPos.getTemplateId());
    autoSigPosMap.put("workflowstepid", autoSigPos.getWorkflowStepId());
    autoSigPosMap.put("teasertext", autoSigPos.getTeaserText());
    autoSigPosMap.put("isautocompletion", autoSigPos.getIsAutoCompletion());
    autoSigPosMap.put("isfindall", BooleanUtil.isTrue(autoSigPos.getFindAll()) ? 1L : 0L);
    autoSigPosMap.put("iscoordautosigpos", BooleanUtil.isTrue(autoSigPos.getIsCoordAutoSigPos()) ? 1L : 0L);
    autoSigPosMap.put("topcoord", autoSigPos.getTopCoord());
    autoSigPosMap.put("leftcoord", autoSigPos.getLeftCoord());
    autoSigPosMap.put("pagenum", autoSigPos.getPageNum());
    autoSigPosMap.put("useasdefaultpos", BooleanUtil.isTrue(autoSigPos.getUseAsDefaultPos()) ? 1L : 0L);

    addAuditData(autoSigPos, autoSigPosMap);
    return autoSigPosMap;
  }

  /** Puts who created and last changed the entity, and when, under "createdby", "datecreated", "modifiedby" and "datechanged". */
  private static void addAuditData(@NotNull final Entity entity, @NotNull final Map<String, Object> map) {
    map.put("createdby", entity.getCreatedBy());
    map.put("datecreated", entity.getDateCreated());
    map.put("modifiedby", entity.getModifiedBy());
    map.put("datechanged", entity.getDateChanged());
  }

  /** The entries that are no nested maps as placeholders ("%key%") with their text HTML-escaped; "" for null. */
  @NotNull
  protected Map<String, String> formatForHtml(@NotNull final Map<String, ?> values) {
    final Map<String, String> tokens = new HashMap<>();
    values.forEach((k, v) -> {
      if (!(v instanceof Map)) tokens.put("%" + k + "%", v == null ? "" : StringUtils.escapeHtml(v.toString()));
    });
    return tokens;
  }

  /**
   * Returns the same portfolio service as getPortfolioService.
   */
  protected static PortfolioService getWorkflowService() throws WorkflowException {
    return ServiceLocator.getInstance().getPortfolioService();
  }

  protected static PortfolioService getPortfolioService() throws WorkflowException {
    return ServiceLocator.getInstance().getPortfolioService();
  }

  /**
   * Looked up again from the service locator on each call; none of the check helpers keep a
   * reference.
   */
  protected static WorkflowAccessChecker getAccessChecker() throws WorkflowException {
    return ServiceLocator.getInstance().getWorkflowAccessChecker();
  }

}
