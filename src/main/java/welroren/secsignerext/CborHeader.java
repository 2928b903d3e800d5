package welroren.secsignerext;

/**
 * The initial byte of a CBOR data item (RFC 8949): its major type and additional information.
 */
public class CborHeader {

	private static final String[] TYPE_NAMES = { "unsigned integer", "negative integer", "byte string", "text string", "array", "map", "tag",
			"simple value or float" };

	private final int majorType;
	private final int additionalInfo;

	public CborHeader(int initialByte) {
		this.majorType = (initialByte >> 5) & 7;
		this.additionalInfo = initialByte & 0x1f;
	}

	public int getMajorType() {
		return majorType;
	}

	public int getAdditionalInfo() {
		return additionalInfo;
	}

	/** @return the name of the major type, e.g. "byte string" for 2 */
	public static String typeName(int majorType) {
		return majorType >= 0 && majorType < TYPE_NAMES.length ? TYPE_NAMES[majorType] : "unknown type " + majorType;
	}
}
