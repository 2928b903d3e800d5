/*
 * Prepares the workflow status page from the request's portfolio, step and collection parameters,
 * each accepted under a long or a short name. Without a collection id a portfolio id is required;
 * the portfolio is then loaded and its ordered-signers flag is published as directsignature.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WorkflPortfolio;

public class WorkflowStatusAction extends SignaturePortalBase2 {

	@Override
    protected void doGet(final RequestContext requestContext, final Connection conn) throws SQLException, ServiceException, WorkflowException {
		super.doGet(requestContext, conn);
		Long pid = getLongParameter("Portfolio");
		if(pid == null) {
			pid = getLongParameter("pid");
		}
		final Long spid = getLongParameter("WorkflowStep");
		if(spid == null) {
			getLongParameter("sid");
		}
		String caseId = getParameter("Collection");
		if(caseId == null) {
			caseId = getParameter("cid");
		}
		
		// With a collection id the portfolio is neither required nor loaded, and directsignature
		// is not set.
		if (caseId == null) {
			if(pid == null) {
				throw new WorkflowException("Cannot check status of a workflow portfolio. No portfolio id given.", 400);
			}
			final WorkflPortfolio portfolio = ServiceLocator.getInstance().getPortfolioService().loadPortfolio(pid, false);
			if (portfolio == null) {
				throw new WorkflowException("Cannot check status of a workflow portfolio. Portfolio with ID '" + pid + "' not found.", 400);
			}
			this.responseData.put("directsignature", BooleanUtil.isTrue(portfolio.getSignerAreOrdered()));
		}
	}

	@Override
    public StringBuilder render() {
		return buildPage("signatureportal/signatureportal_signaturestatus.html");
	}
}
