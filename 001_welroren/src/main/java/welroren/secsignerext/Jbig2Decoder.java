package welroren.secsignerext;

/**
 * Decoder for JBIG2 image data (PDF filter JBIG2Decode). The JBIG2 segment decoding (generic,
 * refinement, symbol and halftone regions) is not implemented: {@link #decodeDocument()} always
 * throws, and the page renderer then leaves the image out.
 */
final class Jbig2Decoder {

	private byte[] globals;
	private byte[] data;

	void setGlobals(byte[] globals) {
		this.globals = globals;
	}

	void setData(byte[] data) {
		this.data = data;
	}

	Jbig2Document decodeDocument() {
		throw new UnsupportedOperationException("JBIG2 decoding is not supported (" + (data == null ? 0 : data.length) + " bytes, globals " + (globals != null) + ")");
	}
}
