package welroren.secsignerext;

import java.sql.Connection;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.UserId;

/**
 * Background work after a login: updates the workflow step signers of the session's user in its
 * own transaction, so that the login answer does not wait for it.
 */
public class PostLoginThread extends Thread {

	@NotNull
	private final UserId userId;
	@NotNull
	private final BaseSession session;
	@NotNull
	private final RequestContext context = RequestContext.getCurrent();

	public PostLoginThread(@NotNull UserId userId, @NotNull BaseSession session) {
		super("PostLogin-" + session.getSessionId());
		this.userId = userId;
		this.session = session;
		setDaemon(true);
	}

	@Override
	public void run() {
		Connection con = null;
		try {
			con = context.openConnection();
			session.updateWorkflowSigners(con);
			context.commit(con);
		} catch (Exception e) {
			context.rollback(con, "Post-login update for user " + userId + " failed: " + e.getMessage(), e);
		} finally {
			context.closeConnection(con);
		}
	}
}
