package welroren.secsignerext;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads image files (JPEG, PNG, GIF, BMP, TIFF) with the JDK's image readers.
 */
public final class ImageDecoder {

	private ImageDecoder() {
	}

	/** @return the image, or null if no reader knows the format */
	@Nullable
	public static BufferedImage decode(@NotNull byte[] imageData) throws IOException {
		return ImageIO.read(new ByteArrayInputStream(imageData));
	}

	/** @return the number of colour components of the image (1 gray, 3 RGB, 4 CMYK), 0 if it cannot be read */
	public static int getComponentCount(@NotNull byte[] imageData) {
		try {
			BufferedImage image = decode(imageData);
			return image == null ? 0 : image.getColorModel().getNumColorComponents();
		} catch (IOException e) {
			Logger.warn("Cannot read image data: " + e.getMessage());
			return 0;
		}
	}
}
