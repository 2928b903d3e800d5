package welroren.secsignerext;

import java.net.InetAddress;

/**
 * Session type 7: a dashboard session started by a login through Azure AD.
 */
public class AzureAdSession extends BaseSession {

	public AzureAdSession(String sessionId, String userName, InetAddress address, String userAgent, Long orgId) {
		super(sessionId, userName, address, userAgent, orgId);
	}

	@Override
	public int getSessionType() {
		return 7;
	}

	@Override
	protected String getSessionIdName() {
		return "secsign-server-session-id";
	}
}
