/*
 * Holds one organisation's stored policy for a kind of secret: which character classes are
 * allowed, length bounds, per-class minimum counts and lock limits. Every value is a wrapper type
 * that stays null until set, and defAttributes reports the fourteen field names in array order.
 * The setters store what they are given; nothing in this class relates the minimum length to the
 * maximum, or the per-class minimums to the length bounds.
 */
package welroren.pintan.bo;

import welroren.secsignerext.Entity;

/**
 * Stored pin tan admin (table PinTanAdmin).
 */
public class PinTanAdmin extends Entity {

	private static final long serialVersionUID = 20260101001L;

	/**
	 * Lists each of the fourteen fields declared below; it is shared by all instances and returned
	 * without copying, so callers must treat it as read-only, and a new stored field needs its
	 * name added here to appear in defAttributes.
	 */
	private static final String[] attributeNames = { "allowDigits", "allowLowerCase", "allowUpperCase", "allowSpecialChars", "minPinLength", "maxPinLength", "pinLockLimit", "otpEmailRenewAlwys", "minNumDigits", "minNumLowerCase", "minNumUpperCase", "pinLockLimitOver", "orgId", "pinTanTypeId" };

	/**
	 * Null leaves the class undecided, which is not the same as false; each reader must choose how
	 * to treat it.
	 */
	private Boolean allowDigits;
	private Boolean allowLowerCase;
	private Boolean allowUpperCase;
	private Boolean allowSpecialChars;
	/**
	 * Null means unset; read the length and count limits with a null check, since unboxing a null
	 * Integer throws NullPointerException.
	 */
	private Integer minPinLength;
	private Integer maxPinLength;
	private Integer pinLockLimit;
	private Boolean otpEmailRenewAlwys;
	private Integer minNumDigits;
	private Integer minNumLowerCase;
	private Integer minNumUpperCase;
	private Integer pinLockLimitOver;
	private Long orgId;
	/** The use of the secret: 2 password login, 4 device PIN, 6 password reset, -1 generated passwords. */
	private Integer pinTanTypeId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Boolean getAllowDigits() {
		return allowDigits;
	}

	public void setAllowDigits(Boolean allowDigits) {
		this.allowDigits = allowDigits;
	}

	public Boolean getAllowLowerCase() {
		return allowLowerCase;
	}

	public void setAllowLowerCase(Boolean allowLowerCase) {
		this.allowLowerCase = allowLowerCase;
	}

	public Boolean getAllowUpperCase() {
		return allowUpperCase;
	}

	public void setAllowUpperCase(Boolean allowUpperCase) {
		this.allowUpperCase = allowUpperCase;
	}

	public Boolean getAllowSpecialChars() {
		return allowSpecialChars;
	}

	public void setAllowSpecialChars(Boolean allowSpecialChars) {
		this.allowSpecialChars = allowSpecialChars;
	}

	public Integer getMinPinLength() {
		return minPinLength;
	}

	public void setMinPinLength(Integer minPinLength) {
		this.minPinLength = minPinLength;
	}

	public Integer getMaxPinLength() {
		return maxPinLength;
	}

	public void setMaxPinLength(Integer maxPinLength) {
		this.maxPinLength = maxPinLength;
	}

	public Integer getPinLockLimit() {
		return pinLockLimit;
	}

	public void setPinLockLimit(Integer pinLockLimit) {
		this.pinLockLimit = pinLockLimit;
	}

	public Boolean getOtpEmailRenewAlwys() {
		return otpEmailRenewAlwys;
	}

	public void setOtpEmailRenewAlwys(Boolean otpEmailRenewAlwys) {
		this.otpEmailRenewAlwys = otpEmailRenewAlwys;
	}

	public Integer getMinNumDigits() {
		return minNumDigits;
	}

	public void setMinNumDigits(Integer minNumDigits) {
		this.minNumDigits = minNumDigits;
	}

	public Integer getMinNumLowerCase() {
		return minNumLowerCase;
	}

	public void setMinNumLowerCase(Integer minNumLowerCase) {
		this.minNumLowerCase = minNumLowerCase;
	}

	public Integer getMinNumUpperCase() {
		return minNumUpperCase;
	}

	public void setMinNumUpperCase(Integer minNumUpperCase) {
		this.minNumUpperCase = minNumUpperCase;
	}

	public Integer getPinLockLimitOver() {
		return pinLockLimitOver;
	}

	public void setPinLockLimitOver(Integer pinLockLimitOver) {
		this.pinLockLimitOver = pinLockLimitOver;
	}
	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Integer getPinTanTypeId() {
		return pinTanTypeId;
	}

	public void setPinTanTypeId(Integer pinTanTypeId) {
		this.pinTanTypeId = pinTanTypeId;
	}
}
