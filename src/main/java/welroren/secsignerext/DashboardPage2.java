package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The dashboard page for signers, creators, templates, trash and workflow
 * lists.
 */

public class DashboardPage2 extends SignaturePortalBase2 {
	
	
	/**
	 * Controller path to forward the webbrowser to.
	 */
	
	public static String dashboardPath = "/rest/signatureportal/v1/ui/Dashboard";
	/**
	 * Dashboard page should not be loaded with regular external signer session.
	 */
	
	@Override
	protected boolean hasUsableSession() {
		if (session != null && BaseSession.isInvalidUser(session)) {
			return false;
		}
		
		return super.hasUsableSession();
	}
	
	/**
	 * Restricts the workflow lists to the required roles and loads the
	 * workflow configuration.
	 */
	
	@Override
	protected void doGet(RequestContext requestContext, Connection connection) throws SQLException, ServiceException, WorkflowException {
		if (hasParameter("ReviewWorkflows")) {
			ServiceLocator.getInstance().getPermissionChecker().restrictToRoles("welroren.secsignid.rest.signatureportal.v1.SPWorkflow.getReviewerWorkflowList", UserRole2.WORKFLOW_REVIEWER);
		} else if (hasParameter("AllOpenWorkflows")) {
			ServiceLocator.getInstance().getPermissionChecker().restrictToRoles("welroren.secsignid.rest.signatureportal.v1.SPWorkflow.getAdminWorkflowList", UserRole2.WORKFLOW_ADMINISTRATOR, UserRole2.WORKFLOW_OBSERVER);
		}
		loadWorkflowConf(responseData, requestContext, connection);
	}
	
	/**
	 * Renders the appropriate page based on the request parameters.
	 */
	
	@Override
	public StringBuilder render() {
		String templatePath = "signatureportal/signatureportal_dashboard.html";
		
		if (hasParameter("Signer")) {
			templatePath = "signatureportal/signatureportal_dashboard_signer.html";
		} else if (hasParameter("Creator")) {
			templatePath = "signatureportal/signatureportal_dashboard_creator.html";
		} else if (hasParameter("Templates")) {
			templatePath = "signatureportal/signatureportal_dashboard_templates.html";
		} else if (hasParameter("Trash")) {
			templatePath = "signatureportal/signatureportal_dashboard_trash.html";
		} else if (hasParameter("ReviewWorkflows")) {
			templatePath = "signatureportal/signatureportal_dashboard_unstarted.html";
		} else if (hasParameter("AllOpenWorkflows")) {
			templatePath = "signatureportal/signatureportal_dashboard_all_open_workflow.html";
		}
		
		return buildPage(templatePath);
	}
}
