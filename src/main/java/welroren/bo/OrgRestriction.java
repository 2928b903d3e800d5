package welroren.bo;

import welroren.secsignerext.Entity;

/**
 * The limits of an organisation, the most SecSign IDs it may hold (table OrgRestriction).
 */
public class OrgRestriction extends Entity {

	private static final long serialVersionUID = 20261217001L;

	private static final String[] attributeNames = { "orgId", "maxSecSignUsers" };

	private Long orgId;
	private Long maxSecSignUsers;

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

	public Long getMaxSecSignUsers() {
		return maxSecSignUsers;
	}

	public void setMaxSecSignUsers(Long maxSecSignUsers) {
		this.maxSecSignUsers = maxSecSignUsers;
	}
}
