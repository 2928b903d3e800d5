package welroren.secsignerext;

/**
 * One attachment of a parsed mail. The getter names follow the ArchMailAttment attributes.
 */
public class ParsedAttachment extends TransferObject {

	private static final long serialVersionUID = 1L;

	private final String filename;
	private final String contentType;
	private final byte[] content;

	public ParsedAttachment(String filename, String contentType, byte[] content) {
		this.filename = filename;
		this.contentType = contentType;
		this.content = content;
	}

	public String getFilename() {
		return filename;
	}

	public String getContentType() {
		return contentType;
	}

	public byte[] getContent() {
		return content;
	}
}
