/*
 * Carries one signer's name, e-mail and database ID, fixed at construction, along with timing,
 * status, hash and completion fields set later. The time fields are nullable Long values.
 * setExpiryTime turns 0 into null, and created records when this object was built.
 */
package welroren.secsignerext;

import java.util.Date;

public class SignatureRecord2 {
	private String name;
	private String email;
	private Integer databaseId;
	/**
	 * Taken from the clock at construction and never reassigned, since there is no setter. It
	 * marks when this object was made, not any stored creation time.
	 */
	private Date created = new Date();

	private Long startTime;
	private Long endTime;
	private Long expiryTime;
	private Long reminderTime;
	private String status;
	private Long signedTime;
	private String hash;
	private Long lastModified;
	private Long deadline;
	private boolean finished;
	

	/**
	 * All time fields, status and hash start null, and finished starts false.
	 */
	public SignatureRecord2(Integer databaseId, String email, String name) {
		super();
		this.databaseId = databaseId;
		this.email = email;
		this.name = name;
	}

	public Date getCreated() {
		return created;
	}

	public Long getStartTime() {
		return startTime;
	}

	public void setStartTime(Long startTime) {
		this.startTime = startTime;
	}

	public Long getEndTime() {
		return endTime;
	}

	public void setEndTime(Long endTime) {
		this.endTime = endTime;
	}

	public Long getExpiryTime() {
		return expiryTime;
	}

	/**
	 * setExpiryTime(0L) and setExpiryTime(null) both leave null. Any other value, including a
	 * negative one, is stored as given.
	 */
	public void setExpiryTime(Long expiryTime) {
		this.expiryTime = expiryTime;
		// a value of 0 means no expiry
		if (expiryTime != null && expiryTime == 0L) {
			this.expiryTime = null;
		}
	}

	public String getEmail() {
		return email;
	}

	public Integer getDatabaseId() {
		return databaseId;
	}

	public String getName() {
		return name;
	}

	public Long getReminderTime() {
		return reminderTime;
	}

	public void setReminderTime(Long reminderTime) {
		this.reminderTime = reminderTime;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Long getSignedTime() {
		return signedTime;
	}

	public void setSignedTime(Long signingTime) {
		this.signedTime = signingTime;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public Long getLastModified() {
		return lastModified;
	}

	public void setLastModified(Long lastModified) {
		this.lastModified = lastModified;
	}

	public Long getDeadline() {
		return deadline;
	}

	public void setDeadline(Long deadline) {
		this.deadline = deadline;
	}

	public boolean getFinished() {
		return finished;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}	
}
