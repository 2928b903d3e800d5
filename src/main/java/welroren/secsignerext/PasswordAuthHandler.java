/*
 * Checks a submitted password for the session's user and reports whether it matched as pwdcorrect.
 * Workflow and step ids come from an external signer session, once its secret matches the
 * request's secret parameter, or else from the Portfolio and WorkflowStep parameters. For
 * workflows that are not step independent, the OTP store is told which check starts, step access
 * or signature approval, before the password is checked. A success is then recorded for that
 * check, and a step access success also marks the session authenticated. GET and DELETE are
 * refused with method-not-allowed.
 */
package welroren.secsignerext;

import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * Authenticates the given password against the one of the current signer. If the LDAP server id
 * is set the authentication is performed with the LDAP server that is linked to that ID. 
 */
public class PasswordAuthHandler extends SignaturePortalBase {

    @Override
    protected void doGet(RequestContext context, Connection conn)
            throws WorkflowException {

        throw methodNotAllowed();
    }

    @Override
    protected void doPost(RequestContext context, Connection conn)
                throws SQLException, WorkflowException {

        if (isValidRequest() == false) {
            throw badRequest();
        }

        String passwordClear = getParameter("authpassword", "password");
        Long workflowId = null;
        Long accessAllowedForStepId = null;

        // The secret is compared before any id from the session is used, so a missing or different
        // secret ends the request with HTTP 400 and nothing is looked up.
        if (session instanceof ExternalSignerSession) {
            ExternalSignerSession extCurrentUser = (ExternalSignerSession)session;

            String secret = getParameter("secret");
            if (secret == null) {
                throw new WorkflowException("The secret of the external signature portal " +
                        "session must be send as parameter 'secret'.",
                        HttpURLConnection.HTTP_BAD_REQUEST);
            }

            if (extCurrentUser.getExternalSecret().equals(secret) == false) {
                throw new WorkflowException("The secret of the external signature portal " +
                        "session is different than the secret from the request.",
                        HttpURLConnection.HTTP_BAD_REQUEST);
            }

            workflowId = ((ExternalSignerSession)session).getPortfolioId();
            accessAllowedForStepId = ((ExternalSignerSession)session).getStepId();
        } else {
            workflowId = getLongParameter("Portfolio");
            accessAllowedForStepId = getLongParameter("WorkflowStep");
        }

        WorkflPortfolio workflow = getPortfolio(workflowId);
        WorkflPfStep accessAllowedForStep = null;
        // The step is loaded only for step-bound workflows with a step id; in all other cases null
        // is passed on to the OTP store calls below.
        if (BooleanUtil.isFalse(workflow.getStepIndependent()) && accessAllowedForStepId != null) {
            accessAllowedForStep = getStep(accessAllowedForStepId);
        }

        // 1 = step access check, 0 = signature approval check
        int passwordAuthMode = 0;
        // For step independent workflows neither parameter is read and no check is started, so the
        // mode stays 0 and a correct password is recorded as an approval success at the else
        // branch below.
        if (BooleanUtil.isFalse(workflow.getStepIndependent())) {
            if (hasParameter("WorkflowStepAccess")) {
                getOtpStore().startAccessCheck(workflow, accessAllowedForStep);
                passwordAuthMode = 1;
            } else if (hasParameter("SignatureApproval")) {
                getOtpStore().startApprovalCheck(workflow, accessAllowedForStep);
            } else {
                throw new WorkflowException("Unknown password auth purpose.");
            }
        }

        // A missing or empty ldapserverid gives null, while a non-numeric value makes Long.valueOf
        // throw NumberFormatException.
        String ldapServerId = getParameter("ldapserverid");
        Long ldapServerIdL = StringUtils.isEmpty(ldapServerId) == true ?
                null : Long.valueOf(ldapServerId);

        // The local boolean is reported as pwdcorrect in the response below.
        boolean result = new PasswordAuthenticator(this).authenticate(
                session.getUserName(), passwordClear,
                getOrgId(), true, true, ldapServerIdL, false, context, conn);

        if (result == true) {
            if (passwordAuthMode != 0) {
                getOtpStore().recordAccessSuccess(workflow, accessAllowedForStep);
                // The password of the step access authenticates the signer's session.
                session.markAuthenticated();
            } else {
                getOtpStore().recordApprovalSuccess(workflow, accessAllowedForStep);
            }
        }

        // The flag is put in the response in both cases, so a wrong password is reported as
        // pwdcorrect false rather than as an error status, and nothing is recorded for it.
        this.responseData.put("pwdcorrect", result);
    }

    @Override
    protected void doDelete(RequestContext context, Connection conn)
            throws WorkflowException {

        throw methodNotAllowed();
    }

    @Override
    protected Set<Integer> getAllowedSessionTypes() {
        // An external signer's session is authenticated only by the password checked here.
        Set<Integer> types = new java.util.HashSet<>(PORTAL_SESSION_TYPES);
        types.add(NO_SESSION);
        return types;
    }
}
