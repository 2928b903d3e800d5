package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The resources (icons, certificate lists) inside a JAR file held in memory.
 */
public class IconSource {

	private final byte[] jar;

	public IconSource(@NotNull byte[] jar) {
		this.jar = jar;
	}

	/** @return the content of the named entry, or null if the JAR has none or can't be read */
	@Nullable
	public byte[] getEntry(@NotNull String name) {
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(jar))) {
			for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
				if (name.equals(entry.getName())) {
					return in.readAllBytes();
				}
			}
		} catch (IOException e) {
			Logger.warn("Can't read entry " + name + " of a JAR file: " + e.getMessage());
		}
		return null;
	}
}
