package welroren.secsignerext;

import java.sql.Connection;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * The login step of the server as SAML identity provider ({@code /rest/login/v1/SAML}), to which
 * {@link SamlRequestHandler} sends the browser with the service provider's request: a user not
 * logged in yet goes to the login, which returns here; for a logged-in user the signed SAML
 * response of {@link SamlResponseGenerator} is posted by the browser to the service provider's
 * assertion consumer URL. Needs the licence to provide a SAML IdP.
 */
public class SamlLoginStep extends LoginStepBase implements LoginStep {

	/** The cookie of the dashboard session of a logged-in user. */
	private static final String DASHBOARD_SESSION_COOKIE = "secsign-server-session-id";

	/** The cookie of the SAML log-in session {@link SamlRequestHandler} creates (type 23). */
	private static final String SAML_SESSION_COOKIE = "secsign-saml-session-id";

	@Override
	protected Set<Integer> getAllowedSessionTypes() {
		Set<Integer> types = new HashSet<>(LOGIN_SESSION_TYPES);
		types.add(23);
		return types;
	}

	@Override
	protected void verifyAccess() throws WorkflowException {
		if (!RequestContext.getCurrent().getLicence().hasProvideIdpSaml()) {
			throw new WorkflowException("The ability to provide a SAML IdP is not enabled in the license file.", 403);
		}
	}

	@Override
	protected void doGet(RequestContext context, Connection conn) throws Exception {
		BaseSession samlSession = findSession(getCookie(SAML_SESSION_COOKIE), true);
		SamlLoginRequest samlRequest = samlSession instanceof EntityIdFormatter ? ((EntityIdFormatter) samlSession).getSamlLoginRequest() : null;
		if (samlRequest == null) {
			// single sign-on: no SAML session was created, the request came along
			samlRequest = new SamlLoginRequest(context);
			samlRequest.setRelayState(getParameter("RelayState"));
			samlRequest.parseRequest(getParameter("SAMLRequest"), getClientAddress(), request.getUserAgent(), getOrgId(), conn);
		}

		BaseSession user = findSession(getCookie(DASHBOARD_SESSION_COOKIE), true);
		String secSignId = user == null || user.getSessionType() != 1 ? null : user.getLoggedInSecSignId();
		if (secSignId == null) {
			String query = request.getQueryString();
			forwardTo(LoginUrls.getLoginUrl() + "?redirect=" + StringUtils.urlEncode(getPath() + (StringUtils.isEmpty(query) ? "" : "?" + query)));
			return;
		}

		String[] samlResponse = new SamlResponseGenerator().generateIdpSamlResponse(String.valueOf(samlRequest.getServiceProvider().getId()),
				samlRequest.getRequestId(), secSignId, null, getOrgId(), false, conn);
		String target = StringUtils.isNotEmpty(samlRequest.getAssertionConsumerUrl()) ? samlRequest.getAssertionConsumerUrl() : samlResponse[1];
		Logger.info("SAML log-in of '" + secSignId + "' answered to " + target + ".");
		if (samlSession != null) {
			samlSession.close();
		}
		sendResponse(200, buildPostForm(target, samlResponse[0], samlRequest.getRelayState()));
		finishResponse();
	}

	/** The page that posts the response to the service provider (HTTP POST binding). */
	@NotNull
	static String buildPostForm(@NotNull String target, @NotNull String samlResponse, String relayState) {
		StringBuilder page = new StringBuilder("<html><body onload=\"document.forms[0].submit()\"><form method=\"post\" action=\"")
				.append(StringUtils.escapeHtml(target)).append("\"><input type=\"hidden\" name=\"SAMLResponse\" value=\"")
				.append(StringUtils.escapeHtml(samlResponse)).append("\"/>");
		if (relayState != null) {
			page.append("<input type=\"hidden\" name=\"RelayState\" value=\"").append(StringUtils.escapeHtml(relayState)).append("\"/>");
		}
		return page.append("<noscript><input type=\"submit\" value=\"Continue\"/></noscript></form></body></html>").toString();
	}
}
