package welroren.secsignerext;

import java.sql.Connection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Login step with a FIDO authenticator ({@code /rest/login/v1/FIDO}), alone or after the password:
 * GET begins the authentication and answers the options for the browser, POST with the credential
 * the browser made finishes it and forwards to the next step. Under
 * {@code /rest/onboarding/v1/FIDO} the step registers the user's first authenticator the same way.
 * The ceremonies are those of {@link FidoCeremonyResource}, and the licence must allow them.
 */
public class FidoLoginStep extends LoginStepBase implements LoginStep {

	@Override
	protected Set<Integer> getAllowedSessionTypes() {
		return LOGIN_SESSION_TYPES;
	}

	/** FIDO after the password if that is the method logged in with (or set up), else FIDO alone. */
	@NotNull
	private LoginMethod getLoginMethod(@NotNull LoginSession loginSession) {
		LoginMethod method = isOnboarding() ? loginSession.getOnboardingLoginMethod() : loginSession.getActiveLoginMethod();
		return method == LoginMethod.FIDO_WITH_PW ? LoginMethod.FIDO_WITH_PW : LoginMethod.FIDO;
	}

	/** The ceremony of the step: registration when onboarding, else authentication. */
	@NotNull
	private String getOperation() {
		return isOnboarding() ? FidoCeremonyResource.REGISTER : FidoCeremonyResource.AUTHENTICATE;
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
		if (!LoginSession.isRequestAllowed(session, getState(), method)) {
			responseData.putAll(loginSession.forwardToStep(getState(), method));
			return false;
		}
		return true;
	}

	@Override
	protected void doGet(RequestContext context, Connection conn) throws WorkflowException {
		if (!isStepAllowed()) {
			return;
		}
		FidoCeremonyResource.checkLicence(getOperation(), context);
		LoginSession loginSession = (LoginSession) session;
		responseData.putAll(isOnboarding() ? FidoCeremonyResource.register(this, loginSession.getSecSignId(), context, conn)
				: FidoCeremonyResource.authenticate(this, loginSession.getSecSignId(), context, conn));
	}

	@Override
	protected void doPost(RequestContext context, Connection conn) throws WorkflowException {
		if (!isStepAllowed()) {
			return;
		}
		FidoCeremonyResource.checkLicence(getOperation(), context);
		if (!hasParameter("id")) {
			throw missingParam("id");
		}
		LoginSession loginSession = (LoginSession) session;
		if (isOnboarding()) {
			FidoCeremonyResource.register(this, loginSession.getSecSignId(), context, conn);
		} else {
			FidoCeremonyResource.authenticate(this, loginSession.getSecSignId(), context, conn);
		}
		String appToken = resolveNextStepUrl(loginSession.getTenantUrl(), true, context, conn);
		responseData.putAll(loginSession.resolveNextLoginStep(getState(), getLoginMethod(loginSession), appToken, this, context, conn));
	}
}
