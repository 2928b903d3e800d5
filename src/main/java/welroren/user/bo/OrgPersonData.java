/*
 * Holds one org person data record as four Long values, listed by defAttributes in the same order
 * as the fields.
 */
package welroren.user.bo;

import welroren.secsignerext.Entity;

/**
 * Stored org person data (table OrgPersonData).
 */
public class OrgPersonData extends Entity {

	private static final long serialVersionUID = 20260101001L;

	/**
	 * Shared by every instance and returned as is by defAttributes, so a caller must only read it
	 * and never write into it.
	 */
	private static final String[] attributeNames = { "orgId", "personDataTypeId", "sort", "personDataStatusId" };

	private Long orgId;
	private Long personDataTypeId;
	/**
	 * A Long wrapper, so it is null until set; code that orders records by it has to handle null
	 * before unboxing.
	 */
	private Long sort;
	private Long personDataStatusId;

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

	public Long getPersonDataTypeId() {
		return personDataTypeId;
	}

	public void setPersonDataTypeId(Long personDataTypeId) {
		this.personDataTypeId = personDataTypeId;
	}

	public Long getSort() {
		return sort;
	}

	public void setSort(Long sort) {
		this.sort = sort;
	}

	public Long getPersonDataStatusId() {
		return personDataStatusId;
	}

	public void setPersonDataStatusId(Long personDataStatusId) {
		this.personDataStatusId = personDataStatusId;
	}
}
