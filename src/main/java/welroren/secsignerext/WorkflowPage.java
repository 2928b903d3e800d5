/*
 * Prepares the page for starting or continuing a workflow. doGet first reconciles the ids of the
 * request, tid, pid and sid, against the query parameters Template or Workflow, Portfolio and
 * WorkflowStep. It then checks rights on the portfolio and step, the template, or the start
 * actions, and only then runs the base page setup. Afterwards it overrides the base model's ids
 * and context and derives the instance flags editMode, reviewMode, resubmitMode and
 * cloneRequested. render reads these flags to drop sections of the workflow pattern, so doGet must
 * run before render.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowContext;
import welroren.workflow.bo.WorkflowTemplate;

/**
 * This controller handles the pages for initiating or continuing a workflow/portfolio.
 */
public class WorkflowPage extends SignaturePortalBase2 {

  /**
   * Rights checked when the request names neither a portfolio nor a template.
   */
  private static final @NotNull String[] ACTION_PARAMS = new String[]{"welroren.secsignid.rest.signatureportal.v1.SPTemplate.useWorkflowTemplate", "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.startWorkflowFromTemplate"};

  /**
   * Set to true if the settings of the workflow should be regarded as fixed.
   */
  protected boolean editMode;

  /**
   * Set to true if the signers have not been finalized.
   */
  protected boolean reviewMode;

  /**
   * Set to true if cloning of an existing portfolio was requested.
   */
  private boolean cloneRequested;

  /**
   * Set to true if a portfolio is resubmitted without cloning.
   */
  private boolean resubmitMode;

  @Override
  protected boolean hasUsableSession() {
    // Session type 24 passes before the invalid-user test, so it is accepted even then.
    if (session != null && session.getSessionType() == 24) {
      // this user is allowed to proceed to this servlet
      return true;
    }

    if (session != null && BaseSession.isInvalidUser(session)) {
      return false;
    }
    return super.hasUsableSession();
  }

  /**
   * Collects pid, the resubmission id as oldpid and the refusal information; when reading the
   * refusal fails, only the error is logged and the two ids are still returned.
   */
  private final Map<String, Object> buildResubmitParams(@NotNull WorkflPortfolio portfolio, RequestContext context) {

    Objects.requireNonNull(portfolio, "Given portfolio must not be null.");

    Map<String, Object> map = new HashMap<String, Object>();
    map.put("pid", portfolio.getId());
    map.put("oldpid", portfolio.getResubmissionID());

    try {
      map.putAll(ServiceLocator.getInstance().getPortfolioWorkflowHandler().getRefusalInfo(portfolio, false));
    } catch (ServiceException | SQLException e) {
      Logger.error("Error while gathering information for portfolio resubmission: " + e.getMessage());
    }

    return map;
  }

