/*
 * Holds one stored trusted certificate authority row with its names, owner ids and active flag,
 * plus three related objects attached after loading. The related lists and check configuration are
 * transient and left out of the attribute list, so they are neither stored attributes nor part of
 * Java serialization. They stay null until their setters run.
 */
package welroren.secpki.bo;

import java.util.List;

import welroren.secsignerext.Entity;

/**
 * Stored trusted ca (table TrustedCA).
 */
public class TrustedCA extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "name", "boId", "subjectDn", "issuerDn", "orgId", "tenantId", "active" };

	private Long boId;
	private String subjectDn;
	private String issuerDn;
	private Long orgId;
	private Long tenantId;
	/**
	 * This is a Boolean wrapper, so getActive may return null for a row whose flag was never set.
	 */
	private Boolean active;
	/** The CA's URLs, certificates and check configuration, loaded from their own tables. */
	private transient List<TrustedCAURL> urls;
	private transient List<TrustedCACerts> caCerts;
	private transient OrgCACheckConf checkConf;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getBoId() {
		return boId;
	}

	public void setBoId(Long boId) {
		this.boId = boId;
	}

	public String getSubjectDn() {
		return subjectDn;
	}

	public void setSubjectDn(String subjectDn) {
		this.subjectDn = subjectDn;
	}

	public String getIssuerDn() {
		return issuerDn;
	}

	public void setIssuerDn(String issuerDn) {
		this.issuerDn = issuerDn;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getTenantId() {
		return tenantId;
	}

	public void setTenantId(Long tenantId) {
		this.tenantId = tenantId;
	}

	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	/**
	 * Returns the list object itself, not a copy, and it is null until setUrls runs.
	 */
	public List<TrustedCAURL> getUrls() {
		return urls;
	}

	public void setUrls(List<TrustedCAURL> urls) {
		this.urls = urls;
	}

	public List<TrustedCACerts> getCaCerts() {
		return caCerts;
	}

	public void setCaCerts(List<TrustedCACerts> caCerts) {
		this.caCerts = caCerts;
	}

	public OrgCACheckConf getCheckConf() {
		return checkConf;
	}

	public void setCheckConf(OrgCACheckConf checkConf) {
		this.checkConf = checkConf;
	}
}
