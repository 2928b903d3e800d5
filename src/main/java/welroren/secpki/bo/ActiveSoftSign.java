/*
 * Records, for one organisation, which sign unit is active for each job: root, CRL, trust list,
 * OCSP, timestamp and certificate export. Each job is a nullable Long with its own getter and
 * setter. The entity is keyed by OrgId and is not audited, and it accepts any values because
 * validate checks nothing.
 */
package welroren.secpki.bo;

import welroren.secsignerext.Entity;

public class ActiveSoftSign extends Entity {
	private static final long serialVersionUID = 20220223001L;

	private Long orgId;
	private Long rootSignUnit;
	private Long crlSignUnit;
	private Long trustListSignUnit;
	private Long ocspSignUnit;
	private Long timestampSignUnit;
	private Long certExportSignUnit;

	private static final String[] attributeNames = { "orgId", "rootSignUnit", "crlSignUnit", "trustListSignUnit", "ocspSignUnit", "timestampSignUnit", "certExportSignUnit" };

	@Override
	public boolean isAudited() {
		return false;
	}

	@Override
	public String getIdName() {
		return "OrgId";
	}

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * This empty override replaces the inherited validate entirely, so the base checks do not run
	 * and no ValidationException is declared. A record with every sign unit null is accepted.
	 */
	@Override
	public void validate() {
		// do nothing
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getRootSignUnit() {
		return rootSignUnit;
	}

	public void setRootSignUnit(Long rootSignUnit) {
		this.rootSignUnit = rootSignUnit;
	}

	public Long getCrlSignUnit() {
		return crlSignUnit;
	}

	public void setCrlSignUnit(Long crlSignUnit) {
		this.crlSignUnit = crlSignUnit;
	}

	public Long getTrustListSignUnit() {
		return trustListSignUnit;
	}

	public void setTrustListSignUnit(Long trustListSignUnit) {
		this.trustListSignUnit = trustListSignUnit;
	}

	public Long getOcspSignUnit() {
		return ocspSignUnit;
	}

	public void setOcspSignUnit(Long ocspSignUnit) {
		this.ocspSignUnit = ocspSignUnit;
	}

	public Long getTimestampSignUnit() {
		return timestampSignUnit;
	}

	public void setTimestampSignUnit(Long timestampSignUnit) {
		this.timestampSignUnit = timestampSignUnit;
	}

	public Long getCertExportSignUnit() {
		return certExportSignUnit;
	}

	public void setCertExportSignUnit(Long certExportSignUnit) {
		this.certExportSignUnit = certExportSignUnit;
	}
}
