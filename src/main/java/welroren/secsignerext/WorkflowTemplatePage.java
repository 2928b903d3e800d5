/*
 * Prepares the page for creating or editing a workflow template. doGet resolves the display name
 * of the Context parameter. With a tid it needs the update right on that template and shows the
 * template's own context; without one it needs the create and update rights. Feature flags are
 * then set and the base page setup runs last.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WorkflowContext;
import welroren.workflow.bo.WorkflowTemplate;

/**
 * This controller handles the pages for initiating and editing templates.
 */
public class WorkflowTemplatePage extends SignaturePortalBase2 {

  @Override
  protected boolean hasUsableSession() {
    // Invalid users are refused before the base session rule.
    if (session != null && BaseSession.isInvalidUser(session)) {
      return false;
    }
    return super.hasUsableSession();
  }

  @Override
  protected void doGet(RequestContext context, Connection con) throws SQLException, ServiceException, WorkflowException {
    if (hasParameter("Context")) {
      String contextvalue = getParameter("Context");
      String displayName = contextvalue;
      // lookup name if by id
      if (StringUtils.isNumeric(contextvalue)) {
        // A numeric Context is shown by the loaded context's name, any other value as given.
        WorkflowContext wfContext = DaoFactory.getDao(WorkflowContextDao.class).load(Long.valueOf(Long.parseLong(contextvalue)), getOrgId(), con);
        if (wfContext != null) {
          displayName = wfContext.getName();
        }
      }

      // put context either way
      responseData.put("contextwf", displayName);
    } else {
      responseData.put("contextwf", null);
    }

    String templateIdString = getParameter("tid");

    // A non-numeric tid, even an empty one, makes Long.valueOf throw NumberFormatException.
    if (templateIdString != null) {
      // edit mode template id is found
      Long templateId = Long.valueOf(templateIdString);

      // Editing a template needs its update right.
      ServiceLocator.getInstance().getWorkflowAccessChecker().checkTemplateRight(templateId, "welroren.secsignid.rest.signatureportal.v1.SPTemplate.updateWorkflowTemplate");

      WorkflowTemplate template = ServiceLocator.getInstance().getWorkflowTemplateService().getTemplateDetails(templateId, getOrgId());
      // The template's context replaces the Context value.
      if (template.getWorkflowContextId() != null) {
        WorkflowContext wfContext = DaoFactory.getDao(WorkflowContextDao.class).load(template.getWorkflowContextId(), getOrgId(), con);
        if (wfContext != null) {
          responseData.put("contextwf", wfContext.getName());
        }
      }
    } else {
      // check if user can create template
      ServiceLocator.getInstance().getWorkflowAccessChecker().checkUserRights("welroren.secsignid.rest.signatureportal.v1.SPTemplate.createWorkflowTemplate",
            "welroren.secsignid.rest.signatureportal.v1.SPTemplate.updateWorkflowTemplate");


    }

    putFeatureFlags(responseData, context, con);

    super.doGet(context, con);
  }


  @Override
  public StringBuilder render() {
    return buildPage(
            "signatureportal/signatureportal_template.html");
  }


}
