/*
 * Holds one document's name and raw bytes, fixed at construction, plus a content type, title and
 * printable flag that callers set later. The byte array is stored and returned by reference, so a
 * change made through either side is seen by both.
 */
package welroren.secsignerext;

public class DocumentContent {
	private String name;
	private byte[] content;
	private String contentType;
	private String title;
	private boolean printable;

	public DocumentContent(String name, byte[] content) {
		this.name = name;
		this.content = content;
	}

	/**
	 * Name and bytes come from the uploaded file. Content type and title stay null and printable
	 * stays false.
	 */
	public DocumentContent(UploadedFile file) {
		this.name = file.getFileName();
		this.content = file.getContent();
	}

	public String getName() {
		return name;
	}

	public byte[] getContent() {
		return content;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean getPrintable() {
		return printable;
	}

	public void setPrintable(boolean printable) {
		this.printable = printable;
	}
}
