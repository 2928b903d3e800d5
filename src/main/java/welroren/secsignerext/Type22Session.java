/*
 * Attaches a fixed Type22SessionData to a BaseSession of type 22, passing a null user name to the
 * base constructor.
 */
package welroren.secsignerext;

import java.net.InetAddress;

/**
 * Session type 22, holding its {@link Type22SessionData} instead of a user name.
 */
public class Type22Session extends BaseSession {

	private final Type22SessionData data;

	public Type22Session(String sessionId, Type22SessionData data, InetAddress address, String userAgent, Long orgId) {
		// The orgId argument goes to the base, apart from the org ID held inside the data.
		super(sessionId, null, address, userAgent, orgId);
		this.data = data;
	}

	public Type22SessionData getData() {
		return data;
	}

	@Override
	public int getSessionType() {
		return 22;
	}

	@Override
	protected String getSessionIdName() {
		return "secsign-server-session-id";
	}
}
