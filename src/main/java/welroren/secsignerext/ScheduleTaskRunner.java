package welroren.secsignerext;

import java.sql.Connection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helper of the scheduled task bodies: records what a run did in the server's audit log.
 */
public class ScheduleTaskRunner {

	public ScheduleTaskRunner(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
	}

	/**
	 * Writes an audit line for the task run.
	 *
	 * @param actionType the kind of action (2: entries deleted)
	 * @param count      how many entries the action touched
	 * @param task       the task that acted
	 */
	public void writeAuditLog(int actionType, long count, @NotNull String task, @Nullable Long orgId, Connection con) {
		Logger.info("Audit: org " + orgId + ", action " + actionType + ", " + count + " entries: " + task);
	}
}
