/*
 * Links a person id to an org id as one stored row. defAttributes gives the Entity base the two
 * names, which match the fields.
 */
package welroren.user.bo;

import welroren.secsignerext.Entity;

/**
 * Stored works for (table WorksFor).
 */
public class WorksFor extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "orgId", "personId" };

	private Long orgId;
	private Long personId;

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

	public Long getPersonId() {
		return personId;
	}

	public void setPersonId(Long personId) {
		this.personId = personId;
	}
}
