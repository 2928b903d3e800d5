package welroren.secsignerext;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Reads inline images (BI ... ID data EI) of a content stream: expands the abbreviated keys and
 * values of the image dictionary and cuts the raw image data out of the stream.
 */
final class InlineImages {

	private static final Map<String, String> KEYS = Map.of("BPC", "BitsPerComponent", "CS", "ColorSpace",
			"D", "Decode", "DP", "DecodeParms", "F", "Filter", "H", "Height", "W", "Width", "IM", "ImageMask",
			"I", "Interpolate", "L", "Length");
	private static final Map<String, String> VALUES = Map.ofEntries(Map.entry("G", "DeviceGray"),
			Map.entry("RGB", "DeviceRGB"), Map.entry("CMYK", "DeviceCMYK"), Map.entry("I", "Indexed"),
			Map.entry("AHx", "ASCIIHexDecode"), Map.entry("A85", "ASCII85Decode"), Map.entry("LZW", "LZWDecode"),
			Map.entry("Fl", "FlateDecode"), Map.entry("RL", "RunLengthDecode"), Map.entry("CCF", "CCITTFaxDecode"),
			Map.entry("DCT", "DCTDecode"));

	private InlineImages() {
	}

	/** @return a dictionary with the full key names and value names of an image XObject */
	static PdfDictionary expandDictionary(PdfDictionary dict) {
		PdfDictionary res = new PdfDictionary();
		res.put(PdfName.SUBTYPE, PdfName.IMAGE);
		for (Map.Entry<PdfName, PdfObject> e : dict.getEntries().entrySet()) {
			String key = e.getKey().getName();
			res.put(new PdfName(KEYS.getOrDefault(key, key)), expand(e.getValue()));
		}
		return res;
	}

	private static PdfObject expand(PdfObject value) {
		if (value instanceof PdfName) {
			String name = ((PdfName) value).getName();
			return VALUES.containsKey(name) ? new PdfName(VALUES.get(name)) : value;
		}
		if (value instanceof PdfArray) {
			PdfArray res = new PdfArray();
			for (int i = 0; i < ((PdfArray) value).size(); i++) {
				res.add(expand(((PdfArray) value).get(i)));
			}
			return res;
		}
		return value;
	}

	/**
	 * Stores the image data that starts after the single white-space character following ID in
	 * {@code dict}, and adds the ID operation for it.
	 *
	 * @param colorSpaces the page's named colour spaces; a named colour space stays a name in
	 *                    {@code dict}
	 * @return the index of the EI operator that ends the data
	 */
	static int parseImageData(PdfDictionary dict, Map<PdfName, ColorSpace2> colorSpaces, byte[] data, int pos,
			List<PdfOperator> operations) throws ContentStreamException {
		int start = pos < data.length && PdfCharClass.isWhitespace(data[pos]) ? pos + 1 : pos;
		for (int i = start; i + 1 < data.length; i++) {
			if (data[i] == 'E' && data[i + 1] == 'I' && i > start && PdfCharClass.isWhitespace(data[i - 1])
					&& (i + 2 == data.length || PdfCharClass.isWhitespace(data[i + 2]))) {
				byte[] image = new byte[i - 1 - start];
				System.arraycopy(data, start, image, 0, image.length);
				dict.setRawStream(image);
				operations.add(new InlineImageCommand(Collections.singletonList(dict)));
				return i;
			}
		}
		throw new ContentStreamException("Inline image data is not ended by EI.");
	}
}
