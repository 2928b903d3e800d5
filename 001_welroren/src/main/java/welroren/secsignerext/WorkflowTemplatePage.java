package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WorkflowContext;
import welroren.workflow.bo.WorkflowTemplate;

/**
 * This controller handles the pages for initiating and editing templates.
 */
public class WorkflowTemplatePage extends SignaturePortalBase2 {

  /**
   * Sessions flagged as invalid are refused before the base class decides.
   */
  @Override
  protected boolean hasUsableSession() {
    if (currentUser != null && BaseSession.isInvalidUser(currentUser)) {
      return false;
    }
    return super.hasUsableSession();
  }

  @Override
  protected void fillDefaults(RequestContext context, Connection con) throws SQLException, ServiceException, WorkflowException {
    if (hasParameter("Context")) {
      String contextvalue = getParameter("Context");
      String displayName = contextvalue;
      // lookup name if by id
      if (StringUtils.isNumeric(contextvalue)) {
        WorkflowContext wfContext = loadContext(Long.valueOf(Long.parseLong(contextvalue)));
        displayName = wfContext.getName();
      }

      // put context either way
      model.put("contextwf", displayName);
    } else {
      model.put("contextwf", null);
    }

    String templateIdString = getParameterValue("tid");

    // With a tid the caller needs update permission on that template; without one, either create
    // or update permission is enough.
    if (templateIdString != null) {
      // edit mode template id is found
      Long templateId = Long.valueOf(templateIdString);

      checkTemplateAccess(templateId, "welroren.secsignid.rest.signatureportal.v1.SPTemplate.updateWorkflowTemplate");

      WorkflowTemplate template = findTemplate(templateId);
      // The template's own context overrides the Context parameter; if it cannot be loaded, the
      // earlier value stays.
      if (template.getContextId() != null) {
        WorkflowContext wfContext = loadContext(template.getContextId());
        if (wfContext != null) {
          model.put("contextwf", wfContext.getName());
        }
      }
    } else {
      // check if user can create template
      checkAccessAny("welroren.secsignid.rest.signatureportal.v1.SPTemplate.createWorkflowTemplate",
            "welroren.secsignid.rest.signatureportal.v1.SPTemplate.updateWorkflowTemplate");


    }

    putFeatureFlags(model, context, con);

    // Runs last, so keys the base class writes, such as tid and contextwf for contact signer
    // sessions, replace the values set above.
    super.fillDefaults(context, con);
  }


  @Override
  public StringBuilder getPageHtml() {
    return buildPage(
            "signatureportal/signatureportal_template.html");
  }


}
