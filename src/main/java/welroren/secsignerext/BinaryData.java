/*
 * Mutable holder for a piece of binary content and its version, creation time and size. fileId has
 * a getter but no setter here. versionId and content are protected, so subclasses can assign them
 * directly. size is stored on its own and is not derived from the content length.
 */
package welroren.secsignerext;

import java.util.Date;

public class BinaryData {

	private Long fileId;
	protected Long versionId;

	protected byte[] content;
	
	private Date createdAt;
	
	private Long size;
	
	public BinaryData() {
		
	}
	
	public Long getFileId() {
		return fileId;
	}

	public byte[] getContent() {
		return content;
	}
	
	/**
	 * The array is stored by reference, so later changes by the caller show through getContent.
	 */
	public void setContent(byte[] content) {
		this.content = content;
	}

	public Long getVersionId() {
		return versionId;
	}

	public void setVersionId(Long versionId) {
		this.versionId = versionId;
	}
	
	public Date getCreatedAt() {
		return createdAt;
	}
	
	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}
	
	public Long getSize() {
		return size;
	}
	
	public void setSize(Long size) {
		this.size = size;
	}
	
}
