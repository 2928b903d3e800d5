package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgSchedule;

/**
 * The running schedule threads of the organisations' schedules (rows of OrgSchedule). The start
 * registers them; resetting an organisation stops its threads and starts them again from its
 * stored schedules, so that added, changed and removed schedules take effect.
 */
public final class ScheduledOrgTask {

	private static final Map<Long, List<ServerScheduleThread>> RUNNING = new ConcurrentHashMap<>();

	private ScheduledOrgTask() {
	}

	/** Keeps the started thread of an organisation's schedule for its organisation's reset. */
	static synchronized void register(@NotNull ServerScheduleThread thread) {
		if (thread.getSchedule() instanceof OrgSchedule && thread.getSchedule().getOrgId() != null) {
			RUNNING.computeIfAbsent(thread.getSchedule().getOrgId(), id -> new ArrayList<>()).add(thread);
		}
	}

	/**
	 * Stops the organisation's schedule threads and starts one for each of its stored schedules; a
	 * schedule the licence refuses is logged and left out.
	 */
	public static synchronized void resetOrg(@NotNull Long orgId, @NotNull RequestContext context, @NotNull Connection connection) throws SQLException {
		List<ServerScheduleThread> running = RUNNING.remove(orgId);
		if (running != null) {
			running.forEach(ServerScheduleThread::stop);
		}
		OrgSchedule filter = new OrgSchedule();
		filter.setOrgId(orgId);
		for (OrgSchedule schedule : new OrgScheduleDao(context, null).findByExample(filter, connection)) {
			ServerScheduleThread thread = ServerMain.startSchedule(context, schedule);
			if (thread != null) {
				register(thread);
			}
		}
	}
}
