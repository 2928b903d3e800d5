package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Login step with the SecSign ID app: {@code /rest/login/v1/TwoFactor} (the app alone) and
 * {@code /rest/login/v1/TwoStep} (password and app on one page). The step starts an authentication
 * session of the SecSign ID, which the user accepts in the app: GET (TwoFactor) or POST with the
 * "password" (TwoStep) starts it, GET with its ID answers its state and, once it is accepted,
 * forwards to the next step, DELETE with its ID cancels it. Under {@code /rest/onboarding/v1/...}
 * the step sets the app up: GET opens an {@link OnboardingSession}, whose QR code the app scans,
 * and GET with the session's key forwards to the next step once the app is registered. A browser
 * is shown each answer as a page whose form goes on to the session's state.
 */
public class AppLoginStep extends AuthRestResource implements LoginStep {

	/** The state of an authentication session the user has accepted in the app. */
	private static final int STATE_AUTHENTICATED = 3;

	/** The key of the authentication session's ID in the login session's data. */
	private static final String AUTH_SESSION_ID = "appauthsessionid";

	/** The key of the onboarding session's key in the login session's data. */
	private static final String ONBOARDING_SESSION_ID = "apponboardingsessionid";

	/** {@link LoginMethod#TWO_FACTOR} or {@link LoginMethod#TWO_STEP}. */
	@NotNull
	private final LoginMethod loginMethod;

	public AppLoginStep(@NotNull LoginMethod loginMethod) {
		this.loginMethod = loginMethod;
	}

	@Override
	protected Set<Integer> getAllowedSessionTypes() {
		return LOGIN_SESSION_TYPES;
	}

	/**
	 * The login session if it may take this step now; null if not, and then the answer forwards to
	 * the step it was sent to before.
	 */
	private LoginSession getLoginSession() throws WorkflowException {
		if (!(session instanceof LoginSession)) {
			throw new WorkflowException("This request is not allowed! Error code: LOGIN-RTL-H1", 403);
		}
		LoginSession loginSession = (LoginSession) session;
		if (!LoginSession.isRequestAllowed(session, getState(), loginMethod)) {
			responseData.putAll(loginSession.forwardToStep(getState(), loginMethod));
			return null;
		}
		return loginSession;
	}

	@Override
	protected void doGet(RequestContext context, Connection conn) throws WorkflowException, SQLException {
		LoginSession loginSession = getLoginSession();
		if (loginSession == null) {
			return;
		}
		if (isOnboarding()) {
			onboardApp(loginSession, context, conn);
			return;
		}
		if (getPathSegmentCount() == 0) {
			if (loginMethod == LoginMethod.TWO_STEP) {
				// the password comes first, with the POST that starts the authentication
				responseData.put("passwordrequired", Boolean.TRUE);
				return;
			}
			startAppAuthentication(loginSession, context, conn);
		} else if (getPathSegmentCount() == 1) {
			long id = getAuthSessionId(loginSession);
			responseData.putAll(fetchSessionState(id, null, context, conn));
			if (sessionState == STATE_AUTHENTICATED) {
				loginSession.getSessionData().remove(AUTH_SESSION_ID);
				String appToken = resolveNextStepUrl(loginSession.getTenantUrl(), true, context, conn);
				responseData.putAll(loginSession.resolveNextLoginStep(LoginSession.SessionState.LOGIN, loginMethod, appToken, this, context, conn));
			}
		} else {
			throw badRequest();
		}
	}

	@Override
	protected void doPost(RequestContext context, Connection conn) throws WorkflowException, SQLException, ServiceException {
		if (loginMethod != LoginMethod.TWO_STEP || getPathSegmentCount() != 0 || isOnboarding()) {
			throw methodNotAllowed();
		}
		LoginSession loginSession = getLoginSession();
		if (loginSession == null) {
			return;
		}
		boolean correct;
		try {
			correct = loginSession.getSecSignId() != null && getEmailValidator().validatePassword(loginSession.getSecSignId(), getParameter("password"),
					getClientAddress(), getRequest().getUserAgent(), true, true, true, true, null, conn);
		} catch (ValidationException e) {
			throw new ServiceException(e.getMessage(), e);
		}
		responseData.put("pwdcorrect", correct);
		if (correct) {
			startAppAuthentication(loginSession, context, conn);
			if (isHtmlRequest()) {
				// a browser goes on to the page of the authentication session's state
				forwardTo(getBasePath() + "/" + transaction.getId());
			}
		} else {
			responseData.put("errormsg", localize("60001250"));
		}
	}

