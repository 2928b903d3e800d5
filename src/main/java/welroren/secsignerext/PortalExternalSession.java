/*
 * Gives BaseSession a fixed session type of 25 and its own session ID name; it adds no fields, so
 * the rest of the state is BaseSession's.
 */
package welroren.secsignerext;

import java.net.InetAddress;

/**
 * Session type 25: an external user of the signature portal.
 */
public class PortalExternalSession extends BaseSession {

	public PortalExternalSession(String sessionId, String userName, InetAddress address, String userAgent, Long orgId) {
		super(sessionId, userName, address, userAgent, orgId);
	}

	@Override
	public int getSessionType() {
		return 25;
	}

	@Override
	protected String getSessionIdName() {
		return "secsign-server-spext-session-id";
	}
}
