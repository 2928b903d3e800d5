/*
 * Holds one link record between a contact directory group and an entry, carrying two pairs of ids:
 * contactDirGroupId with contactDirEntryId, and groupId with entryId. The setters store whatever
 * is passed, so nothing keeps the two pairs in step.
 */
package welroren.secpki.bo;

import welroren.secsignerext.Entity;

/**
 * Stored contact dir grp ent (table ContactDirGrpEnt).
 */
public class ContactDirGrpEnt extends Entity {

	private static final long serialVersionUID = 20260101001L;

	/**
	 * Returned as is by defAttributes. createdBy is named here without a field in this class.
	 */
	private static final String[] attributeNames = { "contactDirGroupId", "contactDirEntryId", "createdBy", "entryId", "groupId" };

	private Long contactDirGroupId;
	private Long contactDirEntryId;
	private Long entryId;
	private Long groupId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getContactDirGroupId() {
		return contactDirGroupId;
	}

	public void setContactDirGroupId(Long contactDirGroupId) {
		this.contactDirGroupId = contactDirGroupId;
	}

	public Long getContactDirEntryId() {
		return contactDirEntryId;
	}

	public void setContactDirEntryId(Long contactDirEntryId) {
		this.contactDirEntryId = contactDirEntryId;
	}

	public Long getEntryId() {
		return entryId;
	}

	public void setEntryId(Long entryId) {
		this.entryId = entryId;
	}

	public Long getGroupId() {
		return groupId;
	}

	public void setGroupId(Long groupId) {
		this.groupId = groupId;
	}
}
