/*
 * Handles the return of a remote signature process to the portal. After the base handling and a
 * validity check, it looks up the process named by the SignatureProcess parameter in the current
 * session and publishes its id and portfolio for the status page. For a SigningTask it also
 * records error or cancel signals, the Code and RefId parameters and an OAuth authorization code.
 * render always builds the same status template.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Optional;

public class SignatureProcessAction extends SignaturePortalBase2 {

	@Override
    protected void doGet(final RequestContext requestContext, final Connection conn) throws SQLException, ServiceException, WorkflowException {
		super.doGet(requestContext, conn);
		if (!this.isValidRequest()) {
			throw this.badRequest();
		}
        final String signatureProcessId = this.getParameter("SignatureProcess");
        final BaseSigningTask baseTask = RemoteSigProcessBase.getSignatureProcess(this.session, signatureProcessId);
		if (baseTask == null) {
			throw new WorkflowException("Signature process with ID '" + signatureProcessId + "' not found.", 404);
		}

		this.responseData.put("sigprocessid", signatureProcessId);
		this.responseData.put("portfolioid", baseTask.getPortfolioId());

		if(baseTask instanceof SigningTask) {
			final SigningTask task = (SigningTask) baseTask;
			// The error signal is checked first, so a request carrying both parameters marks the
			// task as failed. With neither, the task's status and finished flag are left
			// unchanged.
			if (this.hasParameter(IdentEventCode.SigProcessError.name())) {
				task.setResultStatus(SignResultStatus.NOK_ERROR);
				task.setFinished(true);
			} else if (this.hasParameter(IdentEventCode.SigProcessCancel.name())) {
				task.setResultStatus(SignResultStatus.CANCELLED);
				task.setFinished(true);
			}
			//re-fill session with APAL Session information
			if(task.getSession() != null) {
                task.getSession().setCode(this.getParameter("Code"));
                task.getSession().setRefId(this.getParameter("RefId"));
			}

			// When the task has a signer selection, the lower-case code parameter is required, and
			// a missing one ends the request with 400.
			if (task.getSignerSelection() != null) {
				final Optional<String> authorizationCodeCandidate = Optional.ofNullable(this.getParameter("code"));
				if (!authorizationCodeCandidate.isPresent()) {
					throw new WorkflowException("OAuth authorization code missing in HTTP redirect from a cloud signature consortium API provider.", 400);
				}
				task.getSignerSelection().setAuthorizationCode(authorizationCodeCandidate.get());
			}
		}
	}

	@Override
    public StringBuilder render() {
		return buildPage("signatureportal/signatureportal_signatureprocess_status.html");
	}

}
