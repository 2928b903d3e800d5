package welroren.secsignerext;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.jetbrains.annotations.NotNull;

/**
 * A folder in which document bytes are stored, one file per document.
 */
public class StorageFile {

	@NotNull
	private final File folder;

	public StorageFile(@NotNull File folder) {
		this.folder = folder;
	}

	/** @return a new empty file of its own in the folder, which is created if needed */
	@NotNull
	public File createFile() throws IOException {
		Files.createDirectories(folder.toPath());
		return Files.createTempFile(folder.toPath(), "doc", ".bin").toFile();
	}
}
