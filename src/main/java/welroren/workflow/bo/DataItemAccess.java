/*
 * Grants one user group access to one data item by storing the two ids. Each accessor is a plain
 * get or set, and defAttributes names both fields for the Entity base.
 */
package welroren.workflow.bo;

import welroren.secsignerext.Entity;

/**
 * The access of a user group to a data item.
 */
public class DataItemAccess extends Entity {
	private static final long serialVersionUID = 20261217001L;
	private Long dataItemId;
	private Long userGroupId;

	private static final String[] attributeNames = {
			"dataItemId", "userGroupId" };

	@Override
	public String[] defAttributes() { return attributeNames; }

	public Long getDataItemId() {
		return dataItemId;
	}

	public void setDataItemId(Long dataItemId) {
		this.dataItemId = dataItemId;
	}

	public Long getUserGroupId() {
		return userGroupId;
	}

	public void setUserGroupId(Long userGroupId) {
		this.userGroupId = userGroupId;
	}
}
