package welroren.secsignerext;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Scales, inverts, masks and converts decoded PDF images.
 */
final class ImageResizer {

	private ImageResizer() {
	}

	/** @return a copy of the image with every colour channel inverted; alpha is kept */
	static BufferedImage invert(BufferedImage image) {
		if (image == null) {
			return null;
		}
		BufferedImage out = new BufferedImage(image.getWidth(), image.getHeight(), image.getType() == BufferedImage.TYPE_BYTE_GRAY ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				int argb = image.getRGB(x, y);
				out.setRGB(x, y, (argb & 0xFF000000) | (~argb & 0xFFFFFF));
			}
		}
		return out;
	}

	/**
	 * A stencil mask: bits of 0 are painted in the given colour, bits of 1 stay transparent.
	 */
	static BufferedImage createMaskImage(int width, int height, byte[] color, byte[] bits) {
		BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		int rgb = 0xFF000000 | (color[0] & 0xFF) << 16 | (color[1] & 0xFF) << 8 | color[2] & 0xFF;
		int rowBytes = (width + 7) >> 3;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int idx = y * rowBytes + (x >> 3);
				if (idx < bits.length && (bits[idx] >> (7 - (x & 7)) & 1) == 0) {
					out.setRGB(x, y, rgb);
				}
			}
		}
		return out;
	}

	static BufferedImage resize(BufferedImage image, int width, int height) {
		BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(image, 0, 0, width, height, null);
		g.dispose();
		return out;
	}

	/**
	 * Scales the image so that its larger side is {@code size} pixels; with {@code keepSmall}
	 * an image that is smaller already is only copied.
	 */
	static BufferedImage scale(RenderedImage image, int size, boolean keepSmall) {
		int max = Math.max(image.getWidth(), image.getHeight());
		double f = max == 0 || keepSmall && max <= size ? 1 : (double) size / max;
		BufferedImage out = new BufferedImage(Math.max(1, (int) (image.getWidth() * f)), Math.max(1, (int) (image.getHeight() * f)), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawRenderedImage(image, AffineTransform.getScaleInstance(f, f));
		g.dispose();
		return out;
	}

	/**
	 * Scales the encoded image (PNG, JPEG, GIF, BMP) like {@link #scale(RenderedImage, int, boolean)}.
	 *
	 * @return the scaled image, or null if data is null or no readable image
	 */
	static BufferedImage scale(byte[] data, int size, boolean keepSmall) throws IOException {
		BufferedImage image = data == null ? null : ImageIO.read(new ByteArrayInputStream(data));
		return image == null ? null : scale(image, size, keepSmall);
	}

	/** Explicit mask of the same size: where the mask is white (sample 1) the image is hidden. */
	static BufferedImage applyMask(BufferedImage image, BufferedImage mask) {
		BufferedImage out = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < out.getHeight(); y++) {
			for (int x = 0; x < out.getWidth(); x++) {
				boolean hidden = (mask.getRGB(x, y) & 0xFF) > 127;
				out.setRGB(x, y, hidden ? 0 : image.getRGB(x, y) | 0xFF000000);
			}
		}
		return out;
	}

	/** Soft mask of the same size: its gray level becomes the alpha of each pixel. */
	static BufferedImage applySoftMask(BufferedImage image, BufferedImage softMask) {
		BufferedImage out = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < out.getHeight(); y++) {
			for (int x = 0; x < out.getWidth(); x++) {
				out.setRGB(x, y, (softMask.getRGB(x, y) & 0xFF) << 24 | image.getRGB(x, y) & 0xFFFFFF);
			}
		}
		return out;
	}

	/** @return whether the image is neither RGB nor gray, so Java2D draws it poorly */
	static boolean needsConversion(BufferedImage image) {
		return image.getType() == BufferedImage.TYPE_CUSTOM;
	}

	static BufferedImage convertToRgb(BufferedImage image) {
		BufferedImage out = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		g.drawImage(image, 0, 0, null);
		g.dispose();
		return out;
	}
}