	@Override
	protected void doDelete(RequestContext context, Connection conn) throws WorkflowException {
		if (isOnboarding()) {
			throw methodNotAllowed();
		}
		LoginSession loginSession = getLoginSession();
		if (loginSession == null) {
			return;
		}
		if (getPathSegmentCount() != 1) {
			throw badRequest();
		}
		responseData.putAll(cancelSessionFor(getAuthSessionId(loginSession), null, context, conn));
		loginSession.getSessionData().remove(AUTH_SESSION_ID);
	}

	/**
	 * Without segment opens the onboarding session of the app; with its key, once the app is
	 * registered (the SecSign ID has a mobile device), ends it and forwards to the next step.
	 */
	private void onboardApp(@NotNull LoginSession loginSession, RequestContext context, Connection conn) throws WorkflowException, SQLException {
		if (getPathSegmentCount() == 0) {
			String email = loginSession.getSecSignId() == null ? null : loginSession.getSecSignId().getEmailAddress();
			responseData.putAll(SignupStep.openAppOnboarding(this, loginSession.getUserName(), email, loginSession.getUserName()));
			loginSession.getSessionData().put(ONBOARDING_SESSION_ID, responseData.get("onboardingsessionid"));
			return;
		}
		String key = getPathSegment(0);
		if (getPathSegmentCount() != 1 || !key.equals(loginSession.getSessionData().get(ONBOARDING_SESSION_ID))) {
			throw new WorkflowException("No onboarding session " + key + " of this login.", 404);
		}
		boolean onboarded = loginSession.getSecSignId() != null && context.getDeviceService().hasDevice(loginSession.getSecSignId(), conn);
		responseData.put("onboarded", onboarded);
		if (onboarded) {
			BaseSession onboarding = findSession(key, false);
			if (onboarding != null) {
				onboarding.close();
			}
			loginSession.getSessionData().remove(ONBOARDING_SESSION_ID);
			String appToken = resolveNextStepUrl(loginSession.getTenantUrl(), true, context, conn);
			responseData.putAll(loginSession.resolveNextLoginStep(LoginSession.SessionState.ONBOARDING, loginMethod, appToken, this, context, conn));
		}
	}

	/**
	 * The page of the step: the password form of the two-step login, else the request to accept
	 * the login in the app or, while the app is set up, its QR code, with the form that asks for the
	 * state of the authentication or onboarding session.
	 */
	@Override
	public StringBuilder render() {
		if (Boolean.TRUE.equals(responseData.get("passwordrequired"))) {
			return loadPattern("pattern/pattern_app_password.html");
		}
		Object id = responseData.get(isOnboarding() ? "onboardingsessionid" : "authsessionid");
		Map<String, Object> tokens = new HashMap<>();
		tokens.put("%action%", getBasePath() + "/" + (id == null ? getPathSegment(0) : id));
		tokens.put("%qrcode%", responseData.get("qrcode"));
		tokens.put("%onboardingurl%", responseData.get("onboardingurl"));
		return StringUtils.replaceTokens(loadPattern(isOnboarding() ? "pattern/pattern_app_onboarding.html" : "pattern/pattern_app_login.html"), tokens, true);
	}

	/** Starts the authentication session of the login's SecSign ID and keeps its ID with the login session. */
	private void startAppAuthentication(@NotNull LoginSession loginSession, RequestContext context, Connection conn) throws WorkflowException {
		responseData.putAll(startAuthentication(loginSession.getUserName(), context, conn));
		loginSession.getSessionData().put(AUTH_SESSION_ID, transaction.getId());
		loginSession.addLoginStep("(app authentication session " + transaction.getId() + " started)");
	}

	/** The ID in the path, which must be that of the authentication session the login started (else 404). */
	private long getAuthSessionId(@NotNull LoginSession loginSession) throws WorkflowException {
		Long id = getPathSegmentAsLong(0);
		if (id == null || !id.equals(loginSession.getSessionData().get(AUTH_SESSION_ID))) {
			throw new WorkflowException("No authentication session " + getPathSegment(0) + " of this login.", 404);
		}
		return id;
	}
}
