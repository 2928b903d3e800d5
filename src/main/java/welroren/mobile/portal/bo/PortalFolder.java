/*
 * Entity subclass with one field of its own, noteCount, a nullable Integer; defAttributes returns
 * the shared name list.
 */
package welroren.mobile.portal.bo;

import welroren.secsignerext.Entity;

/**
 * Stored portal folder (table PortalFolder).
 */
public class PortalFolder extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "noteCount", "name" };

	/**
	 * Starts as null, so unboxing it before a value is set throws a NullPointerException.
	 */
	private Integer noteCount;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Integer getNoteCount() {
		return noteCount;
	}

	public void setNoteCount(Integer noteCount) {
		this.noteCount = noteCount;
	}
}
