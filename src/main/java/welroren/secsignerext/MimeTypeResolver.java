package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.Nullable;

/**
 * Finds the MIME type of image data from its content.
 */
public final class MimeTypeResolver {

	private MimeTypeResolver() {
	}

	/** @return the MIME type of the data, or null if unknown */
	@Nullable
	public static String detectMimeType(@Nullable byte[] data) {
		if (data == null || data.length < 4) {
			return null;
		}
		if (data[0] == 0 && data[1] == 0 && data[2] == 1 && data[3] == 0) {
			return "image/x-icon";
		}
		String head = new String(data, 0, Math.min(data.length, 512), StandardCharsets.UTF_8);
		if (head.contains("<svg")) {
			return "image/svg+xml";
		}
		try {
			return URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(data));
		} catch (IOException e) {
			return null;
		}
	}
}
