package welroren.secsignerext;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.text.ParseException;

import org.jetbrains.annotations.NotNull;

/**
 * Encodes the samples of an image as Flate (zlib) data for a PDF image XObject, as its
 * {@link FlateEncodeParams} say.
 */
public class FlateImageEncoder {

	@NotNull
	private final FlateEncodeParams params;

	public FlateImageEncoder(@NotNull FlateEncodeParams params) {
		this.params = params;
	}

	/**
	 * @return the encoded samples row by row (RGB, gray, or one bit per pixel with 1 for white when
	 *         monochrome; transparent pixels count as white), followed by the encoded 8-bit alpha
	 *         channel when the image has one
	 */
	@NotNull
	public byte[][] encodeImage(@NotNull RenderedImage image) throws ParseException {
		BufferedImage img = toBufferedImage(image);
		int width = img.getWidth();
		int height = img.getHeight();
		boolean png = params.getPredictor() >= 10;
		ByteArrayOutputStream samples = new ByteArrayOutputStream();
		ByteArrayOutputStream alpha = new ByteArrayOutputStream();
		for (int y = 0; y < height; y++) {
			if (png) {
				// PNG predictor "None" for every row
				samples.write(0);
				alpha.write(0);
			}
			int bits = 0;
			int bitCount = 0;
			for (int x = 0; x < width; x++) {
				int argb = img.getRGB(x, y);
				int a = argb >>> 24;
				int r = a == 0 ? 255 : (argb >> 16) & 0xFF;
				int g = a == 0 ? 255 : (argb >> 8) & 0xFF;
				int b = a == 0 ? 255 : argb & 0xFF;
				alpha.write(a);
				int gray = (r * 299 + g * 587 + b * 114) / 1000;
				if (params.isMonochrome()) {
					bits = (bits << 1) | (gray >= 128 ? 1 : 0);
					if (++bitCount == 8) {
						samples.write(bits);
						bits = 0;
						bitCount = 0;
					}
				} else if (params.isColored()) {
					samples.write(r);
					samples.write(g);
					samples.write(b);
				} else {
					samples.write(gray);
				}
			}
			if (bitCount > 0) {
				samples.write(bits << (8 - bitCount));
			}
		}
		if (!img.getColorModel().hasAlpha()) {
			return new byte[][] { PdfDeflater.deflate(samples.toByteArray()) };
		}
		return new byte[][] { PdfDeflater.deflate(samples.toByteArray()), PdfDeflater.deflate(alpha.toByteArray()) };
	}

	@NotNull
	static BufferedImage toBufferedImage(@NotNull RenderedImage image) {
		if (image instanceof BufferedImage) {
			return (BufferedImage) image;
		}
		return new BufferedImage(image.getColorModel(), image.copyData(null), image.getColorModel().isAlphaPremultiplied(), null);
	}
}
