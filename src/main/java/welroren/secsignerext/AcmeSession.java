package welroren.secsignerext;

import java.sql.Connection;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.UserId;

/**
 * Session for a user acting through ACME.
 */
public class AcmeSession extends BaseSession {
	/**
	 * Creates a new session object for the specified user (used for ACME).
	 *
	 * @param userId     The id of the user the session is for.
	 * @param createTime The creation time of the session.
	 */
	public AcmeSession(@NotNull final UserId userId, @NotNull final Long createTime) {
		super(userId, createTime);
	}

	@Override
	public int getSessionType() {
		return 27;
	}

	@Override
	protected String getSessionIdName() {
		return "secsign-server-acme-session-id";
	}
	
	/**
	 * No session data is persisted for this type.
	 */
	@Override
	protected void storeData(Connection conn) {}
}
