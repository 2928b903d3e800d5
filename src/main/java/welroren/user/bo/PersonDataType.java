/*
 * Holds a person data type record whose own fields are uniqueValue and orgId, with its attribute
 * names reported through defAttributes.
 */
package welroren.user.bo;

import welroren.secsignerext.Entity;

/**
 * Stored person data type (table PersonDataType).
 */
public class PersonDataType extends Entity {

	private static final long serialVersionUID = 20260101001L;

	/**
	 * Shared by every instance and returned as is by defAttributes, so callers must only read it.
	 */
	private static final String[] attributeNames = { "name", "uniqueValue", "description", "createdBy", "orgId" };

	private String uniqueValue;
	private Long orgId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public String getUniqueValue() {
		return uniqueValue;
	}

	public void setUniqueValue(String uniqueValue) {
		this.uniqueValue = uniqueValue;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}
}
