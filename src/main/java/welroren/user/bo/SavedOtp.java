/*
 * Holds one mailed one-time password by user id, hash, creation time and failed attempt count, all
 * four listed as attributes.
 */
package welroren.user.bo;

import java.util.Date;

import welroren.secsignerext.Entity;

/**
 * A one-time password mailed to a user, kept as its hash until it is used or replaced (table
 * SavedOtp).
 */
public class SavedOtp extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "userId", "otpHash", "created", "failedAttempts" };

	private Long userId;
	private String otpHash;
	/**
	 * getCreated returns this Date object itself, so a caller that changes it changes the stored
	 * time.
	 */
	private Date created;
	/**
	 * An Integer wrapper, null until set; a caller counting attempts must treat null as its own
	 * case before unboxing or adding to it.
	 */
	private Integer failedAttempts;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public String getOtpHash() {
		return otpHash;
	}

	public void setOtpHash(String otpHash) {
		this.otpHash = otpHash;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public Integer getFailedAttempts() {
		return failedAttempts;
	}

	public void setFailedAttempts(Integer failedAttempts) {
		this.failedAttempts = failedAttempts;
	}
}
