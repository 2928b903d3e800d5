package welroren.mobile.portal.bo;

import welroren.secsignerext.Entity;

/**
 * Stored portal document (table PortalDocument).
 */
public class PortalDocument extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "noteCount", "name", "messageId", "content" };

	private Integer noteCount;
	/** The message the document is attached to; null for a document of a folder. */
	private Long messageId;
	private byte[] content;
	/** A small PNG image of the document, made on request; not a column. */
	private transient byte[] preview;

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

	public Long getMessageId() {
		return messageId;
	}

	public void setMessageId(Long messageId) {
		this.messageId = messageId;
	}

	public byte[] getContent() {
		return content;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}

	public byte[] getPreview() {
		return preview;
	}

	public void setPreview(byte[] preview) {
		this.preview = preview;
	}
}
