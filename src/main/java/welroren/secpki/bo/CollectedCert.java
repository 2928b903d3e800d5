/*
 * Holds one collected certificate record: the certificate bytes, the owning organisation id, an
 * email address, a validity window and an active flag. It extends Entity and reports its attribute
 * names through defAttributes. The accessors only read and write the fields, with no checks.
 */
package welroren.secpki.bo;

import java.util.Date;

import welroren.secsignerext.Entity;

/**
 * Stored collected cert (table CollectedCert).
 */
public class CollectedCert extends Entity {

	private static final long serialVersionUID = 20260101001L;

	/**
	 * defAttributes returns this same static array on each call, so it is shared by every
	 * instance.
	 */
	private static final String[] attributeNames = { "certificate", "orgId", "email", "validFrom", "validUntil", "active" };

	private byte[] certificate;
	private Long orgId;
	private String email;
	private Date validFrom;
	/**
	 * validFrom and validUntil are separate Dates, and nothing here checks that one comes before
	 * the other.
	 */
	private Date validUntil;
	private Boolean active;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public byte[] getCertificate() {
		return certificate;
	}

	public void setCertificate(byte[] certificate) {
		this.certificate = certificate;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public Date getValidFrom() {
		return validFrom;
	}

	public void setValidFrom(Date validFrom) {
		this.validFrom = validFrom;
	}

	public Date getValidUntil() {
		return validUntil;
	}

	public void setValidUntil(Date validUntil) {
		this.validUntil = validUntil;
	}

	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}
}
