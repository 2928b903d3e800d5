package welroren.secsignerext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.bo.ScheduleLog;

/**
 * Data access for the runs of schedules (table ScheduleLog).
 */
public class ScheduleLogDao extends AbstractDao<ScheduleLog> {

	public ScheduleLogDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected ScheduleLog newEntity() {
		return new ScheduleLog();
	}

	/**
	 * Inserts the entry as a run of the given server starting now.
	 *
	 * @return the entry with its id
	 */
	@NotNull
	public ScheduleLog insert(@NotNull ScheduleLog log, long serverId, @NotNull Connection con)
			throws ValidationException, SQLException, ServiceException {
		log.setServerId(serverId);
		log.setStart(new Timestamp(System.currentTimeMillis()));
		insert(log, con);
		return log;
	}

	/**
	 * Stores the entry's values in the row with the given id.
	 */
	public long update(@NotNull ScheduleLog log, @NotNull Long id, @NotNull Connection con)
			throws ValidationException, SQLException, ServiceException {
		log.setId(id);
		return update(log, log, con);
	}

	/**
	 * @return the runs of the schedule by other servers started at or after {@code since}
	 */
	@NotNull
	public List<ScheduleLog> findSince(@NotNull Connection con, @NotNull Long scheduleId, @NotNull Date since, long serverId)
			throws SQLException, ColumnNotFoundException, ConditionException {
		ScheduleLog filter = new ScheduleLog();
		filter.setScheduleId(scheduleId);
		filter.addCondition("serverId", Entity.NOT_EQUAL, serverId);
		filter.addCondition("start", Entity.GREATER_EQUAL, new Timestamp(since.getTime()));
		return findByExample(filter, con);
	}

	/**
	 * Deletes the server's entries of the schedule that started before the cutoff.
	 */
	public int deleteOlderThan(@NotNull Connection con, int scheduleId, long serverId, @NotNull Timestamp cutoff) throws SQLException {
		try (PreparedStatement st = con.prepareStatement(
				"DELETE FROM ScheduleLog WHERE scheduleId = ? AND serverId = ? AND \"START\" < ?")) {
			st.setLong(1, scheduleId);
			st.setLong(2, serverId);
			st.setTimestamp(3, cutoff);
			return st.executeUpdate();
		}
	}
}