  @Override
  protected void doGet(RequestContext context, Connection con) throws SQLException, ServiceException, WorkflowException {

    String tid = getParameter("tid");
    String pid = getParameter("pid");
    String wid = getParameter("sid");

    if (hasParameter("Portfolio")) {
      String val = getParameter("Portfolio");
      // A blank earlier value accepts the query value; two different values, e.g. pid 12 and
      // Portfolio 13, end in 409.
      if (StringUtils.isNotBlank(pid) && !pid.equals(val)) {
        throw new WorkflowException("The portfolio id parameter in url does not match the get parameter in query.", 409);
      }
      pid = val;
    }

    if (hasParameter("Template")) {
      String val = getParameter("Template");
      if (StringUtils.isNotBlank(tid) && !tid.equals(val)) {
        throw new WorkflowException("The workflow template id parameter in url does not match the get parameter in query.", 409);
      }
      tid = val;
    }

    if (hasParameter("Workflow")) {
      String val = getParameter("Workflow");
      // Workflow is checked against tid as Template may have set it, so Template and Workflow must
      // agree too.
      if (StringUtils.isNotBlank(tid) && !tid.equals(val)) {
        throw new WorkflowException("The workflow template id parameter in url does not match the get parameter in query.", 409);
      }
      tid = val;
    }

    if (hasParameter("WorkflowStep")) {
      String val = getParameter("WorkflowStep");
      if (StringUtils.isNotBlank(wid) && !wid.equals(val)) {
        throw new WorkflowException("The workflow step id parameter in url does not match the get parameter in query.", 409);
      }
      wid = val;
    }

    // clone request
    if (hasParameter("Clone")) {
      cloneRequested = true;
    }

    WorkflPortfolio portfolio = null;

    // check if user has either template or portfolio permissions
    if (StringUtils.isNotBlank(pid)) {
      portfolio = ServiceLocator.getInstance().getPortfolioService().findPortfolioById(Long.valueOf(pid));

      // Only a null tid takes the portfolio's template id; a given tid, even a blank one, is kept.
      if (tid == null && portfolio.getWorkflowTemplateId() != null) {
        tid = portfolio.getWorkflowTemplateId().toString();
      }
      // Updating the portfolio is required, and with a step id also updating that step.
      ServiceLocator.getInstance().getWorkflowAccessChecker().checkPortfolioRight(portfolio.getId(), null, "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.updatePortfolio");

      if (StringUtils.isNotBlank(wid)) {
        Long sid = Long.valueOf(wid);

        ServiceLocator.getInstance().getWorkflowAccessChecker().checkPortfolioRight(portfolio.getId(), sid, "welroren.secsignid.rest.signatureportal.v1.SPWorkflowStep.updateWorkflowStepPortfolio");
      }
    } else {
      if (StringUtils.isNotBlank(tid)) {
        Long id = Long.valueOf(tid);

        ServiceLocator.getInstance().getWorkflowAccessChecker().checkTemplateRight(id, "welroren.secsignid.rest.signatureportal.v1.SPTemplate.useWorkflowTemplate");
      } else {
        // Without portfolio or template the user needs the rights in ACTION_PARAMS.
        ServiceLocator.getInstance().getWorkflowAccessChecker().checkUserRights(ACTION_PARAMS);
      }
    }

    // after access checked, load common params
    super.doGet(context, con);

    // put context either way once access checked
    if (hasParameter("Context")) {
      // Runs after super.doGet, so this value replaces the base page's contextwf.
      String contextvalue = getParameter("Context");
      String displayName = contextvalue;
      // lookup name if by id
      if (StringUtils.isNumeric(contextvalue)) {
        // A numeric Context value is shown by that context's name when it can be loaded; any other
        // value is shown as given.
        WorkflowContext wfContext = DaoFactory.getDao(WorkflowContextDao.class).load(Long.valueOf(Long.parseLong(contextvalue)), getOrgId(), con);
        if (wfContext != null) {
          displayName = wfContext.getName();
        }
      }

      responseData.put("contextwf", displayName);
    } else {
      // Without Context the base value is cleared.
      responseData.put("contextwf", null);
    }

    // context of the template overrides
    if (StringUtils.isNotBlank(tid)) {
      // A template with its own context replaces the Context value.
      WorkflowTemplate template = ServiceLocator.getInstance().getWorkflowPortfolioService().findTemplate(Long.valueOf(tid), getOrgId(), getUserId().getId());
      if (template != null && template.getWorkflowContextId() != null) {
        WorkflowContext wfContext = DaoFactory.getDao(WorkflowContextDao.class).load(template.getWorkflowContextId(), getOrgId(), con);
        if (wfContext != null) {
          responseData.put("contextwf", wfContext.getName());
        }
      }
    }

    // put stuff into model

    responseData.put("tid", tid);
    // The reconciled ids replace those the base page put in.
    responseData.put("pid", pid);
    responseData.put("sid", wid);

    // Edit mode comes from the Edit parameter or an already initiated portfolio.
    editMode = hasParameter("Edit") || WorkflowPortfolioService2.isInitiated(portfolio);

    // Review mode holds for a new workflow or a portfolio not yet started.
    reviewMode = WorkflowPortfolioService2.isNotStarted(portfolio) || portfolio == null;

    // bulk signing workflows are not reviewed in edit mode
    if (portfolio != null && portfolio.getWorkflowPresetId() != null && editMode) {
      reviewMode = false;
    }

    // A resubmitted portfolio that is not initiated forces edit mode and ends review; without
    // Clone it counts as a plain resubmission.
    if (portfolio != null && portfolio.getResubmissionID() != null && !WorkflowPortfolioService2.isInitiated(portfolio)) {
      responseData.putAll(buildResubmitParams(portfolio, context));

      // resubmission
      editMode = true;
      resubmitMode = !cloneRequested;
      reviewMode = false;
    }

    responseData.put("editmode", editMode);
    responseData.put("reviewmode", reviewMode);

    if (portfolio != null) {
      // The key is only set when there is a portfolio.
      responseData.put("isbulksignportfolio", portfolio.getWorkflowPresetId() != null);
    }

    // each page gets feature flags directly
    putFeatureFlags(responseData, context, con);
  }

  @Override
  public StringBuilder render() {
    StringBuilder result = buildPage("signatureportal/signatureportal_workflow.html");

    if (!reviewMode) {
      StringUtils.removeSection(result, "%workflow-start-mode%");
    }
    if (!editMode) {
      StringUtils.removeSection(result, "%workflow-edit-mode%");

    }

    // At most one of the clone and resubmission sections stays: resubmission wins over clone, and
    // neither stays by default. The edit section goes in both special modes even when editMode is
    // true, e.g. a plain resubmission keeps only the resubmission section of the two.
    if (resubmitMode) {
      StringUtils.removeSection(result, "%workflow-clone-mode%");
      StringUtils.removeSection(result, "%workflow-edit-mode%");
    } else if (cloneRequested) {
      StringUtils.removeSection(result, "%workflow-edit-mode%");
      StringUtils.removeSection(result, "%workflow-resubmission-mode%");
    } else {
      // by default for normal case
      StringUtils.removeSection(result, "%workflow-clone-mode%");
      StringUtils.removeSection(result, "%workflow-resubmission-mode%");
    }

    return result;
  }



}
