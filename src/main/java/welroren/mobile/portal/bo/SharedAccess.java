/*
 * Holds three nullable ids, documentId, folderId and orgId, with plain accessors; nothing here
 * checks which of them are set or how they relate.
 */
package welroren.mobile.portal.bo;

import welroren.secsignerext.Entity;

/**
 * Stored shared access (table SharedAccess).
 */
public class SharedAccess extends Entity {

	private static final long serialVersionUID = 20260101001L;

	/**
	 * Names in field order, from one array shared by every instance; callers must not change its
	 * entries.
	 */
	private static final String[] attributeNames = { "documentId", "folderId", "orgId" };

	private Long documentId;
	private Long folderId;
	private Long orgId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getDocumentId() {
		return documentId;
	}

	public void setDocumentId(Long documentId) {
		this.documentId = documentId;
	}

	public Long getFolderId() {
		return folderId;
	}

	public void setFolderId(Long folderId) {
		this.folderId = folderId;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}
}
