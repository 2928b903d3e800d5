package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

import welroren.mobile.bo.SecSignID;

/**
 * Onboarding step that sets a new password ({@code /rest/onboarding/v1/Password}), after a password
 * reset or for a password the user must change: POST with "password" (and "password2", which must
 * be the same if given) stores it, and the login goes on with the password login.
 */
public class PasswordOnboardingStep extends LoginStepBase implements LoginStep {

	@Override
	protected Set<Integer> getAllowedSessionTypes() {
		return LOGIN_SESSION_TYPES;
	}

	/**
	 * The login session if it may set the password now; null if not, and then the answer forwards
	 * to the step it was sent to before.
	 */
	private LoginSession getLoginSession() throws WorkflowException {
		if (!(session instanceof LoginSession)) {
			throw new WorkflowException("This request is not allowed! Error code: LOGIN-RTL-P1", 403);
		}
		LoginSession loginSession = (LoginSession) session;
		if (!LoginSession.isRequestAllowed(session, LoginSession.SessionState.ONBOARDING, LoginMethod.PASSWORD)) {
			responseData.putAll(loginSession.forwardToStep(LoginSession.SessionState.ONBOARDING, LoginMethod.PASSWORD));
			return null;
		}
		return loginSession;
	}

	@Override
	protected void doGet(RequestContext context, Connection conn) throws WorkflowException {
		LoginSession loginSession = getLoginSession();
		if (loginSession != null) {
			responseData.put("secsignid", loginSession.getUserName());
		}
	}

	@Override
	protected void doPost(RequestContext context, Connection conn) throws WorkflowException, SQLException, ServiceException, ValidationException {
		LoginSession loginSession = getLoginSession();
		if (loginSession == null) {
			return;
		}
		String password = getParameter("password");
		if (StringUtils.isBlank(password)) {
			throw missingParam("password");
		}
		if (hasParameter("password2") && !password.equals(getParameter("password2"))) {
			throw badRequest("The passwords are not the same.");
		}
		SecSignID secSignId = loginSession.getSecSignId();
		if (secSignId == null) {
			throw new WorkflowException("This request is not allowed! Error code: LOGIN-RTL-P2", 403);
		}
		SecSignIdLookup lookup = new SecSignIdLookup(context, getDatabase());
		lookup.updatePassword(secSignId, password, false, conn);
		if (BooleanUtil.isTrue(secSignId.getPasswordResetFlag())) {
			SecSignID values = new SecSignID();
			values.setPasswordResetFlag(Boolean.FALSE);
			SecSignID filter = new SecSignID();
			filter.setId(secSignId.getId());
			lookup.update(values, filter, conn);
		}
		Logger.info("Login: The user '" + loginSession.getUserName() + "' set a new password.");
		// the login session reads the SecSign ID again in a connection of its own
		context.commit(conn);
		String appToken = resolveNextStepUrl(loginSession.getTenantUrl(), true, context, conn);
		responseData.putAll(loginSession.resolveNextLoginStep(LoginSession.SessionState.ONBOARDING, LoginMethod.PASSWORD, appToken, this, context, conn));
	}

	/** The form for the new password. */
	@Override
	public StringBuilder render() {
		return loadPattern("pattern/pattern_password_onboarding.html");
	}
}
