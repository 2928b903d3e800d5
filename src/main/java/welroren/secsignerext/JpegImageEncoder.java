/*
 * Turns any RenderedImage into JPEG bytes. It is converted by FlateImageEncoder.toBufferedImage,
 * drawn onto an opaque RGB image over white, then written with the first JPEG ImageWriter that
 * ImageIO offers, at an explicit compression quality.
 */
package welroren.secsignerext;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.jetbrains.annotations.NotNull;

/**
 * Encodes images as baseline RGB JPEG (DCT) data.
 */
public final class JpegImageEncoder {

	private JpegImageEncoder() {
	}

	/**
	 * @param highQuality quality 0.95 instead of 0.75
	 * @return the JPEG file of the image; transparent pixels become white
	 */
	@NotNull
	public static byte[] toJpeg(@NotNull RenderedImage image, boolean highQuality) throws IOException {
		BufferedImage source = FlateImageEncoder.toBufferedImage(image);
		BufferedImage rgb = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = rgb.createGraphics();
		try {
			// The white background colour flattens transparency, since the RGB target has no alpha
			// channel.
			g.drawImage(source, 0, 0, Color.WHITE, null);
		} finally {
			g.dispose();
		}
		// next() throws NoSuchElementException if no JPEG writer is registered.
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
			writer.setOutput(ios);
			ImageWriteParam param = writer.getDefaultWriteParam();
			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			param.setCompressionQuality(highQuality ? 0.95f : 0.75f);
			writer.write(null, new IIOImage(rgb, null, null), param);
		} finally {
			// The stream is closed before this block runs, flushing its bytes into out ahead of
			// toByteArray.
			writer.dispose();
		}
		return out.toByteArray();
	}
}
