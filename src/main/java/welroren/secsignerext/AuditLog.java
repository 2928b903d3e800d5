package welroren.secsignerext;

import java.sql.Connection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The audit trail of administrative actions: each entry carries its action code and the org it
 * concerns, and goes to the server log at notice level.
 */
public class AuditLog {

	/**
	 * Records an action.
	 *
	 * @param con the connection of the action's transaction; the entry does not wait for its commit
	 * @param actionCode code of the action, e.g. 2400 for a created user group
	 * @param message what was done
	 * @param orgId the org acted on
	 */
	public void log(@NotNull Connection con, long actionCode, @NotNull String message, @Nullable Long orgId) {
		Logger.notice("AUDIT " + actionCode + " org " + orgId + ": " + message);
	}
}
