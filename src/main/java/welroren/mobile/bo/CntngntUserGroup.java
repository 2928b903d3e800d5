/*
 * Links a user type id to a group name as one persisted row, keyed by both columns together, with
 * no separate id column and no generated key.
 */
package welroren.mobile.bo;

import welroren.secsignerext.Entity;

public class CntngntUserGroup extends Entity{
	
	private static final long serialVersionUID = 20250715001L;
	private Long cntngntUserTypeId;
	private String groupName;
	
	private static final String[] attributeNames = new String[] {
			"cntngntUserTypeId",
			"groupName"
	};
	
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public String getIdName() {
		// Comma-separated key columns, naming the same two attributes that attributeNames lists.
		return "cntngntUserTypeId,groupName";
	}

	@Override
	public boolean isIdGenerated() {
		return false;
	}

	
	@Override
	public boolean hasIdColumn() {
		return false;
	}

	public void setCntngntUserTypeId(Long cntngntUserTypeId) {
		this.cntngntUserTypeId = cntngntUserTypeId;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
}
