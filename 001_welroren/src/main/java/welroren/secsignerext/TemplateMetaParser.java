package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The files of a custom layout (theme), read from the layout's ZIP archive. The default layout
 * has no files.
 */
public class TemplateMetaParser {

	@NotNull
	private final Map<String, byte[]> files = new HashMap<>();

	/** An empty layout: the default one. */
	public TemplateMetaParser() {
	}

	/**
	 * Reads the files of a layout ZIP archive.
	 */
	public TemplateMetaParser(@NotNull byte[] zip) throws IOException {
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;) {
				if (!e.isDirectory()) {
					files.put(normalize(e.getName()), in.readAllBytes());
				}
			}
		}
	}

	@NotNull
	private static String normalize(@NotNull String name) {
		return name.startsWith("/") ? name.substring(1) : name;
	}

	public boolean isEmpty() {
		return files.isEmpty();
	}

	public boolean containsFile(@NotNull String fileName) {
		return files.containsKey(normalize(fileName));
	}

	/**
	 * @return the file of the layout, or null if the layout lacks it
	 */
	@Nullable
	public UploadedFile loadFile(@NotNull String fileName) {
		byte[] data = files.get(normalize(fileName));
		return data == null ? null : new UploadedFile(data, fileName.substring(fileName.lastIndexOf('/') + 1));
	}
}
