package welroren.secsignerext;

import java.net.InetAddress;

/**
 * Session type 8: an authentication session of a SecSign ID, e.g. for a transaction release.
 */
public class AuthSession extends BaseSession {

	public AuthSession(String sessionId, String userName, InetAddress address, String userAgent, Long orgId) {
		super(sessionId, userName, address, userAgent, orgId);
	}

	@Override
	public int getSessionType() {
		return 8;
	}

	@Override
	protected String getSessionIdName() {
		return "secsign-server-session-id";
	}
}
