/*
 * Stores an organisation user's notification settings together with the times the e-mail job and
 * the periodic job last ran, keyed by orgId and userId together. It opts out of versioning and
 * auditing, and returns its five attribute names through defAttributes.
 */
package welroren.notifications.bo;

import java.util.Date;

import welroren.secsignerext.Entity;

public class NotificationConf extends Entity {
	private static final long serialVersionUID = 20241010002L;

	private static final String[] attributeNames = {
			"orgId",
			"userId",
			"lastEmailJobRun",
			"lastPeriodicJob",
			"userSettings"
	};

	private Long orgId;
	private Long userId;
	private Date lastPeriodicJob;
	private Date lastEmailJobRun;
	private String userSettings;

	public NotificationConf() {};

	/**
	 * The arguments come in the order settings, last e-mail job run, last periodic job, which is
	 * not the order of attributeNames, so callers must match them by name, not by position.
	 */
	public NotificationConf(
		Long orgId,
		Long userId,
		String userSettings,
		Date lastEmailJobRun,
		Date lastPeriodicJob
	){
		this.orgId = orgId;
		this.userId = userId;
		this.userSettings = userSettings;
		this.lastEmailJobRun = lastEmailJobRun;
		this.lastPeriodicJob = lastPeriodicJob;
	}


	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public Long getOrgId() {
		return this.orgId;
	}

	public Long getUserId() {
		return this.userId;
	}

	/**
	 * Returns two attribute names joined by a comma, so the key is made of orgId and userId
	 * together.
	 */
	@Override
	public String getIdName() {
		return "orgId,userId";
	}

	@Override
	public boolean isVersioned() {
		return false;
	}

	@Override
	public boolean isAudited() {
		return false;
	}

	public Date getLastPeriodicJob() {
		return this.lastPeriodicJob;
	}

	public String getUserSettings() {
		return this.userSettings;
	}

	public Date getLastEmailJobRun() {
		return this.lastEmailJobRun;
	}

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

}
