package welroren.secsignerext;

import java.net.InetAddress;

import welroren.mobile.bo.OidcClient;

/**
 * Session type 2: an authorization request of an OIDC client to the server as OpenID provider.
 */
public class OidcSession extends BaseSession {

	private String nonce;
	private String codeChallenge;
	private OidcClient client;
	private String state;

	public OidcSession(String sessionId, String userName, InetAddress address, String userAgent, Long orgId) {
		super(sessionId, userName, address, userAgent, orgId);
	}

	/**
	 * Keeps the authorization request's values and opens the SecSign ID log-in (status 1, pending)
	 * for the login hint, which the log-in page goes on with.
	 */
	public void startAuthentication(String loginHint, String nonce, String codeChallenge, OidcClient client, String state) {
		this.nonce = nonce;
		this.codeChallenge = codeChallenge;
		this.client = client;
		this.state = state;
		this.authSession = new AuthenticationSession(0L, getSessionId(), loginHint, getSessionType(), false, 1);
	}

	/** Ends the SecSign ID log-in of the authorization request; client and state stay for the answer. */
	public void clear() {
		this.authSession = null;
	}

	public String getNonce() {
		return nonce;
	}

	public String getCodeChallenge() {
		return codeChallenge;
	}

	public OidcClient getClient() {
		return client;
	}

	public String getState() {
		return state;
	}

	@Override
	public int getSessionType() {
		return 2;
	}

	@Override
	protected String getSessionIdName() {
		return "secsign-server-oidc-session-id";
	}
}
