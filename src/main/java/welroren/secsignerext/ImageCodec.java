package welroren.secsignerext;

import java.awt.RenderingHints;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.IOException;

/**
 * Converts raw PDF image samples (indexed, colour-keyed, CMYK, ICC) into 8-bit RGB or RGBA.
 */
final class ImageCodec {

	private ImageCodec() {
	}

	/**
	 * Decodes an image file to 8-bit samples of its colour components, row by row. A Decode array
	 * whose pair for a component is falling ([1 0]) inverts it. Transparent pixels become white
	 * unless a soft mask carries the transparency (hasSMask), then the colour is kept.
	 *
	 * @return the samples, empty if the data is no image a reader knows
	 */
	static byte[] decode(byte[] compressed, float[] decode, boolean hasSMask) {
		BufferedImage image;
		try {
			image = ImageDecoder.decode(compressed);
		} catch (IOException e) {
			Logger.warn("Cannot decode image data: " + e.getMessage());
			return new byte[0];
		}
		if (image == null) {
			return new byte[0];
		}
		int components = image.getColorModel().getNumColorComponents() == 1 ? 1 : 3;
		byte[] out = new byte[image.getWidth() * image.getHeight() * components];
		int i = 0;
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				int argb = image.getRGB(x, y);
				boolean clear = !hasSMask && (argb >>> 24) == 0;
				for (int c = 0; c < components; c++) {
					int v = clear ? 255 : components == 1 ? argb & 0xFF : (argb >> (16 - 8 * c)) & 0xFF;
					if (decode != null && decode.length > 2 * c + 1 && decode[2 * c] > decode[2 * c + 1]) {
						v = 255 - v;
					}
					out[i++] = (byte) v;
				}
			}
		}
		return out;
	}

	/**
	 * Like {@link #decode(byte[], float[], boolean)} with transparent pixels made white, the samples
	 * reduced to {@code bpc} bits (1, 2, 4 or 8) and packed per row.
	 *
	 * @return the samples and whether the image had an alpha channel
	 */
	static Pair<byte[], Boolean> decodeWithFlag(byte[] compressed, float[] decode, int bpc) {
		BufferedImage image;
		try {
			image = ImageDecoder.decode(compressed);
		} catch (IOException e) {
			Logger.warn("Cannot decode image data: " + e.getMessage());
			image = null;
		}
		if (image == null) {
			return new Pair<>(new byte[0], Boolean.FALSE);
		}
		byte[] samples = decode(compressed, decode, false);
		if (bpc >= 8) {
			return new Pair<>(samples, image.getColorModel().hasAlpha());
		}
		int rowSamples = samples.length / image.getHeight();
		int rowBytes = (rowSamples * bpc + 7) / 8;
		byte[] packed = new byte[rowBytes * image.getHeight()];
		for (int y = 0; y < image.getHeight(); y++) {
			for (int s = 0; s < rowSamples; s++) {
				int v = (samples[y * rowSamples + s] & 0xFF) >> (8 - bpc);
				int bit = s * bpc;
				packed[y * rowBytes + bit / 8] |= (byte) (v << (8 - bpc - bit % 8));
			}
		}
		return new Pair<>(packed, image.getColorModel().hasAlpha());
	}

	/**
	 * Looks each sample of {@code bpc} bits up in the RGB table; samples inside the colour-key
	 * range {@code maskRange} (pairs of min and max) become transparent.
	 *
	 * @return RGBA bytes, four per pixel
	 */
	static byte[] indexedToRgb(int width, int height, int bpc, byte[] lookup, byte[] data, int[] maskRange) {
		byte[] out = new byte[width * height * 4];
		int rowBits = width * bpc;
		int rowBytes = (rowBits + 7) >> 3;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int index = sample(data, y * rowBytes * 8 + x * bpc, bpc);
				int o = (y * width + x) * 4;
				int l = index * 3;
				if (l + 2 < lookup.length) {
					out[o] = lookup[l];
					out[o + 1] = lookup[l + 1];
					out[o + 2] = lookup[l + 2];
				}
				boolean masked = maskRange != null && maskRange.length > 1 && index >= maskRange[0] && index <= maskRange[1];
				out[o + 3] = masked ? 0 : (byte) 0xFF;
			}
		}
		return out;
	}

	private static int sample(byte[] data, int bit, int bpc) {
		int v = 0;
		for (int i = 0; i < bpc; i++, bit++) {
			int b = bit >> 3;
			v = v << 1 | (b < data.length ? data[b] >> (7 - (bit & 7)) & 1 : 0);
		}
		return v;
	}

	/**
	 * RGB samples to RGBA; a pixel whose three components lie in the colour-key ranges
	 * {@code maskRange} (min/max per component) becomes transparent.
	 */
	static byte[] applyDecodeArray(byte[] rgb, int[] maskRange) {
		int n = rgb.length / 3;
		byte[] out = new byte[n * 4];
		for (int i = 0; i < n; i++) {
			boolean masked = maskRange.length >= 6;
			for (int c = 0; c < 3; c++) {
				int v = rgb[i * 3 + c] & 0xFF;
				out[i * 4 + c] = rgb[i * 3 + c];
				masked &= maskRange.length >= 6 && v >= maskRange[c * 2] && v <= maskRange[c * 2 + 1];
			}
			out[i * 4 + 3] = masked ? 0 : (byte) 0xFF;
		}
		return out;
	}

	/**
	 * CMYK samples, four per pixel, to RGB; with {@code subtractBlack} the black component is
	 * taken off each colour.
	 */
	static byte[] expandGray(byte[] cmyk, boolean subtractBlack) {
		int n = cmyk.length / 4;
		byte[] out = new byte[n * 3];
		for (int i = 0; i < n; i++) {
			int k = subtractBlack ? cmyk[i * 4 + 3] & 0xFF : 0;
			for (int c = 0; c < 3; c++) {
				out[i * 3 + c] = (byte) (255 - Math.min(255, (cmyk[i * 4 + c] & 0xFF) + k));
			}
		}
		return out;
	}

	/** One byte per pixel to RGB: through the lookup table, or as gray without one. */
	static byte[] unpackIndexed(int width, int height, int bpc, byte[] lookup, byte[] data) {
		byte[] out = new byte[width * height * 3];
		for (int i = 0; i < width * height && i < data.length; i++) {
			int v = data[i] & 0xFF;
			for (int c = 0; c < 3; c++) {
				out[i * 3 + c] = lookup != null && v * 3 + c < lookup.length ? lookup[v * 3 + c] : data[i];
			}
		}
		return out;
	}

	/** Converts a four-component raster in the given ICC colour space to sRGB. */
	static Raster convertRaster(int width, int height, Raster raster, ICC_ColorSpace source, RenderingHints hints) {
		ColorConvertOp op = new ColorConvertOp(source, ColorSpace.getInstance(ColorSpace.CS_sRGB), hints);
		WritableRaster target = Raster.createInterleavedRaster(java.awt.image.DataBuffer.TYPE_BYTE, width, height, 3, null);
		op.filter(raster, target);
		return target;
	}
}
