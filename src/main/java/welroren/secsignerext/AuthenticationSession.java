package welroren.secsignerext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An authentication session of a SecSign ID: its stored id, the session id shown to the app, the
 * session mode and its state (3 accepted; 2, 4 and 6 denied, canceled or expired).
 */
public class AuthenticationSession implements Serializable {

	private static final long serialVersionUID = 1L;

	private final long id;
	private final long sessionId;
	private final String secSignId;
	private final int mode;
	private final boolean stayLoggedIn;
	private final int status;
	/** The items the app confirms with the session, e.g. document hashes to sign. */
	private final List<SessionEntry> entries = new ArrayList<>();

	public AuthenticationSession(long id, long sessionId, String secSignId, int mode, boolean stayLoggedIn, int status) {
		this.id = id;
		this.sessionId = sessionId;
		this.secSignId = secSignId;
		this.mode = mode;
		this.stayLoggedIn = stayLoggedIn;
		this.status = status;
	}

	public long getId() {
		return id;
	}

	public long getSessionId() {
		return sessionId;
	}

	public String getSecSignId() {
		return secSignId;
	}

	public int getMode() {
		return mode;
	}

	public boolean isStayLoggedIn() {
		return stayLoggedIn;
	}

	public int getStatus() {
		return status;
	}

	/** @return the session's entries, modifiable */
	public List<SessionEntry> getEntries() {
		return entries;
	}
}
