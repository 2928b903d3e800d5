package welroren.secsignerext;

import java.sql.Connection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Login step with a FIDO authenticator ({@code /rest/login/v1/FIDO}), alone or after the password:
 * GET begins the authentication and answers the options for the browser, POST with the credential
 * the browser made finishes it and forwards to the next step. The ceremony is that of
 * {@link FidoCeremonyResource}, and the licence must allow it.
 */
public class FidoLoginStep extends LoginStepBase implements LoginStep {

	@Override
	protected Set<Integer> getAllowedSessionTypes() {
		return LOGIN_SESSION_TYPES;
	}

	/** FIDO after the password if that is the session's method, else FIDO alone. */
	@NotNull
	private static LoginMethod getLoginMethod(@NotNull LoginSession loginSession) {
		return loginSession.getActiveLoginMethod() == LoginMethod.FIDO_WITH_PW ? LoginMethod.FIDO_WITH_PW : LoginMethod.FIDO;
	}

	/**
	 * Whether the login session may take the FIDO step now; if not, the answer forwards to the step
	 * it was sent to before.
	 */
	private boolean isStepAllowed() throws WorkflowException {
		if (!(session instanceof LoginSession)) {
			throw new WorkflowException("This request is not allowed! Error code: LOGIN-RTL-G1", 403);
		}
		LoginSession loginSession = (LoginSession) session;
		LoginMethod method = getLoginMethod(loginSession);
		if (!LoginSession.isRequestAllowed(session, LoginSession.SessionState.LOGIN, method)) {
			responseData.putAll(loginSession.forwardToStep(LoginSession.SessionState.LOGIN, method));
			return false;
		}
		return true;
	}

	@Override
	protected void doGet(RequestContext context, Connection conn) throws WorkflowException {
		if (!isStepAllowed()) {
			return;
		}
		FidoCeremonyResource.checkLicence(FidoCeremonyResource.AUTHENTICATE, context);
		LoginSession loginSession = (LoginSession) session;
		responseData.putAll(FidoCeremonyResource.authenticate(this, loginSession.getSecSignId(), context, conn));
	}

	@Override
	protected void doPost(RequestContext context, Connection conn) throws WorkflowException {
		if (!isStepAllowed()) {
			return;
		}
		FidoCeremonyResource.checkLicence(FidoCeremonyResource.AUTHENTICATE, context);
		if (!hasParameter("id")) {
			throw missingParam("id");
		}
		LoginSession loginSession = (LoginSession) session;
		FidoCeremonyResource.authenticate(this, loginSession.getSecSignId(), context, conn);
		String appToken = resolveNextStepUrl(loginSession.getTenantUrl(), true, context, conn);
		responseData.putAll(loginSession.resolveNextLoginStep(LoginSession.SessionState.LOGIN, getLoginMethod(loginSession), appToken, this, context, conn));
	}
}
