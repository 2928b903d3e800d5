/*
 * Entity subclass carrying one nullable id, sharedAccessId; defAttributes returns its single-entry
 * name list, shared by all instances and returned without a copy.
 */
package welroren.mobile.portal.bo;

import welroren.secsignerext.Entity;

/**
 * Stored shared access state (table SharedAccessState).
 */
public class SharedAccessState extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "sharedAccessId" };

	private Long sharedAccessId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getSharedAccessId() {
		return sharedAccessId;
	}

	public void setSharedAccessId(Long sharedAccessId) {
		this.sharedAccessId = sharedAccessId;
	}
}
