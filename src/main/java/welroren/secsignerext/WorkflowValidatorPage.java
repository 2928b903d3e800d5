/*
 * Prepares the portfolio validation page: checks the verification right on the portfolio and step,
 * then runs the base setup and sets pid to the resolved portfolio id.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * This controller handles the pages for validating a portfolio/workflow.
 */
public class WorkflowValidatorPage extends SignaturePortalBase2 {

  @Override
  protected boolean hasUsableSession() {
    if (session != null && BaseSession.isInvalidUser(session)) {
      return false;
    }
    return super.hasUsableSession();
  }

  @Override
  protected void doGet(RequestContext context, Connection con) throws SQLException, ServiceException, WorkflowException {

    Long pid = getLongParameter("Portfolio");
    // pid is read only when Portfolio is missing.
    if (pid == null) {
      pid = getLongParameter("pid");
    }
    Long sid = getLongParameter("WorkflowStep");

    // The check comes before super.doGet, so a refused request loads nothing.
    ServiceLocator.getInstance().getWorkflowAccessChecker().checkPortfolioRight(pid, sid, "welroren.secsignid.rest.signatureportal.v1.Signature.Verification");

    super.doGet(context, con);

    // set portfolio id
    responseData.put("pid", pid);
  }

  @Override
  public StringBuilder render() {
    return buildPage("signatureportal/signatureportal_workflowvalidator.html");
  }


}
