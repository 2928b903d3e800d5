package welroren.secsignerext;

/**
 * Band layouts and markers used when building images from decoded PDF image data.
 */
final class ImageConstants {

	/** Bits per component of an 8-bit RGBA colour model. */
	static final int[] RGBA_BITS = {8, 8, 8, 8};
	static final int[] RGBA_BANDS = {0, 1, 2, 3};
	static final int[] RGB_BANDS = {0, 1, 2};
	static final int[] GRAY_BANDS = {0};
	/** The start-of-image marker every JPEG (JFIF) file begins with. */
	static final byte[] JFIF_HEADER = {(byte) 0xFF, (byte) 0xD8};

	private ImageConstants() {
	}
}
