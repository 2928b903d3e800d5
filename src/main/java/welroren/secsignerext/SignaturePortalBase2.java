package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

import welroren.archive.bo.ArchPortfolio;
import welroren.user.bo.UserConfig;
import welroren.user.bo.UserId;
import welroren.workflow.bo.WflActionOption;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowConf;

/**
 * Base for the signature portal pages. It fills the common model keys, refuses load and save
 * requests, and picks the page strategy from the session and the loaded portfolio and step.
 */
public abstract class SignaturePortalBase2 extends AbstractWorkflowPortfolioPreparer {

  /**
   * Placeholder names that buildPage fills from the model values of the same names.
   */
  protected static final String[] ID_PARAMS = new String[]{"portfolioid", "workflowstepid", "workflowid", "templateid", "workflowtemplateid"};


  /**
   * Set only by loadPortfolioSelection, and stays null when the session and request name no
   * portfolio or step.
   */
  @Nullable
  protected WorkflPortfolio portfolio;
  @Nullable
  protected WorkflPfStep portfolioStep;

  @Override
  protected void doGet(RequestContext context, Connection con) throws SQLException, ServiceException, WorkflowException {

    openExternalSignerSession(context, con);
    loadCommonParams(context, con);
    loadWorkflowConf(responseData, context, con);
    addArchiveInfo(context, con);
    putFeatureFlags(responseData, context, con);
    // Contact signer sessions get their session id as tid and empty portfolio, step and context
    // values, replacing whatever was put earlier.
    if (session instanceof ContactSignerSession) {
      responseData.put("tid", session.getSessionId());
      responseData.put("pid", "");
      responseData.put("sid", "");
      responseData.put("contextwf", "");
      AuthContext contact = ((ContactSignerSession) session).getContact();
      // activeuserid is only set when the session has a contact.
      if (contact != null) {
        responseData.put("activeuserid", contact.getUserId());
      }
    }
  }

  /**
   * Refuses a session the page can't use ({@link #hasUsableSession()}). A page open to requests
   * without a session opens its session in its hook and checks it there.
   */
  @Override
  protected void verifyAccess() throws WorkflowException {
    if (!getAllowedSessionTypes().contains(NO_SESSION) && !hasUsableSession()) {
      throw new WorkflowException("The session may not use this resource.", 403);
    }
  }

  /**
   * Portal pages accept neither load nor save requests.
   */
  @Override
  protected void doPost(RequestContext context, Connection con) throws WorkflowException {
    throw methodNotAllowed();
  }

  @Override
  protected void doDelete(RequestContext context, Connection con) throws WorkflowException {
    throw methodNotAllowed();
  }

  /**
   * Loads the workflow configuration to the given map.
   * 
   * @param map - the map to insert configuration values.
   * @param context - the request context.
   * @param con - the database connection.
   * @return the loaded configuration.
   * @throws WorkflowException - if the configuration cannot be loaded.
   */
  protected WorkflowConf loadWorkflowConf(Map<String, Object> map, RequestContext context, Connection con) throws WorkflowException {
    // The configuration is loaded and returned even when map is null; then nothing is written.
    WorkflowConf cfg = ServiceLocator.getInstance().getWorkflowConfigService().getWorkflowConf(getOrgId());

    if (map != null) {
      map.putAll(AbstractDao.toMap(cfg));

      // Mail OTP entries are merged after the config map, so on equal keys their values win.
      map.putAll(cfg.getSettings());

      // These flags come from the global roles of the current user's role manager, false without a session.
      map.put("globalworkflowadmin", session != null && ServiceLocator.getInstance().getPermissionChecker().hasRole(UserRole2.WORKFLOW_ADMINISTRATOR));
      map.put("globalworkflowobserver", session != null && ServiceLocator.getInstance().getPermissionChecker().hasRole(UserRole2.WORKFLOW_OBSERVER));
      map.put("globalworkflowreviewer", session != null && ServiceLocator.getInstance().getPermissionChecker().hasRole(UserRole2.WORKFLOW_REVIEWER));
    }

    return cfg;
  }

