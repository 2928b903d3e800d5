package welroren.secsignerext;

import java.awt.image.BufferedImage;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import com.google.zxing.WriterException;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

/**
 * The QR code of a text (ZXing's encoder), drawn as a black-and-white image.
 */
public final class QrCodeGenerator {

	/** How much of a code may be damaged and still be read: about 7, 15, 25 or 30 percent. */
	public enum ErrorCorrectionLevel {
		LOW(com.google.zxing.qrcode.decoder.ErrorCorrectionLevel.L),
		MEDIUM(com.google.zxing.qrcode.decoder.ErrorCorrectionLevel.M),
		QUARTILE(com.google.zxing.qrcode.decoder.ErrorCorrectionLevel.Q),
		HIGH(com.google.zxing.qrcode.decoder.ErrorCorrectionLevel.H);

		private final com.google.zxing.qrcode.decoder.ErrorCorrectionLevel level;

		ErrorCorrectionLevel(com.google.zxing.qrcode.decoder.ErrorCorrectionLevel level) {
			this.level = level;
		}
	}

	private final ByteMatrix modules;

	private QrCodeGenerator(@NotNull ByteMatrix modules) {
		this.modules = modules;
	}

	/** @throws IOException if the text does not fit into a QR code */
	@NotNull
	public static QrCodeGenerator create(@NotNull String text, @NotNull ErrorCorrectionLevel level) throws IOException {
		try {
			return new QrCodeGenerator(Encoder.encode(text, level.level).getMatrix());
		} catch (WriterException e) {
			throw new IOException("Cannot encode a QR code: " + e.getMessage(), e);
		}
	}

	/** @return the QR code of the text (medium error correction, 4 pixels a module, 4 modules of margin), or null if it can't be made */
	@Nullable
	public static BufferedImage generate(@NotNull String text) {
		try {
			return create(text, ErrorCorrectionLevel.MEDIUM).toImage(4, 4);
		} catch (IOException e) {
			Logger.error(e);
			return null;
		}
	}

	/**
	 * @param scale  the pixels of a module's side
	 * @param border the white modules around the code
	 */
	@NotNull
	public BufferedImage toImage(int scale, int border) {
		int size = (modules.getWidth() + 2 * border) * scale;
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_BYTE_BINARY);
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				int mx = x / scale - border;
				int my = y / scale - border;
				boolean dark = mx >= 0 && my >= 0 && mx < modules.getWidth() && my < modules.getHeight() && modules.get(mx, my) == 1;
				image.setRGB(x, y, dark ? 0xFF000000 : 0xFFFFFFFF);
			}
		}
		return image;
	}
}
