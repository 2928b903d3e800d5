/*
 * Undoes PNG or TIFF predictor encoding on stream bytes, using Colors, BitsPerComponent and
 * Columns from the decode parameters, or 1, 8 and 1 when these are absent. The constructor checks
 * the values and fixes the row length in bytes. decode then picks the algorithm. Rows are decoded
 * in order, each against the previously decoded row, starting from an all-zero row.
 */
package welroren.secsignerext;

import java.util.Arrays;

class PredictorDecoder {

	private final byte[] data;
	private PredictorType predictorType;
	private int colors = 1;
	private int bitsPerComponent = 8;
	private int columns = 1;
	/**
	 * Row length rounded up to whole bytes: 3 columns of 3 colours at 8 bits give 9 bytes, while 5
	 * columns of 1 colour at 1 bit give (5+7)/8 = 1.
	 */
	private final int bytesPerRow;

	PredictorDecoder(byte[] data, int predictor, PdfDictionary parameters) throws PdfFormatException {
		this.data = data;
		if(parameters != null) {
			PdfObject colorW = parameters.getObject(PdfName.COLORS);
			if(colorW instanceof PdfNumber) {
				colors = ((PdfNumber) colorW).intValue();
			}
			PdfObject bpcW = parameters.getObject(PdfName.BITS_PER_COMPONENT);
			if(bpcW instanceof PdfNumber) {
				bitsPerComponent = ((PdfNumber) bpcW).intValue();
			}
			PdfObject colunmW = parameters.getObject(PdfName.COLUMNS);
			if(colunmW instanceof PdfNumber) {
				columns = ((PdfNumber) colunmW).intValue();
			}
		}

		// Every value from 10 upward is treated as PNG, because in that case each row's own tag
		// byte chooses the filter. 2 means TIFF and 1 means none; all other values are rejected.
		if(predictor >= 10) {
			predictorType = PredictorType.PNG;
		} else if(predictor == 2) {
			predictorType = PredictorType.TIFF;
		} else if(predictor == 1) {
			predictorType = PredictorType.NONE;
		} else {
			throw new PdfFormatException("Unknown predictor of value " + predictor + " encountered!");
		}
		if(colors < 1 || bitsPerComponent < 1 || columns < 1) {
			throw new PdfFormatException("Invalid predictor parameters: Colors=" + colors + ", BitsPerComponent="
					+ bitsPerComponent + ", Columns=" + columns);
		}
		// The product is computed in long so that an overflowing combination is caught before the
		// narrowing cast.
		long rowBytes = ((long) columns * colors * bitsPerComponent + 7) / 8;
		if(rowBytes >= Integer.MAX_VALUE || (long) columns * colors >= Integer.MAX_VALUE) {
			throw new PdfFormatException("Invalid predictor parameters: Colors=" + colors + ", BitsPerComponent="
					+ bitsPerComponent + ", Columns=" + columns);
		}
		bytesPerRow = (int) rowBytes;
	}

	/**
	 * Decodes the Predictor encoded data according to the decode parameters and predictor type.
	 *
	 * @return The decoded data (bytes).
	 */
	final byte[] decode() {
		switch(predictorType) {
			case PNG:
				return decodePng();
			case TIFF:
				return decodeTiff();
			case NONE:
				return data;
		}
		throw new IllegalStateException("Unexpected predictor type: " + predictorType);
	}

	/**
	 * Decodes the data according to the TIFF prediction algorithm.
	 *
	 * @return The decoded data bytes.
	 */
	private final byte[] decodeTiff() {
		if(bitsPerComponent != 8) {
			throw new UnsupportedOperationException(
					"Applying TIFF predictor with bitsPerComponent not equals 8 is not yet implemented! "
							+ "Please provided the PDF if possible to the support.");
		}

		// Only whole rows are decoded, and any trailing partial row is ignored.
		int rows = data.length / bytesPerRow;
		// predictor is set for the first row.
		byte[] predictor = new byte[bytesPerRow];
		// This equals bytesPerRow times rows only because bitsPerComponent is 8 here.
		byte[] result = new byte[columns * colors * rows];

		for(int r = 0; r < rows; r += 1) {
			int row = r * bytesPerRow;
			byte[] currentRow = Arrays.copyOfRange(data, row, row + bytesPerRow);
			// Reuses the PNG Sub filter, passing colors, which at 8 bits is the byte count of one
			// pixel.
			PngFilterType.SUB.apply(predictor, currentRow, colors);
			System.arraycopy(currentRow, 0, result, (r * bytesPerRow), currentRow.length);
			predictor = currentRow;
		}
		return result;
	}

	/**
	 * Decodes the data according to the PNG prediction algorithm.
	 *
	 * @return The decoded data bytes.
	 */
	private final byte[] decodePng() {
		// Bytes per pixel, rounded up and at least 1: 1 bit with 1 colour gives 1, and 8 bits with
		// 3 colours give 3.
		int pixelRemainder = (bitsPerComponent * colors + 7) / 8;
		// Each PNG row has a leading filter-type byte, so rows are bytesPerRow + 1 apart. For
		// example, 100 bytes with bytesPerRow 9 give 10 rows.
		int rows = data.length / (bytesPerRow + 1);
		// predictor is set for the first row.
		byte[] predictor = new byte[bytesPerRow];
		byte[] result = new byte[bytesPerRow * rows];

		for(int r = 0; r < rows; r += 1) {
			int row = r * (bytesPerRow + 1);
			// PNG filter types 0 to 4 are shifted by 10 to the PDF predictor codes 10 to 14 that
			// fromCode takes.
			PngFilterType filter = PngFilterType.fromCode((byte) (data[row] + 10));
			byte[] currentRow = Arrays.copyOfRange(data, row + 1, row + 1 + bytesPerRow);
			filter.apply(predictor, currentRow, pixelRemainder);

			System.arraycopy(currentRow, 0, result, (r * bytesPerRow), currentRow.length);
			// The decoded row becomes the reference for the next row's filter.
			predictor = currentRow;
		}
		return result;
	}

	enum PredictorType {

		TIFF,

		PNG,

		NONE;
	}
}
