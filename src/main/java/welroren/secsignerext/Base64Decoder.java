package welroren.secsignerext;

import org.jetbrains.annotations.Nullable;

/**
 * Recognises image data by the signature bytes at its start.
 */
public final class Base64Decoder {

	/** Image types: the index into {@link #SIGNATURES}. */
	public static final int BMP = 0, PNG = 1, GIF = 2, JPEG = 3;

	private static final int[][] SIGNATURES = { { 'B', 'M' }, { 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A }, { 'G', 'I', 'F', '8' }, { 0xFF, 0xD8, 0xFF } };

	private Base64Decoder() {
	}

	/** @return whether the data starts with the signature of one of the image types */
	public static boolean matchesSignature(@Nullable byte[] data, int[] types) {
		for (int type : types) {
			int[] signature = SIGNATURES[type];
			boolean matches = data != null && data.length >= signature.length;
			for (int i = 0; matches && i < signature.length; i++) {
				matches = (data[i] & 0xFF) == signature[i];
			}
			if (matches) {
				return true;
			}
		}
		return false;
	}
}