  /** The workflow configuration of the request's organisation. */
  protected WorkflowConf getWorkflowConf() {
    return ServiceLocator.getInstance().getWorkflowConfigService().getWorkflowConf(getOrgId());
  }

  /**
   * The user ID that started the selected portfolio; without a portfolio (single signing on a
   * preset) the session's user, who starts it.
   */
  @Nullable
  protected Long getStarterUserId() {
    if (portfolio != null) {
      return portfolio.getEffectiveStarter();
    }
    return getUserId() == null ? null : getUserId().getId();
  }

  /** The name of the selected portfolio step, or null without a step. */
  @Nullable
  protected String getStepName() {
    return portfolioStep == null ? null : portfolioStep.getName();
  }

  /** The name of the user ID, or null if there is none. */
  @Nullable
  protected String getUserName(@Nullable Long userIdId, RequestContext context, Connection con) throws SQLException, ServiceException {
    return userIdId == null ? null : DaoFactory.getDao(UserIdDao.class).getUserName(userIdId, con);
  }

  /**
   * The user configuration of the user ID's organisation (of the request's organisation when the
   * user ID is unknown); it decides, for example, whether user contingents are charged.
   */
  protected UserConfig loadUserConfig(@Nullable Long userIdId, RequestContext context) throws WorkflowException {
    Long orgId = getOrgId();
    if (userIdId != null) {
      try {
        UserId user = ServiceLocator.getInstance().resolve(UserIdRepository.class).getById(userIdId);
        if (user != null && user.getOrgId() != null) {
          orgId = user.getOrgId();
        }
      } catch (SecSignException e) {
        throw new WorkflowException("Cannot read user ID " + userIdId + ": " + e.getMessage(), e);
      }
    }
    return ServiceLocator.getInstance().getUserConfigDao().loadUserConfig(orgId);
  }

  /**
   * The name of the organisation's directory for signature approval by LDAP (use case 5) that
   * holds the user, or null if none does.
   */
  @Nullable
  protected String resolveLdapDir(@Nullable Long userIdId, Connection con) throws SQLException, ServiceException {
    String userName = getUserName(userIdId, null, con);
    if (userName != null) {
      for (LdapAccount directory : DaoFactory.getDao(ExtLdapDirSqlDao.class).findDirectories(5, getOrgId(), con)) {
        if (directory.containsUser(userName)) {
          return directory.getName();
        }
      }
    }
    return null;
  }

  /**
   * ID resolution helper function. Resolves IDs in request and parameters
   * 
   * @param pidParam - id param in request
   * @param sidParam - id param in parameters
   * @return resolved id
   */
  private final Long resolveId(String pidParam, String sidParam) {
    // try request, then parameters
    String id = getParameter(pidParam);
    // A blank request value falls back to the named parameter. Long.valueOf throws
    // NumberFormatException for a value that is not a number.
    if (StringUtils.isBlank(id)) {
      id = getParameter(sidParam);
    }

    if (StringUtils.isBlank(id)) {
      return null;
    }

    return Long.valueOf(id);
  }

