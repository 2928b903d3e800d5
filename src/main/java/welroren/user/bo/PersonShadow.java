/*
 * Holds a pending person data change as a pair of a person id and an org id, both reported through
 * defAttributes.
 */
package welroren.user.bo;

import welroren.secsignerext.Entity;

/**
 * A pending (not yet confirmed) change of a person's data (table PersonShadow).
 */
public class PersonShadow extends Entity {

	/**
	 * Java serialization compares this id, so changing it makes instances serialized before fail
	 * to load with InvalidClassException.
	 */
	private static final long serialVersionUID = 20261217001L;

	private static final String[] attributeNames = { "personId", "orgId" };

	private Long personId;
	private Long orgId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getPersonId() {
		return personId;
	}

	public void setPersonId(Long personId) {
		this.personId = personId;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}
}
