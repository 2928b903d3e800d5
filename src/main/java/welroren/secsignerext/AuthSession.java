package welroren.secsignerext;

import java.net.InetAddress;

/**
 * Session type 8: an authentication session of a SecSign ID, e.g. for a transaction release.
 */
public class AuthSession extends BaseSession {

	public AuthSession(String sessionId, String userName, InetAddress address, String userAgent, Long orgId) {
		super(sessionId, userName, address, userAgent, orgId);
	}

	/** The transaction title shown for the authentication, or null. */
	private String transactionTitle;

	/** Binds the session to the SecSign ID authentication session of its transaction. */
	public void setTransaction(AuthenticationSession transaction) {
		this.authSession = transaction;
	}

	public void setTransactionTitle(String transactionTitle) {
		this.transactionTitle = transactionTitle;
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
