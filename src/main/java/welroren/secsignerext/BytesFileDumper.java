package welroren.secsignerext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Writes raw bytes to files: appends them (for example a request body) to a debug log file, or
 * replaces a file's content with them; reads a file whole.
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

	/**
	 * Writes the bytes to the file, replacing its content.
	 */
	public static void write(@NotNull File file, @NotNull byte[] data) throws IOException {
		Files.write(file.toPath(), data);
	}

	/**
	 * Reads a whole file.
	 *
	 * @param folder the folder of the file, null for the working directory
	 */
	@NotNull
	public static byte[] readFile(@NotNull String name, @Nullable File folder) throws IOException {
		return Files.readAllBytes(new File(folder, name).toPath());
	}
}
