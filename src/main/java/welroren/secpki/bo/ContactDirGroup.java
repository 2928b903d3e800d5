/*
 * Holds one contact directory group: a group id, the id of its directory, the id of the last
 * modifier and a column modifier string, each behind plain accessors.
 */
package welroren.secpki.bo;

import welroren.secsignerext.Entity;

/**
 * Stored contact dir group (table ContactDirGroup).
 */
public class ContactDirGroup extends Entity {

	private static final long serialVersionUID = 20260101001L;

	/**
	 * defAttributes returns this shared array. Of its six names, name and createdBy have no field
	 * or accessor in this class.
	 */
	private static final String[] attributeNames = { "groupId", "contactDirectoryId", "name", "modifiedBy", "createdBy", "columnModifier" };

	private Long groupId;
	private Long contactDirectoryId;
	private Long modifiedBy;
	private String columnModifier;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getGroupId() {
		return groupId;
	}

	public void setGroupId(Long groupId) {
		this.groupId = groupId;
	}

	public Long getContactDirectoryId() {
		return contactDirectoryId;
	}

	public void setContactDirectoryId(Long contactDirectoryId) {
		this.contactDirectoryId = contactDirectoryId;
	}

	public Long getModifiedBy() {
		return modifiedBy;
	}

	public void setModifiedBy(Long modifiedBy) {
		this.modifiedBy = modifiedBy;
	}

	public String getColumnModifier() {
		return columnModifier;
	}

	public void setColumnModifier(String columnModifier) {
		this.columnModifier = columnModifier;
	}
}
