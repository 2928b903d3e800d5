package welroren.secsignerext;

import java.sql.Connection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;

/**
 * Login step in which the user chooses the login method ({@code /rest/login/v1/LoginMethodSelection}):
 * GET lists the methods the login session allows, POST with "method" (its code) selects one and
 * forwards to the next step. With the segment "Setup" the choice is among the methods set up, to
 * confirm the identity before a new method is set up. A browser is shown the methods as a form.
 */
public class LoginMethodSelectionStep extends LoginStepBase implements LoginStep {

	@Override
	protected Set<Integer> getAllowedSessionTypes() {
		return LOGIN_SESSION_TYPES;
	}

	/** The login session whose login methods are chosen from; refused (403) without a prepared one. */
	@NotNull
	private LoginSession getLoginSession() throws WorkflowException {
		if (!(session instanceof LoginSession) || !((LoginSession) session).isPrepared() || ((LoginSession) session).getAllowedLoginMethods() == null) {
			throw new WorkflowException("This request is not allowed! Error code: LOGIN-RTL-S1", 403);
		}
		return (LoginSession) session;
	}

	/** Whether the choice is among the methods set up ("Setup" segment). */
	private boolean isSetupSelection() {
		return getPathSegmentCount() == 1 && "Setup".equalsIgnoreCase(getPathSegment(0));
	}

	@Override
	protected void doGet(RequestContext context, Connection conn) throws WorkflowException {
		LoginSession loginSession = getLoginSession();
		Set<LoginMethod> setupMethods = loginSession.getSetupLoginMethods();
		Set<LoginMethod> offered = new TreeSet<>(Comparator.comparingInt(LoginMethod::getCode));
		offered.addAll(isSetupSelection() ? setupMethods : loginSession.getAllowedLoginMethods());
		Map<String, Object> methods = new LinkedHashMap<>();
		for (LoginMethod method : offered) {
			Map<String, Object> entry = new HashMap<>();
			entry.put("code", method.getCode());
			entry.put("name", method.getLoginTypeName());
			entry.put("description", method.getLoginTypeDescription());
			entry.put("setup", setupMethods != null && setupMethods.contains(method));
			methods.put(String.valueOf(method.getCode()), entry);
		}
		responseData.put("loginmethods", methods);
		responseData.put("activeloginmethod", loginSession.getActiveLoginMethod() == null ? null : loginSession.getActiveLoginMethod().getCode());
		loginSession.addLoginStep("(login methods offered: " + offered + ")");
	}

	@Override
	protected void doPost(RequestContext context, Connection conn) throws WorkflowException {
		LoginSession loginSession = getLoginSession();
		Integer code = getIntParameter("method");
		LoginMethod method = LoginMethod.fromCode(code);
		if (method == null) {
			throw badRequest("The parameter 'method' names no login method: " + code);
		}
		boolean selected = isSetupSelection() ? loginSession.selectAuthMethod(code) : loginSession.selectLoginMethod(method);
		if (!selected) {
			throw new WorkflowException("The login method " + method + " may not be used by '" + loginSession.getUserName() + "'.", 403);
		}
		String appToken = resolveNextStepUrl(loginSession.getTenantUrl(), true, context, conn);
		responseData.putAll(loginSession.resolveNextLoginStep(null, null, appToken, this, context, conn));
	}

	/** The form offering the listed methods, one button each, which posts its code as "method" to the path of the choice. */
	@Override
	@SuppressWarnings("unchecked")
	public StringBuilder render() {
		Map<String, String> tokens = new HashMap<>();
		tokens.put("%action%", StringUtils.escapeHtml(getPath()));
		tokens.put("%loginmethodlist%", renderList((Map<String, ?>) responseData.get("loginmethods"), "loginmethod", false).toString());
		return StringUtils.replaceTokens(loadPattern("pattern/pattern_loginmethod_selection.html"), tokens);
	}
}
