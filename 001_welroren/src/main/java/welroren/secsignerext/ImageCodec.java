package welroren.secsignerext;

import java.awt.RenderingHints;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.image.ColorConvertOp;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 * Converts raw PDF image samples (indexed, colour-keyed, CMYK, ICC) into 8-bit RGB or RGBA.
 */
final class ImageCodec {

	private ImageCodec() {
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
