package welroren.secsignerext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Appends raw bytes (for example a request body) to a debug log file.
 */
public final class BytesFileDumper {

	private BytesFileDumper() {
	}

	/**
	 * Appends the bytes to the file; a failure is only logged.
	 */
	public static void dump(@NotNull File file, @NotNull byte[] data) {
		try (FileOutputStream out = new FileOutputStream(file, true)) {
			out.write(data);
		} catch (IOException e) {
			Logger.error("Could not write to file " + file.getAbsolutePath() + " : " + e);
		}
	}
}
