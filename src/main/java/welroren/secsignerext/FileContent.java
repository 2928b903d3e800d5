package welroren.secsignerext;

import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

/**
 * The content of a file handed out for download: a stream of it, its length in bytes, its
 * character set and its file name.
 */
public class FileContent {

	private final InputStream stream;
	private final long length;
	private final String charset;
	private final String fileName;

	public FileContent(@NotNull InputStream stream, long length, String charset, String fileName) {
		this.stream = stream;
		this.length = length;
		this.charset = charset;
		this.fileName = fileName;
	}

	@NotNull
	public InputStream getStream() {
		return stream;
	}

	public long getLength() {
		return length;
	}

	public String getCharset() {
		return charset;
	}

	public String getFileName() {
		return fileName;
	}
}
