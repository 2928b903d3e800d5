package welroren.secsignerext;

import java.awt.image.BufferedImage;

/**
 * One decoded JBIG2 page: a bitmap in which 1 means black.
 */
final class Jbig2Page {

	private final int width;
	private final int height;
	/** Rows of packed bits, most significant bit first, each row padded to whole bytes. */
	private final byte[] bits;

	Jbig2Page(int width, int height, byte[] bits) {
		this.width = width;
		this.height = height;
		this.bits = bits;
	}

	/** @return the page as a gray image, black where a bit is set */
	BufferedImage toImage() {
		BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				out.setRGB(x, y, isSet(x, y) ? 0xFF000000 : 0xFFFFFFFF);
			}
		}
		return out;
	}

	/** @return a mask image: set bits in the given RGB colour, the rest transparent */
	BufferedImage toImage(byte[] color) {
		BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		int rgb = 0xFF000000 | (color[0] & 0xFF) << 16 | (color[1] & 0xFF) << 8 | color[2] & 0xFF;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				if (isSet(x, y)) {
					out.setRGB(x, y, rgb);
				}
			}
		}
		return out;
	}

	private boolean isSet(int x, int y) {
		return (bits[y * ((width + 7) >> 3) + (x >> 3)] >> (7 - (x & 7)) & 1) != 0;
	}
}
