/*
 * Carries one CrtProfExpiryWrn record: four boxed fields with plain getters and setters, whose
 * names defAttributes returns from a shared static array in declaration order. A flag or id that
 * was never set reads as null, and unboxing getWarnRegistAuth or getWarnCertHolder in a condition
 * then throws NullPointerException.
 */
package welroren.ca.certmanage.bo;

import welroren.secsignerext.Entity;

/**
 * Stored crt prof expiry wrn (table CrtProfExpiryWrn).
 */
public class CrtProfExpiryWrn extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "warnTime", "warnRegistAuth", "warnCertHolder", "certProfileId" };

	private Long warnTime;
	private Boolean warnRegistAuth;
	private Boolean warnCertHolder;
	private Long certProfileId;

	@Override
	public String[] defAttributes() {
		// Returns the static array itself, not a copy.
		return attributeNames;
	}

	public Long getWarnTime() {
		return warnTime;
	}

	public void setWarnTime(Long warnTime) {
		this.warnTime = warnTime;
	}

	public Boolean getWarnRegistAuth() {
		return warnRegistAuth;
	}

	public void setWarnRegistAuth(Boolean warnRegistAuth) {
		this.warnRegistAuth = warnRegistAuth;
	}

	public Boolean getWarnCertHolder() {
		return warnCertHolder;
	}

	public void setWarnCertHolder(Boolean warnCertHolder) {
		this.warnCertHolder = warnCertHolder;
	}

	public Long getCertProfileId() {
		return certProfileId;
	}

	public void setCertProfileId(Long certProfileId) {
		this.certProfileId = certProfileId;
	}
}
