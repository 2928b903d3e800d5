package welroren.secsignerext;

import java.net.URLConnection;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * Finds the MIME type of a file from its name.
 */
public final class MimeTypes {

	private MimeTypes() {
	}

	/** @return the MIME type of the file name's extension, or null if unknown */
	@Nullable
	public static String getContentType(@Nullable String fileName) {
		if (fileName == null) {
			return null;
		}
		return fileName.toLowerCase(Locale.ROOT).endsWith(".ico") ? "image/x-icon" : URLConnection.guessContentTypeFromName(fileName);
	}
}
