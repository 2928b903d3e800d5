/*
 * Fixes the session type at 11 for a BaseSession that carries a user name, handing every
 * constructor argument unchanged to the base constructor.
 */
package welroren.secsignerext;

import java.net.InetAddress;

/**
 * Session type 11, created by SecSignIdServer.createSession for the type number 11.
 */
public class Type11Session extends BaseSession {

	public Type11Session(String sessionId, String userName, InetAddress address, String userAgent, Long orgId) {
		super(sessionId, userName, address, userAgent, orgId);
	}

	@Override
	public int getSessionType() {
		return 11;
	}

	@Override
	protected String getSessionIdName() {
		return "secsign-server-session-id";
	}
}
