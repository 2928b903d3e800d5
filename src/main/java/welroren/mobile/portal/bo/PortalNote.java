/*
 * Holds three nullable ids, folderId, documentId and noteId, through plain accessors; this class
 * sets no rule on which of them are filled.
 */
package welroren.mobile.portal.bo;

import welroren.secsignerext.Entity;

/**
 * Stored portal note (table PortalNote).
 */
public class PortalNote extends Entity {

	private static final long serialVersionUID = 20260101001L;

	/**
	 * Names in field order, shared by all instances and returned without a copy.
	 */
	private static final String[] attributeNames = { "folderId", "documentId", "noteId" };

	private Long folderId;
	private Long documentId;
	private Long noteId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getFolderId() {
		return folderId;
	}

	public void setFolderId(Long folderId) {
		this.folderId = folderId;
	}

	public Long getDocumentId() {
		return documentId;
	}

	public void setDocumentId(Long documentId) {
		this.documentId = documentId;
	}

	public Long getNoteId() {
		return noteId;
	}

	public void setNoteId(Long noteId) {
		this.noteId = noteId;
	}
}
