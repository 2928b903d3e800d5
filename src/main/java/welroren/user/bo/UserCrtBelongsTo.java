/*
 * Links a certificate hash to orgId and userIdId values, with an informCount counter, all four
 * held as Long attributes.
 */
package welroren.user.bo;

import welroren.secsignerext.Entity;

/**
 * Stored user crt belongs to (table UserCrtBelongsTo).
 */
public class UserCrtBelongsTo extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "hashCertificate", "orgId", "userIdId", "informCount" };

	private Long hashCertificate;
	private Long orgId;
	private Long userIdId;
	/**
	 * A Long wrapper, null until set, so a caller incrementing it must treat null as its own case;
	 * setInformCount(getInformCount() + 1) throws NullPointerException on null.
	 */
	private Long informCount;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getHashCertificate() {
		return hashCertificate;
	}

	public void setHashCertificate(Long hashCertificate) {
		this.hashCertificate = hashCertificate;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getUserIdId() {
		return userIdId;
	}

	public void setUserIdId(Long userIdId) {
		this.userIdId = userIdId;
	}

	public Long getInformCount() {
		return informCount;
	}

	public void setInformCount(Long informCount) {
		this.informCount = informCount;
	}
}
