/*
 * Encodes a BufferedImage as PNG bytes in memory through ImageIO.
 */
package welroren.secsignerext;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.jetbrains.annotations.NotNull;

/**
 * Writes images as PNG.
 */
public final class PngEncoder {

	private PngEncoder() {
	}

	/** @return the PNG encoding of the image */
	@NotNull
	public static byte[] encode(@NotNull BufferedImage image) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// ImageIO.write returns false when no PNG writer accepts the image's type, and then it
		// writes nothing, so raising here keeps callers from getting an empty array.
		if (!ImageIO.write(image, "png", out)) {
			throw new IOException("No PNG writer for the image type " + image.getType());
		}
		return out.toByteArray();
	}
}
