package welroren.secsignerext;

import java.net.InetAddress;

/**
 * Session type 21: an identification with an eID.
 */
public class EidServerSession extends BaseSession {

	public EidServerSession(String sessionId, String userName, InetAddress address, String userAgent, Long orgId) {
		super(sessionId, userName, address, userAgent, orgId);
	}

	@Override
	public int getSessionType() {
		return 21;
	}

	@Override
	protected String getSessionIdName() {
		return "secsign-server-eid";
	}
}
