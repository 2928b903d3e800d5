/*
 * Attaches a fixed Type13SessionData to a BaseSession of type 13, passing a null user name to the
 * base constructor.
 */
package welroren.secsignerext;

import java.net.InetAddress;

/**
 * Session type 13, holding its {@link Type13SessionData} instead of a user name.
 */
public class Type13Session extends BaseSession {

	/**
	 * Set once by the constructor and never replaced.
	 */
	private final Type13SessionData data;

	public Type13Session(String sessionId, Type13SessionData data, InetAddress address, String userAgent, Long orgId) {
		super(sessionId, null, address, userAgent, orgId);
		this.data = data;
	}

	public Type13SessionData getData() {
		return data;
	}

	@Override
	public int getSessionType() {
		return 13;
	}

	@Override
	protected String getSessionIdName() {
		return "secsign-server-session-id";
	}
}
