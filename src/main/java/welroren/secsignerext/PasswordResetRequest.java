package welroren.secsignerext;

import java.net.InetAddress;
import java.security.SecureRandom;
import java.sql.Connection;

/**
 * Session type 15: a pending password reset of a user, holding the TAN mailed to the user and
 * the number of wrong tries.
 */
public class PasswordResetRequest extends BaseSession {

	private static final SecureRandom RANDOM = new SecureRandom();

	private String tan;
	private int tries;

	public PasswordResetRequest(String sessionId, String userName, InetAddress address, String userAgent, Long orgId) {
		super(sessionId, userName, address, userAgent, orgId);
	}

	@Override
	public int getSessionType() {
		return 15;
	}

	@Override
	protected String getSessionIdName() {
		return "secsign-server-password-reset";
	}

	/** Creates a new six-digit TAN and resets the tries. */
	public void generate(EmailValidator validator, Connection connection) {
		tan = String.format("%06d", RANDOM.nextInt(1000000));
		tries = 0;
	}

	public String getTan() {
		return tan;
	}

	public int getTries() {
		return tries;
	}

	public void setTries(int tries) {
		this.tries = tries;
	}
}
