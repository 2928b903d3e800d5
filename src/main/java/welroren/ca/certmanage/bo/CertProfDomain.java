/*
 * Links a DNS domain string to a profile id, both nullable, and defAttributes returns the two
 * names in field order.
 */
package welroren.ca.certmanage.bo;

import welroren.secsignerext.Entity;

/**
 * Stored cert prof domain (table CertProfDomain).
 */
public class CertProfDomain extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "dnsDomain", "certProfileId" };

	private String dnsDomain;
	/**
	 * A plain Long id that nothing here checks against any stored profile.
	 */
	private Long certProfileId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public String getDnsDomain() {
		return dnsDomain;
	}

	public void setDnsDomain(String dnsDomain) {
		this.dnsDomain = dnsDomain;
	}

	public Long getCertProfileId() {
		return certProfileId;
	}

	public void setCertProfileId(Long certProfileId) {
		this.certProfileId = certProfileId;
	}
}
