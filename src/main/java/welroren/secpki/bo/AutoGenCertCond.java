/*
 * Links an organisation and an optional e-mail domain to a certificate profile id. Instances are
 * ordered by profile, then domain, then organisation, and equals and hashCode are both built on
 * that ordering. Validation requires the organisation and the profile and caps the domain at 255
 * characters.
 */
package welroren.secpki.bo;

import welroren.bo.BoErrorType;
import welroren.secsignerext.Entity;
import welroren.secsignerext.ValidationException;

public class AutoGenCertCond extends Entity implements Comparable<AutoGenCertCond> {
	private static final long serialVersionUID = 20230313001L;

	private static final String[] attributeNames = { "OrgId", "EmailDomain", "CertProfileId" };

	private Long orgId;
	private String emailDomain;
	private Long certProfileId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws ValidationException {
		if (getOrgId() == null) {
			throw new ValidationException(this, "OrgId", BoErrorType.REQUIRED);
		}

		String domain = getEmailDomain();
		// The domain may be null. Only a non-null domain longer than 255 characters fails, while
		// OrgId and CertProfileId must both be set.
		if (domain != null && domain.length() > 255) {
			throw new ValidationException(this, "EmailDomain", BoErrorType.INVALID);
		}

		if (getCertProfileId() == null) {
			throw new ValidationException(this, "CertProfileId", BoErrorType.REQUIRED);
		}
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getEmailDomain() {
		return emailDomain;
	}

	public void setEmailDomain(String emailDomain) {
		this.emailDomain = emailDomain;
	}

	public Long getCertProfileId() {
		return certProfileId;
	}

	public void setCertProfileId(Long certProfileId) {
		this.certProfileId = certProfileId;
	}

	@Override
	public int compareTo(AutoGenCertCond other) {
		// certProfileId and orgId are compared without a null check, so both must be set on this
		// instance and on the other one, or a NullPointerException follows. validate enforces both
		// fields.
		int result = certProfileId.compareTo(other.getCertProfileId());
		if (0 != result) {
			return result;
		}
		// a missing email domain sorts before any set one
		if (emailDomain == null) {
			result = (other.getEmailDomain() == null)? 0: -1;
		} else {
			// Example: profile 5 with domain "a.org" against profile 5 with domain "b.org" gives a
			// negative result from String.compareTo, so orgId is never compared.
			result = (other.getEmailDomain() == null)? 1: emailDomain.compareTo(other.getEmailDomain());
		}
		if (0 != result) {
			return result;
		}

		return orgId.compareTo(other.getOrgId());
	}

	@Override
	public boolean equals(Object object) {
		if (!(object instanceof AutoGenCertCond)) {
			return false;
		}

		// Equality means a zero comparison, so two conditions with the same profile, domain and
		// organisation are equal regardless of anything else they hold.
		return compareTo((AutoGenCertCond)object) == 0;		
	}
	
	@Override
	public int hashCode() {
		// Adds the two ids. Equal objects share both ids, so their hashes match; the domain is
		// left out, which only adds collisions. Example: profile 3 with org 4 and profile 4 with
		// org 3 both hash to 7.
		return certProfileId.intValue() + orgId.intValue();
	}
}
