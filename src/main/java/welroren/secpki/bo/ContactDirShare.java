/*
 * Holds one share of a contact directory: which directory, for which organisation and user, and
 * whether creating and editing are allowed. The two flags are Boolean wrappers, so each can be
 * null as well as true or false.
 */
package welroren.secpki.bo;

import welroren.secsignerext.Entity;

/**
 * Stored contact dir share (table ContactDirShare).
 */
public class ContactDirShare extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "orgId", "contactDirectoryId", "createAllowed", "editAllowed", "userIdId", "createdBy" };

	private Long orgId;
	private Long contactDirectoryId;
	/**
	 * Null here means not set. Unboxing it in a condition throws NullPointerException, so test for
	 * null first or compare with Boolean.TRUE.
	 */
	private Boolean createAllowed;
	private Boolean editAllowed;
	private Long userIdId;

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

	public Long getContactDirectoryId() {
		return contactDirectoryId;
	}

	public void setContactDirectoryId(Long contactDirectoryId) {
		this.contactDirectoryId = contactDirectoryId;
	}

	public Boolean getCreateAllowed() {
		return createAllowed;
	}

	public void setCreateAllowed(Boolean createAllowed) {
		this.createAllowed = createAllowed;
	}

	public Boolean getEditAllowed() {
		return editAllowed;
	}

	public void setEditAllowed(Boolean editAllowed) {
		this.editAllowed = editAllowed;
	}

	public Long getUserIdId() {
		return userIdId;
	}

	public void setUserIdId(Long userIdId) {
		this.userIdId = userIdId;
	}
}
