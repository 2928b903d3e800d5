package welroren.secsignerext;

import java.net.InetAddress;

/**
 * Session type 2: an authorization request of an OIDC client to the server as OpenID provider.
 */
public class OidcSession extends BaseSession {

	public OidcSession(String sessionId, String userName, InetAddress address, String userAgent, Long orgId) {
		super(sessionId, userName, address, userAgent, orgId);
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