  /**
   * Loads the according portfolio and/or step. The according properties of this object are set accordingly.
   */
  protected void loadPortfolioSelection(RequestContext context, Connection con) throws SQLException, WorkflowException, ServiceException {
    // in portfolio case the portfolio is found as parameter or from
    // a local external hash

    responseData.put("externalsession", Boolean.FALSE);
    // All external keys are reset first, so templates see defined values for non-external sessions
    // too.
    responseData.put("externalhash", null);
    responseData.put("externalpid", null);
    responseData.put("externalsid", null);
    responseData.put("externalemail", null);

    responseData.put("externalsessionsecret", null);

    // For external signers the ids come from the session, not from the request.
    if (session instanceof ExternalSignerSession) {
      // external signer session, we can get the hash
      ExternalSignerSession session = (ExternalSignerSession) this.session;
      responseData.put("externalhash", session.getRawSecret());
      responseData.put("externalsession", Boolean.TRUE);

      // and secret
      responseData.put("externalsessionsecret", session.getExternalSecret());

      // in editor context we can query the essentials
      if (isEditorContext()) {
        // Portfolio and step of the signer are loaded only in editor context.
        portfolio = ServiceLocator.getInstance().getPortfolioService().findPortfolioById(session.getPortfolioId());
        portfolioStep = ServiceLocator.getInstance().getPortfolioStepService().findPortfolioStep(session.getStepId());

        responseData.put("externalpid", session.getPortfolioId());
        responseData.put("externalsid", session.getStepId());
        responseData.put("externalemail", session.getEmail());
      }
    } else if ((hasParameter("pid") || hasParameter("Portfolio")) && session != null && session.isAuthenticated()) {
      // otherwise find id and load portfolio
      Long id = resolveId("pid", "Portfolio");
      // pid or Portfolio was named, but both may be empty.
      if (id == null) {
        throw new WorkflowException("Cannot open signature editor. No portfolio id found.", 400);
      }

      Long userId = getUserId().getId();

      portfolio = ServiceLocator.getInstance().getPortfolioService().findPortfolioById(id);

      // also load steps
      // may be using sid in request or step in parameters
      Long sstepId = resolveId("sid", "WorkflowStep");
      // Without a step id a step is looked up for the current user, and only while the portfolio
      // is not in an end state.
      if (sstepId == null) {
        // get for current user all
        if (!PortfolioStateUtil.isClosed(portfolio.getPortfolioState().intValue())) {
          boolean create = false;
          PortfolioStepService stepService = ServiceLocator.getInstance().getPortfolioStepService();

          // The first lookup never creates a step.
          portfolioStep = stepService.selectPortfolioStep(portfolio, userId, create);
          // Only for unordered signers may a second lookup create a step, and only if the
          // portfolio is neither locked by another user nor blocked.
          if (portfolioStep == null && BooleanUtil.isFalse(portfolio.getSignerAreOrdered())) {
            create = !isLockedByOther(portfolio, userId) && !isBlocked(portfolio);
            portfolioStep = stepService.locatePortfolioStep(portfolio, userId, create);
          }

        }
      } else {
        portfolioStep = ServiceLocator.getInstance().getPortfolioStepService().findPortfolioStep(sstepId);
      }
    }

    // Checked for every editor context, even when no portfolio or step was loaded above.
    if (isEditorContext()) {
      ServiceLocator.getInstance().getWorkflowAccessChecker().checkPortfolioRight(AbstractDao.getEntityId(portfolio), AbstractDao.getEntityId(portfolioStep), "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.processPortfolio");
    }
  }


  /**
   * Opens the session of the external signer whose secret ("V4_...") the path names, as
   * ".../ExternSecret/&lt;secret&gt;" or as its only segment, unless the request has that signer's
   * session already.
   */
  private void openExternalSignerSession(RequestContext context, Connection con) throws SQLException, ServiceException, WorkflowException {
    List<String> segments = getPathSegments();
    int index = segments.indexOf("ExternSecret");
    String secret = index >= 0 && index + 1 < segments.size() ? segments.get(index + 1) : segments.size() == 1 ? segments.get(0) : null;
    if (secret == null || !secret.startsWith("V4_")
        || (session instanceof ExternalSignerSession && ((ExternalSignerSession) session).matchesExternalSecret(secret))) {
      return;
    }
    ExternalSignerSession external = (ExternalSignerSession) createSession(session, secret, 6, false);
    external.loadSigner(context, con);
  }

  /**
   * Puts the ids every portal page reads, each null when absent: "tid" (the session id), "pid" and
   * "sid" (the request's portfolio and step id), "contextwf" (the request's workflow context) and
   * "activeuserid" (the session user).
   */
  private void loadCommonParams(RequestContext context, Connection con) {
    responseData.put("tid", session != null ? session.getSessionId() : null);
    responseData.put("pid", getParameter("pid", "Portfolio"));
    responseData.put("sid", getParameter("sid", "WorkflowStep"));
    responseData.put("contextwf", getParameter("contextwf"));
    responseData.put("activeuserid", getUserId() != null ? getUserId().getId() : null);
  }

  /**
   * A portfolio whose state lets no signer act, i.e. one that is not pending.
   */
  private static boolean isBlocked(WorkflPortfolio portfolio) {
    return !PortfolioStateUtil.isProcessable(PortfolioStateUtil.toPortfolioStatus(portfolio.getPortfolioState().intValue()));
  }

