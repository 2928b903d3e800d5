package welroren.secsignerext;

/** The PDF definition of font types. */
public enum FontType
{
	/** Type0 font. */
	TYPE0(0),

	/** PostScript Type 1 font. */
	TYPE1(1),

	/** TrueType font. */
	TRUETYPE(2),

	/** Type 3 user-defined font. */
	TYPE3(3),

	/** CIDFontType0 font. */
	CIDTYPE0(4),

	/** CIDFontType2 font. */
	CIDTYPE2(5),

	/** Compact type 1 font. */
	TYPE1C(6),

	/** CID font embedded within CFF. */
	CIDTYPE0C(7),

	/** OpenType font. */
	OPENTYPE(8);

	/** Unique integer code of a given font type. */
	public final int code;

	/**
	 * Codes match the declaration order 0 to 8, so inserting a constant shifts ordinal() but not
	 * code.
	 */
	private FontType(int code)
	{
		this.code = code;
	}
}
