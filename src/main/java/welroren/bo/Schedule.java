package welroren.bo;

import java.util.Date;

import welroren.secsignerext.Entity;

/**
 * A server task run at intervals (table Schedule): the process "package.Class.method" is called
 * with this schedule and a database connection.
 */
public class Schedule extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "orgId", "name", "process", "runsPerWeek", "useLock", "lockTimeout",
			"mailDisabled", "notifyOnSuccess", "alertAdminId", "note", "lastRun", "message" };

	private Long orgId;
	private String process;
	private Integer runsPerWeek;
	private Boolean useLock;
	private Integer lockTimeout;
	private Boolean mailDisabled;
	private Boolean notifyOnSuccess;
	private Long alertAdminId;
	private String note;
	private Date lastRun;
	private String message;
	private transient AlertAdmin alertAdmin;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getProcess() {
		return process;
	}

	public void setProcess(String process) {
		this.process = process;
	}

	/** @return how many times a week the process runs, or null for every scheduler interval */
	public Integer getRunsPerWeek() {
		return runsPerWeek;
	}

	public void setRunsPerWeek(Integer runsPerWeek) {
		this.runsPerWeek = runsPerWeek;
	}

	public Boolean getUseLock() {
		return useLock;
	}

	public void setUseLock(Boolean useLock) {
		this.useLock = useLock;
	}

	/** @return minutes after which another server's lock counts as abandoned */
	public Integer getLockTimeout() {
		return lockTimeout;
	}

	public void setLockTimeout(Integer lockTimeout) {
		this.lockTimeout = lockTimeout;
	}

	public Boolean getMailDisabled() {
		return mailDisabled;
	}

	public void setMailDisabled(Boolean mailDisabled) {
		this.mailDisabled = mailDisabled;
	}

	public Boolean getNotifyOnSuccess() {
		return notifyOnSuccess;
	}

	public void setNotifyOnSuccess(Boolean notifyOnSuccess) {
		this.notifyOnSuccess = notifyOnSuccess;
	}

	public Long getAlertAdminId() {
		return alertAdminId;
	}

	public void setAlertAdminId(Long alertAdminId) {
		this.alertAdminId = alertAdminId;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public Date getLastRun() {
		return lastRun;
	}

	public void setLastRun(Date lastRun) {
		this.lastRun = lastRun;
	}

	/** @return the status a run of the process left, or null */
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/** @return the recipient of this schedule's alert and status mails, or null for the default */
	public AlertAdmin getAlertAdmin() {
		return alertAdmin;
	}

	public void setAlertAdmin(AlertAdmin alertAdmin) {
		this.alertAdmin = alertAdmin;
	}
}
