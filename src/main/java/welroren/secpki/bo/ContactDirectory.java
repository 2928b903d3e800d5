/*
 * Holds one contact directory: its organisation, owning user, share and default flags, a state id
 * and an entry id. The owner is written with setUserIdId and read back with getOwnerId, which both
 * use the userIdId field. The row id is reached through getPrimaryKey and setPrimaryKey, which
 * forward to Entity's getId and setId.
 */
package welroren.secpki.bo;

import welroren.secsignerext.Entity;

/**
 * Stored contact directory (table ContactDirectory).
 */
public class ContactDirectory extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "orgId", "userIdId", "name", "shared", "defaultDirectory", "stateId", "contactDirEntryId" };

	private Long orgId;
	/**
	 * This field is written only through setUserIdId and read only through getOwnerId; no
	 * getUserIdId exists.
	 */
	private Long userIdId;
	private Boolean shared;
	private Boolean defaultDirectory;
	private Long stateId;
	private Long contactDirEntryId;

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

	public void setUserIdId(Long userIdId) {
		this.userIdId = userIdId;
	}

	/** @return the owner of the directory, its user (userIdId column) */
	public Long getOwnerId() {
		return userIdId;
	}

	public Boolean getShared() {
		return shared;
	}

	public void setShared(Boolean shared) {
		this.shared = shared;
	}

	public Boolean getDefaultDirectory() {
		return defaultDirectory;
	}

	public void setDefaultDirectory(Boolean defaultDirectory) {
		this.defaultDirectory = defaultDirectory;
	}

	public Long getStateId() {
		return stateId;
	}

	public void setStateId(Long stateId) {
		this.stateId = stateId;
	}

	/** The row's id, under the name the contact directory service uses. */
	public Long getPrimaryKey() {
		return getId();
	}

	/**
	 * Replaces Entity's id, so getId and getPrimaryKey both return the new value.
	 */
	public void setPrimaryKey(Long primaryKey) {
		setId(primaryKey);
	}

	public Long getContactDirEntryId() {
		return contactDirEntryId;
	}

	public void setContactDirEntryId(Long contactDirEntryId) {
		this.contactDirEntryId = contactDirEntryId;
	}
}
