/*
 * Holds one schedule lock row. defAttributes reports scheduleId, serverId and created, and the two
 * overrides tell the Entity base that scheduleId is the ID name and that the row has no ID column
 * of its own.
 */
package welroren.bo;

import java.util.Date;

import welroren.secsignerext.Entity;

/**
 * The lock a server holds while it runs a schedule (table ScheduleLock, one row per schedule).
 */
public class ScheduleLock extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "scheduleId", "serverId", "created" };

	private Long scheduleId;
	private Long serverId;
	/**
	 * created is a mutable Date that the getter returns itself, so changing the returned object
	 * changes the lock.
	 */
	private Date created;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * Because scheduleId is the ID name, setScheduleId sets the value that identifies the lock.
	 */
	@Override
	public String getIdName() {
		return "scheduleId";
	}

	/**
	 * Reports that the table has no separate ID column next to scheduleId.
	 */
	@Override
	public boolean hasIdColumn() {
		return false;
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

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}
}
