/*
 * Checks an OpenID Connect authorization-code request on GET and opens an authorization session of
 * type 20 that carries its parameters; POST and DELETE are refused. The checks run in order:
 * client_id, client lookup, exact redirect_uri match, a scope containing openid, response_type
 * code, and the code challenge pair. Each failure throws a WorkflowException with a numeric code
 * and the request's state. With an existing session the new handler is started for its
 * authenticated user, marked logged in and sent to its next step at once. Otherwise the client is
 * redirected to the login page, where the login start step keeps this handler as its session.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.Set;

import welroren.mobile.bo.OidcClient;

public class OidcAuthorizeStep extends LoginStepBase implements LoginStep {
	/** The session of the authorization request (type 2), which the provider's authorize opens. */
	private static final Set<Integer> oidcStates = Set.of(2);

	@Override
	protected Set<Integer> getAllowedSessionTypes() {
		return oidcStates;
	}

	@Override
	protected void doGet(RequestContext context, Connection conn) throws WorkflowException {
		// state is read first so that every later error can return it to the client.
		String state = getParameter("state");
		String clientId = getParameter("client_id");
		if(null == clientId) {
			throw new WorkflowException("OpenID Connect Authorization Code Flow's Authentication Request is missing the 'clientId' parameter.", 1, state);
		}

		OidcClient oidcClient;
		try {
			// Any lookup failure, including an unknown client, is reported with code 2.
			oidcClient = ServiceLocator.getInstance().getOidcClientService().getClient(clientId, getOrgId());
		} catch(Exception ex) {
			throw new WorkflowException("Could not find a configured OpenID Connect client having the 'clientId' '" + clientId + "'.", 2, state, ex);
		}

		String param = getParameter("redirect_uri");
		if(null == param) {
			throw new WorkflowException("OpenID Connect Authorization Code Flow's Authentication Request is missing the 'redirect_uri' parameter.", 1, state);
		}
		String allowedRedirect = oidcClient.getRedirectUri();
		if(null == allowedRedirect) {
			throw new WorkflowException("OpenID Connect Authorization Code Flow's Authentication Request cannot be processed since no allowed 'redirect_uri' was configured in the database for he 'clientId' '" + clientId + "'.", 6, state);
		}
		if(!allowedRedirect.equals(param)) {
			throw new WorkflowException("OpenID Connect Authorization Code Flow's Authentication Request's 'redirect_uri' '" + param + "' does not match the allowed redirect URI '" + allowedRedirect + "' configured in the dashboard.", 1, state);
		}
		Logger.debug("Received an OpenID Connect authorization request for the 'clientId' '" + clientId + "'. The configured redirect_uri is '" + param + "'.");

		param = getParameter("scope");
		if(null == param) {
			throw new WorkflowException("OpenID Connect Authorization Code Flow's Authentication Request is missing the 'scope' parameter.", 5, state);
		}

		/*
		 * parse scopes
		 */
		Logger.info("Scope of OpenID-authorize call: " + param);
		// Scopes are split on spaces and compared case-sensitively: "openid profile" passes, while
		// "profile" or "OpenID" fails.
		String[] scopes = StringUtils.split(param, ' ');
		boolean foundOpenId = false;
		for(String currentScope : scopes) {
			if(currentScope.equals("openid")) {
				foundOpenId = true;
				break;
			}
		}

		if(!foundOpenId) {
			throw new WorkflowException("OpenID Connect Authorization Code Flow's Authentication Request's 'scope' parameter must contain the value 'openid'. Scope was '" + param + "'.", 5, state);
		}

		param = getParameter("response_type");
		if(null == param) {
			throw new WorkflowException("OpenID Connect Authorization Code Flow's Authentication Request is missing the 'response_type' parameter.", 1, state);
		}
		if(!param.equals("code")) {
			throw new WorkflowException("OpenID Connect Authorization Code Flow's Authentication Request's 'response_type' parameter must have the value 'code' not '" + param + "'.", 4, state);
		}

		// login_hint and nonce are optional and are passed on as null when absent.
		String loginHint = getParameter("login_hint");

		String nonce = getParameter("nonce");
		String codeChallenge;
		String codeChallengeMethod;
		codeChallengeMethod = getParameter("code_challenge_method");
		// The challenge method is optional, but when given it must be S256 in any letter case.
		if(null != codeChallengeMethod) {
			// we only support S256 at the moment
			if(!"S256".equalsIgnoreCase(codeChallengeMethod)) {
				throw new WorkflowException("OpenID Connect Authorization Code Flow's Authentication Request parameter 'code_challenge_method' has the unsupported value '" +
						codeChallengeMethod + "'. Only S256 is supported.", 1, state);
			}
		}
		codeChallenge = getParameter("code_challenge");
		// A challenge requires a method, while a method without a challenge is accepted.
		if(null != codeChallenge) {
			if(null == codeChallengeMethod) {
				throw new WorkflowException("OpenID Connect Authorization Code Flow's Authentication Request contains the parameter 'code_challenge' but is missing the parameter 'code_challenge_method'.", 1, state);
			}
		}

		OidcLoginHandler oidcLoginSession;

		// A user with an existing session is marked logged in at once and sent straight to the
		// next step: the request's logged-in session lets the login end by single sign-on.
		if(null != currentSession()) {
			// instantly begin authorization code flow
			oidcLoginSession = (OidcLoginHandler) createSession(null, currentSession().getUserName(), 20, true);
			oidcLoginSession.startLoginSession(currentSession().getAuthenticatedSecSignId(), this, context, conn);
			oidcLoginSession.markLoggedIn();
			oidcLoginSession.setOidcParameters(loginHint, nonce, codeChallenge, oidcClient, state);
			// While the next step is resolved, the step's session field points at the existing
			// logged-in session. Afterwards it is switched to the new handler, which becomes this
			// step's session.
			this.session = currentSession();
			try {
				// An empty app token is passed, and any failure is rethrown without a numeric
				// code.
				this.responseData.putAll(oidcLoginSession.resolveNextLoginStep(null, null, "", this, RequestContext.getCurrent(), conn));
			} catch(Exception ex) {
				throw new WorkflowException(ex.getMessage(), ex);
			}
			this.session = oidcLoginSession;
		} else {
			// user has to log in first
			this.session = createSession(null, null, 20, true);
			try {
				oidcLoginSession = (OidcLoginHandler) session;
				oidcLoginSession.setOidcParameters(loginHint, nonce, codeChallenge, oidcClient, state);
				session = oidcLoginSession;
				responseData.put("sendredirect", LoginUrls.getLoginUrl());
			} catch(Exception ex) {
				throw new WorkflowException("OpenID Connect Authorization Code Flow's Authentication Request failed to create a session due to '" + ex.getMessage() + "'.", 6, state, ex);
			}
		}
	}

	@Override
	protected void doPost(RequestContext context, Connection conn) throws WorkflowException {
		throw methodNotAllowed();
	}

	@Override
	protected void doDelete(RequestContext context, Connection conn) throws WorkflowException {
		throw methodNotAllowed();
	}
}
