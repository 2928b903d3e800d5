package welroren.bo;

import welroren.secsignerext.Entity;

/**
 * The base URL of an organisation and whether user names are unique across it and its tenants
 * (table OrgConfig).
 */
public class OrgConfig extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "orgId", "baseUrl", "uniqueIdsOrgTenants" };

	private Long orgId;
	private String baseUrl;
	private Boolean uniqueIdsOrgTenants;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public Boolean getUniqueIdsOrgTenants() {
		return uniqueIdsOrgTenants;
	}

	public void setUniqueIdsOrgTenants(Boolean uniqueIdsOrgTenants) {
		this.uniqueIdsOrgTenants = uniqueIdsOrgTenants;
	}
}
