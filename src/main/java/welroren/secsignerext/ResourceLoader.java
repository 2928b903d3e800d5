package welroren.secsignerext;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Loads files bundled with the server (its JAR or class path).
 */
public class ResourceLoader {

	@Nullable
	private static URL find(@NotNull String name) {
		String n = name.replaceAll("/+", "/");
		return ResourceLoader.class.getClassLoader().getResource(n.startsWith("/") ? n.substring(1) : n);
	}

	/**
	 * @return the file, or null if it is not bundled
	 */
	@Nullable
	public UploadedFile loadFile(@NotNull String name) throws IOException {
		URL url = find(name);
		if (url == null || url.getPath().endsWith("/")) {
			return null;
		}
		try (InputStream in = url.openStream()) {
			return new UploadedFile(in.readAllBytes(), name.substring(name.lastIndexOf('/') + 1));
		}
	}

	public boolean exists(@NotNull String name) {
		return find(name) != null;
	}
}
