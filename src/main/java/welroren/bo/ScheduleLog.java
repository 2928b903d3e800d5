package welroren.bo;

import java.sql.Timestamp;

import welroren.secsignerext.Entity;

/**
 * One run of a schedule on one server (table ScheduleLog): a start without an end is a run in
 * progress.
 */
public class ScheduleLog extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "scheduleId", "serverId", "start", "end" };

	private Long scheduleId;
	private Long serverId;
	private Timestamp start;
	private Timestamp end;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getScheduleId() {
		return scheduleId;
	}

	public void setScheduleId(Long scheduleId) {
		this.scheduleId = scheduleId;
	}

	public Long getServerId() {
		return serverId;
	}

	public void setServerId(Long serverId) {
		this.serverId = serverId;
	}

	public Timestamp getStart() {
		return start;
	}

	public void setStart(Timestamp start) {
		this.start = start;
	}

	public Timestamp getEnd() {
		return end;
	}

	public void setEnd(Timestamp end) {
		this.end = end;
	}
}