  /**
   * The checks whether a step opens in the signature editor.
   */
  protected StepChecker getStepChecker() {
    return new StepChecker();
  }

  /**
   * A portfolio locked by a user other than the given one.
   */
  private static boolean isLockedByOther(WorkflPortfolio portfolio, Long userId) {
    return portfolio.getLockedBy() != null && !portfolio.getLockedBy().equals(userId);
  }

  /**
   * The values of the named model entries as placeholders.
   */
  protected static Map<String, String> buildIdParams(Map<String, Object> data, String[] names) {
    Map<String, Object> ids = new HashMap<>();
    for (String name : names) {
      ids.put(name, data.get(name));
    }
    return toPlaceholderMap(ids);
  }

  /**
   * Contact signers count as editors only when auto-signing with an editor contact; other sessions
   * count when external or session users.
   */
  protected boolean isEditorContext() {
    // external signers are editors
    if (session instanceof ContactSignerSession) {
      // are we using auto sign as editor?
      if (((ContactSignerSession) session).isAutoSign()) {
        AuthContext contact = ((ContactSignerSession) session).getContact();
        return contact.isEditor();
      }
      return false;
    } else {
      return session instanceof ExternalSignerSession || session instanceof ExternalUserSession;
    }
  }

  /**
   * Checks, if the current user may archive and if an archive exists for the portfolio id of the request.
   */
  private final void addArchiveInfo(RequestContext context, Connection con) throws SQLException, ServiceException {
    // The archive keys are always put with defaults; the lookup runs only if the user may create
    // archives and a portfolio id is present.
    boolean archiveavailable = false;
    if (session != null) {
      archiveavailable = hasPermission("welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.createPortfolioArchive");
    }

    responseData.put("archiveavailable", archiveavailable);
    responseData.put("alreadyarchived", Boolean.FALSE);
    responseData.put("archiveid", null);
    responseData.put("archivedate", null);
    responseData.put("archivetime", null);

    if (archiveavailable) {
      Long id = resolveId("pid", "Portfolio");
      if (id != null) {
        ArchPortfolioTable table = new ArchPortfolioTable(context, getDatabase());

        ArchPortfolio archPortfolio = table.find(id, getOrgId(), con);
        if (archPortfolio != null) {
          responseData.put("archiveid", archPortfolio.getArchiveId());
          responseData.put("archivedate", archPortfolio.getArchiveDate());
          // The same archive date as its numeric getTime() value.
          responseData.put("archivetime", archPortfolio.getArchiveDate().getTime());

          responseData.put("alreadyarchived", Boolean.TRUE);
        }
      }
    }
  }

  protected static void putSignerFields(WorkflStepSigner signer, Map<String, Object> map) {
    map.put("emailaddress", signer.getEmailAddress());
    map.put("signertitle", signer.getTitle());
    map.put("signerfirstname", signer.getFirstName());
    map.put("signerlastname", signer.getLastName());
    map.put("procurationDefault", signer.getProcurationDefault());

    // mobile phone number
    map.put("phonenumbermasked", null);
    map.put("mobilephonenrcountrycode", null);
    map.put("mobilephonenrtrailing", null);
    if (StringUtils.isNotBlank(signer.getMobilePhoneNr())) {
      PhoneNumber phoneNumber = PhoneNumberParser.parse(signer.getMobilePhoneNr());
      String countryCode = "+" + phoneNumber.getCountryCode() + " ";
      // The masked form is "+", the country code and a space, then the masked national number;
      // country code 49 gives the prefix "+49 ".
      map.put("phonenumbermasked", countryCode + StringUtils.mask(phoneNumber.getNationalNumber(), 3, true, '*', 5));
      map.put("mobilephonenrcountrycode", phoneNumber.getCountryCode());
      map.put("mobilephonenrtrailing", phoneNumber.getNationalNumber());
    }
  }

