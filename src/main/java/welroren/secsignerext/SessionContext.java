package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The session of a request as the request's services see it (injected as {@code SessionContext}):
 * its user, organisation and session type. Each {@link BaseSession} is one; the request's session
 * is registered in the request scope.
 */
public interface SessionContext {

	/** @return the ID of the session's user, or null for a session without one (external signers) */
	@Nullable
	Long getLifetime();

	/** @return the ID of the organisation the session acts for */
	@NotNull
	Long getPort();

	/** @return the session type, see {@link BaseSession#getSessionType()} */
	int getType();

	/** @return the name of the session's user, for messages */
	@Nullable
	String getHostName();

	/** @return the key that stands for the session's user where an external user is recorded as creator or starter */
	@NotNull
	Long getHashKey();

	/** @return the ID of the workflow template the session was opened for, or null */
	@Nullable
	default Long getClientPort() {
		return null;
	}

	/** @return whether the session's user holds the permission key; a session without user holds none */
	default boolean hasPermission(@NotNull String permission) {
		return false;
	}

	/** @return the permission keys of the session's user */
	@NotNull
	default java.util.Set<String> getPermissions() {
		return java.util.Set.of();
	}
}
