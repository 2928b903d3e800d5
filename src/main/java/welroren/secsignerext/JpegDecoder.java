package welroren.secsignerext;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Reads DCT (JPEG) image data through javax.imageio, either as an image or, for colour spaces
 * ImageIO cannot map (CMYK, YCCK), as a raw raster converted here.
 */
final class JpegDecoder {

	/** Raster mode: the samples are CMYK. */
	static final int CMYK = 1000;
	/** Raster mode: the samples are YCCK (Adobe transform 2). */
	static final int YCCK = 1002;

	private BufferedImage image;

	BufferedImage readImage(InputStream in) throws IOException {
		image = ImageIO.read(in);
		if (image == null) {
			throw new IOException("Unsupported Image Type");
		}
		return image;
	}

	/** Reads the raw raster and converts its four-component samples to RGB. */
	void readRaster(byte[] data, int mode) throws IOException {
		try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
			Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("jpeg");
			if (!readers.hasNext()) {
				throw new IOException("No JPEG reader");
			}
			ImageReader reader = readers.next();
			try {
				reader.setInput(in);
				Raster raster = reader.readRaster(0, null);
				image = raster.getNumBands() == 4 ? cmykToRgb(raster, mode == YCCK) : toGray(raster);
			} finally {
				reader.dispose();
			}
		}
	}

	BufferedImage getImage() {
		return image;
	}

	private static BufferedImage toGray(Raster raster) {
		BufferedImage out = new BufferedImage(raster.getWidth(), raster.getHeight(), raster.getNumBands() == 1 ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_3BYTE_BGR);
		if (raster.getNumBands() == 1) {
			out.getRaster().setRect(raster);
		} else {
			ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_sRGB);
			BufferedImage src = new BufferedImage(new ComponentColorModel(cs, false, false, 1, DataBuffer.TYPE_BYTE), raster.createCompatibleWritableRaster(), false, null);
			src.getRaster().setRect(raster);
			new ColorConvertOp(null).filter(src, out);
		}
		return out;
	}

	// Adobe JPEGs store CMYK inverted; YCCK is first turned back into that form.
	private static BufferedImage cmykToRgb(Raster raster, boolean ycck) {
		int w = raster.getWidth();
		int h = raster.getHeight();
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		int[] p = new int[4];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				raster.getPixel(x, y, p);
				int c = p[0];
				int m = p[1];
				int ye = p[2];
				if (ycck) {
					c = clamp(p[0] + 1.402 * (p[2] - 128));
					m = clamp(p[0] - 0.344136 * (p[1] - 128) - 0.714136 * (p[2] - 128));
					ye = clamp(p[0] + 1.772 * (p[1] - 128));
				}
				c = 255 - c;
				m = 255 - m;
				ye = 255 - ye;
				int k = 255 - p[3];
				out.setRGB(x, y, clamp(255 - c - k) << 16 | clamp(255 - m - k) << 8 | clamp(255 - ye - k));
			}
		}
		return out;
	}

	private static int clamp(double v) {
		return (int) Math.max(0, Math.min(255, v));
	}
}