  /**
   * The editor strategy is chosen only when the step definition has exactly one action type and
   * the step is editable or reviewable; otherwise external sessions get the external strategy and
   * all others the default one.
   */
  protected PatternPage createPortalStrategy(Connection con) {
    Long pid = null;
    Long sid = null;

    if (session instanceof ExternalSignerSession) {
      ExternalSignerSession session = (ExternalSignerSession) this.session;
      pid = session.getPortfolioId();
      sid = session.getStepId();
    } else {
      // Non-external sessions supply ids only when both portfolio and step were loaded.
      if (portfolio != null && portfolioStep != null) {
        pid = portfolio.getId();
        sid = portfolioStep.getId();
      }
    }
    if (pid != null && sid != null) {
      try {
        // This local variable shadows the field, which stays unchanged.
        WorkflPortfolio portfolio = ServiceLocator.getInstance().getPortfolioService().findPortfolioById(pid);
        WorkflPfStep step = ServiceLocator.getInstance().getPortfolioStepService().findPortfolioStep(sid);
        if (DaoFactory.getDao(ActionTypeDao.class).getActionOptions(step.getWorkflowActionId(), con).size() == 1) {
          // Just one option is available
          if (getStepChecker().isEditable(portfolio, step)) {
            return new EditorStrategy(this, con);
          } else if (getStepChecker().isReviewable(portfolio, step)) {
            return new EditorStrategy(this, con);
          }
        }
      } catch (SQLException | WorkflowException e) {
        // Lookup failures are logged and the fallback strategies below are used.
        Logger.error(e);
      }
    }
    if (session instanceof ExternalSignerSession) {
      return new DashboardPage(this, con);
    }
    return new BasePage(this, con);
  }

  @Override
  protected Set<Integer> getAllowedSessionTypes() {
    return PORTAL_SESSION_TYPES;
  }

  @Override
  public PatternPage createPage(Connection con) {
    return createPortalStrategy(con);
  }

  /**
   * The config and licence fragments always come first, then the given files in order; the id
   * placeholders are replaced once over the whole result.
   */
  public StringBuilder buildPage(String... files) {
    StringBuilder result = loadPattern("signatureportal/signatureportal_signature_spconfig.html");
    result.append(loadPattern("signatureportal/signatureportal_signature_licenceinfo.html"));

    for (String file : files) {
      result.append(loadPattern(file));
    }

    StringUtils.replaceTokens(result, buildIdParams(responseData, ID_PARAMS));

    return result;
  }

  /**
   * Puts feature flags for current user in map.
   */
  final void putFeatureFlags(Map<String, Object> map, RequestContext context, Connection con) throws WorkflowException {
    // These flags come from the licence, not from user permissions.
    map.put("formeditorenabled", context.getLicence().hasFormEditor());
    map.put("formplusenabled", context.getLicence().hasFormPlus());

    // current user has permission for the get result method?
    map.put("sigpos_get_result_enabled", hasPermission("welroren.secsignid.rest.signatureportal.v1.SPWorkflowSigPos.getResult"));
    // requires permission for both the template and the template list method
    map.put("sigpos_get_template_enabled", hasPermission("welroren.secsignid.rest.signatureportal.v1.SPWorkflowSigPos.getTemplate") && hasPermission("welroren.secsignid.rest.signatureportal.v1.SPWorkflowSigPos.getTemplateList"));
  }

  /**
   * Each option gives ActionTypeSigType as "<action type id>,<approval id>", for example "3,1",
   * and a localized description of both.
   */
  protected String buildActionOptions(List<WflActionOption> wflActionOptions) {
    List<Map<String, String>> choices = new ArrayList<>(wflActionOptions.size());
    for (WflActionOption o : wflActionOptions) {
      Map<String, String> map = new HashMap<>();
      map.put("ActionTypeSigType", o.getWflActionTypeId() + "," + o.getSigApprovalId());
      map.put("Description",
              localize("80000120") + ": " + ActionUtil.getActionTypeName(o.getWflActionTypeId().intValue(), getLanguage(), getOrgId()) + ", " + localize("82010019") + ": " + ActionUtil.getSigApprovalDescription(o.getSigApprovalId(), getLanguage(), getOrgId()));
      choices.add(map);
    }
    return JsonUtil.toJson(choices, false);
  }

}
