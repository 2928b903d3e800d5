package welroren.secsignerext;

import java.awt.Font;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

/*** Class for managing PDF font instances, providing access to font properties, embedded fonts ond glyph data. */
public class PdfFont implements FontSource
{
	/** Reference to font rendering context. */
	private static FontRenderContext _renderContext = new FontRenderContext(null, true, true);

	/** Empty area instance for representing the null glyph. */
	private static final Area _emptyArea = new Area();

	/** The name of this PDF font without subset prefix. */
	private String _fontName;

	/** The BaseFont name of this PDF font, including an optional subset prefix. */
	private String _baseFont;

	/** The encoding type of this font: 0 MacRoman, 1 default, 2 WinAnsi, 7 two-byte identity, 8 one-byte identity. */
	private int _encodingType;

	/** An array of glyph names that defines the glyphs of the font. */
	private String[] _glyphNames;

	/** Raw array of bytes of CIDToGIDMap, or null. */
	private byte[] _cidToGidBytes;

	/**
	 * Decoded content streams of the Type3 glyph procedures, keyed by glyph name; null unless the
	 * font is Type3 and has a CharProcs dictionary.
	 */
	private HashMap<String, byte[]> _charProcs;

	/** The type of this font that is declared in the font dictionary. The actual font type of an embedded font may change
	 * this value. */
	private FontType _fontType = FontType.TRUETYPE;

	/** The entry key of the embedded font file in the font descriptor, or null if not available. */
	private PdfName _descriptorKey;

	/** The embedded font instance, or null if none is embedded or it cannot be parsed. */
	private EmbeddedFont _embeddedFont;

	/** True if the embedded font could not be loaded. */
	private boolean _embedFailed;

	/** Raw data of embedded font. */
	private byte[] _fontFileBytes;

	/** An array of glyph indices indexed by the character code, read from an embedded CMap, or null. */
	private int[] _cidToGidMap;

	/** Flag for symbolic font. */
	private boolean _symbolic;

	/** The default width from a CID dictionary. */
	private float _defaultWidth = 1.0f;

	/** The missing width from a font descriptor dictionary. */
	private float _missingWidth = -1;

	/**
	 * Mapping from character codes to Unicode text, read from the ToUnicode stream; null if the
	 * entry is absent or cannot be decoded.
	 */
	private CharMapper _toUnicode;

	/** The font dictionary from the PDF document stream. */
	private PdfDictionary _fontDict;

	/** The font descriptor dictionary from the PDF document, or null. */
	private PdfDictionary _fontDescriptor;

	/** The encoding dictionary, or null. */
	private PdfDictionary _encodingDict;

	/** The dictionary of the embedded font file stream, or null. */
	private PdfDictionary _cidFontDict;

	/** The java.awt.Font instance for this font, or null if not available. */
	private Font _javaFont;

	/** Flag that indicates whether a java.awt.Font is used for this font. */
	private final ThreadLocal<Boolean> _usedJavaFont = ThreadLocal.withInitial(() -> Boolean.FALSE);

	/** A flag indicating whether a CID font is concerned, i.e. character id's are used instead of bytes for rendering. */
	private Boolean _cachedCidFlag;

	/** Flag that indicates whether the embedded font provides glyph outlines. */
	private Boolean _cachedOutlineFlag;

	/** An affine transformation that is applied to glyph definitions in Type3 fonts. */
	private float[] _fontMatrix = { 0.001f, 0, 0, 0.001f, 0, 0 };

	/** An array of glyph widths, indexed by the character code or glyph index, depending on font type. */
	private float[] _widths;

	/** Local cache for Area instances of glyphs. */
	protected Map<Integer, Area> _glyphCache = new ConcurrentHashMap<Integer, Area>(256);

	/** Local cache for Area instances of glyphs that used to java.awt.Font. */
	protected Map<Integer, Area> _javaGlyphCache = new ConcurrentHashMap<Integer, Area>(256);

	/** Local cache for display strings. */
	private Map<Integer, String> _charStringCache = new HashMap<Integer, String>();

	/** Creates a new PDF font from the given document and dictionary instances.
	 * @param document
	 *          The PDF document.
	 * @param dict
	 *          A font dictionary.
	 * @throws ParseException */
	public PdfFont(PdfDocument document, PdfDictionary dict) throws ParseException
	{
		_fontDict = dict;

		// This name is used only for the debug log; loadFontDictionary derives the stored names
		// separately.
		String name;
		if (dict.hasKey(PdfName.BASE_FONT))
			name = ((PdfName) dict.getObject(PdfName.BASE_FONT)).getName();
		else if (dict.hasKey(PdfName.FONT_NAME))
			name = ((PdfName) dict.getObject(PdfName.FONT_NAME)).getName();
		else
			name = dict.getReference().toString();
		Logger.debug("Parse PDF font '" + name + "' with object number " + dict.getObjectNumber());

		// Order matters: loadFontDictionary sets the font type and FontMatrix, and
		// loadType3CharProcs and loadWidths both depend on them.
		loadFontDictionary(document);

		loadType3CharProcs();

		loadWidths(document);

		// A broken ToUnicode map is logged but does not stop the font from being created; display
		// text then falls back to glyph names and codes.
		try
		{
			loadToUnicode(document);
		}
		catch (Exception ex)
		{
			Logger.error("Cannot parse unicode map of font " + _fontName + " from dictionary object " + dict.getObjectNumber());
			Logger.error(ex);
		}

	}

	private final void loadFontDictionary(PdfDocument document) throws ParseException
	{
		// read font name
		PdfName nameObj = _fontDict.getTyped(PdfName.BASE_FONT, PdfName.class);
		String name = null;
		if (nameObj == null)
		{
			PdfName fontNameObj = (PdfName) _fontDict.getObject(PdfName.FONT_NAME);
			if (fontNameObj != null)
				name = fontNameObj.getName();
		}
		else
			name = nameObj.getName();
		if (name != null)
		{
			_baseFont = name;
			// A subset prefix is six characters followed by '+', so "ABCDEF+Helvetica" gives the
			// font name "Helvetica".
			if (_baseFont.indexOf('+') == 6)
				_fontName = _baseFont.substring(7);
			else
				_fontName = _baseFont;
		}
		else
			_fontName = String.valueOf(_fontDict.getObject(PdfName.NAME));

		// read encoding and differences fram optional Encoding dictionary
		_encodingType = 1;
		PdfObject encoding = _fontDict.getResolved(PdfName.ENCODING);
		// A name selects a predefined encoding; a dictionary may name a BaseEncoding and carry
		// Differences. Any other name keeps the default type 1.
		if (encoding != null)
			if (encoding instanceof PdfName)
			{
				PdfName encName = (PdfName) encoding;
				_encodingDict = new PdfDictionary(document);
				_encodingDict.put(PdfName.NAME, encName);

				String encValue = encName.getName();
				if (encValue != null)
				{
					if (encValue.equals("WinAnsiEncoding"))
						_encodingType = 2;
					else if (encValue.equals("MacRomanEncoding"))
						_encodingType = 0;
					else if (encValue.startsWith("Identity"))
						_encodingType = 7;
				}
			}
			else if (encoding instanceof PdfDictionary)
			{
				_encodingDict = (PdfDictionary) encoding;
				PdfObject baseEnc = _encodingDict.getObject(PdfName.BASE_ENCODING);
				if (baseEnc instanceof PdfName)
					switch (((PdfName) baseEnc).getName())
					{
						case "WinAnsiEncoding" :
							_encodingType = 2;
							break;
						case "MacRomanEncoding" :
							_encodingType = 0;
							break;
						case "Identity-H" :
						case "Identity-V" :
							_encodingType = 7;
							break;
					}
			}

		// Differences are applied after the base encoding. An embedded CMap or an identity
		// CMapName then overrides the encoding type.
		if (_encodingDict != null)
		{
			if (_encodingDict.getObject(PdfName.DIFFERENCES) != null)
				readDifferences(document);
			PdfName encodingKind = _encodingDict.getTyped(PdfName.TYPE, PdfName.class);
			if (PdfName.CMAP.equals(encodingKind))
			{ // Reference to embedded CMap
				parseEmbeddedCMap(_encodingDict.getDecodedBytes());
				_encodingType = 7;
			}
			PdfName cmapName = _encodingDict.getTyped(PdfName.CMAP_NAME, PdfName.class);
			// These CMapName values have no hyphen, unlike the Identity-H and Identity-V names
			// checked above.
			if (cmapName != null)
				if (cmapName.getName().equals("IdentityH") || cmapName.getName().equals("IdentityV"))
					_encodingType = 7;
				else if (cmapName.getName().equals("OneByteIdentityH") || cmapName.getName().equals("OneByteIdentityV"))
					_encodingType = 8;
		}
		else
		{
			// Without an Encoding entry, an Identity CIDToGIDMap is taken as a sign of two-byte
			// identity codes.
			PdfObject cidMap = _fontDict.getResolved(PdfName.CID_TO_GID_MAP);
			if (PdfName.IDENTITY.equals(cidMap))
			{
				Logger.warn("Font " + getFontName()
					+ " does not contain an Encoding entry. Assuming 'Identity-H' by CIDToGIDMap value.");
				_encodingDict = new PdfDictionary(document);
				_encodingDict.put(PdfName.NAME, PdfName.IDENTITY_H);
				_encodingType = 7;
			}
		}

		loadCidFontType(_fontDict);

		// if the font has a DescendantFonts array then try to get Encoding and CIDToGIDMap
		// as well as the reference to the embedded font desciptor there
		PdfDictionary currentDict = _fontDict;

		// A descriptor in the font dictionary itself wins. Otherwise the last descendant
		// dictionary that holds a descriptor supplies it, and currentDict ends on the last
		// descendant dictionary, whose Subtype is used below.
		PdfDictionary descriptor = _fontDict.getTyped(PdfName.FONT_DESCRIPTOR, PdfDictionary.class);
		if (descriptor != null)
			_fontDescriptor = descriptor;
		else
		{
			PdfArray descendants = _fontDict.getTyped(PdfName.DESCENDANT_FONTS, PdfArray.class);
			if (descendants != null) // read CIDToGIDMap, data needed when font subtype is CIDFontType2
			{
				for (int index = 0; index < descendants.size(); index++)
				{
					PdfObject2 item = descendants.get(index);
					if (item instanceof PdfReference)
						item = document.getObject(item.getObjectNumber());
					if (item instanceof PdfDictionary)
					{
						currentDict = (PdfDictionary) item;
						loadCidFontType(currentDict);

						PdfDictionary itemDescriptor = currentDict.getTyped(PdfName.FONT_DESCRIPTOR, PdfDictionary.class);
						if (itemDescriptor != null)
							_fontDescriptor = itemDescriptor;
					}
				}
			}
		}

		// get font type and embedded font data when available
		_javaFont = FontFactory.getFont(_fontName, 1);

		if (_fontDescriptor != null)
		{
			PdfObject flags = _fontDescriptor.getObject(PdfName.FLAGS);
			// Bit value 4 of the descriptor Flags marks a symbolic font.
			if (flags instanceof PdfNumber)
				_symbolic = (((PdfNumber) flags).intValue() & 0x4) == 4;

			PdfNumber firstNumber = (PdfNumber) _fontDescriptor.getObject(PdfName.ITALIC_ANGLE);
			// A negative italic angle or a weight of 500 or more adds italic or bold style to the
			// substitute Java font.
			if (firstNumber != null && firstNumber.intValue() < 0)
				applyStyleFlags(Font.ITALIC);

			PdfNumber secondNumber = (PdfNumber) _fontDescriptor.getObject(PdfName.FONT_WEIGHT);
			if (secondNumber != null && secondNumber.intValue() >= 500)
				applyStyleFlags(Font.BOLD);

			_fontType = parseFontType((PdfName) currentDict.getObject(PdfName.SUBTYPE));

			// CIDFontType0 fonts always use two-byte identity codes, overriding the encoding read
			// above.
			if (_fontType == FontType.CIDTYPE0 || _fontType == FontType.CIDTYPE0C)
				_encodingType = 7;

			// Only the first present entry of FontFile, FontFile2 and FontFile3 is used.
			if (_fontDescriptor.getObject(PdfName.FONT_FILE) != null)
				_descriptorKey = PdfName.FONT_FILE;
			else if (_fontDescriptor.getObject(PdfName.FONT_FILE2) != null)
				_descriptorKey = PdfName.FONT_FILE2;
			else if (_fontDescriptor.getObject(PdfName.FONT_FILE3) != null)
				_descriptorKey = PdfName.FONT_FILE3;

			// MissingWidth is truncated to an integer; -1 stays the marker for an absent value.
			PdfObject missingWidthObj = _fontDescriptor.getObject(PdfName.MISSING_WIDTH);
			if (missingWidthObj instanceof PdfNumber)
				_missingWidth = ((PdfNumber) missingWidthObj).intValue();

			if (_descriptorKey != null)
			{
				PdfDictionary fontFile = _fontDescriptor.getTyped(_descriptorKey, PdfDictionary.class);
				if (fontFile != null)
					_cidFontDict = fontFile;
			}
			if (_cidFontDict != null)
			{
				// When it is a name, the Subtype of the embedded stream replaces the type taken
				// from the font dictionary.
				PdfObject subtypeObj = _cidFontDict.getObject(PdfName.SUBTYPE);
				if (subtypeObj instanceof PdfName)
					_fontType = parseFontType((PdfName) subtypeObj);
				try
				{
					// A decoding failure leaves _fontFileBytes null, so loadEmbeddedFont treats
					// the font as not embedded.
					_fontFileBytes = _cidFontDict.getDecodedBytes();
				}
				catch (Exception ex)
				{
					Logger.error(ex, "PDF embedded font could not be read");
				}
			}
		}
		else
		{ // no font descriptor available
			_fontType = detectFontType();
		}

		// FontMatrix replaces the default 0.001 scale; loadWidths runs later and uses it.
		PdfArray fontMatrixArr = _fontDict.getTyped(PdfName.FONT_MATRIX, PdfArray.class);
		if (fontMatrixArr != null)
			_fontMatrix = fontMatrixArr.toFloatArray();
	}

	/** Reads the cidrange and cidchar entries of an embedded CMap into the code to glyph index map. */
	private final void parseEmbeddedCMap(byte[] cmapBytes)
	{
		// One entry per two-byte code; codes that the CMap does not name stay at glyph index 0.
		_cidToGidMap = new int[256 * 256];
		BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(cmapBytes)));
		boolean inRange = false;
		boolean inChar = false;
		while (true)
		{
			String line = null;
			try
			{
				line = reader.readLine();
			}
			catch (Exception ex)
			{} // a read error ends parsing
			if (line == null)
				return;
			// End markers are checked before parsing, so an end line is never read as data.
			if (line.contains("endcodespacerange") || line.contains("endcidrange") || line.contains("endcidchar"))
			{
				inRange = false;
				inChar = false;
			}
			if (inRange || inChar)
			{
				// These delimiters strip hex and array brackets and leave bare numbers.
				StringTokenizer tokenizer = new StringTokenizer(line, " <>[]");
				if (inChar)
				{
					// A cidchar line "<0041> 36" maps hex code 0x41 to decimal CID 36. Lines with
					// any other token count are skipped.
					if (tokenizer.countTokens() == 2)
					{
						int code = Integer.parseInt(tokenizer.nextToken(), 16);
						int cid = Integer.parseInt(tokenizer.nextToken());
						if (code >= 0 && code < _cidToGidMap.length)
							_cidToGidMap[code] = cid;
					}
				}
				else
				{
					// A cidrange line "<0010> <0012> 5" maps codes 16, 17 and 18 to 5, 6 and 7.
					// With brackets, each code instead takes the next token as a hex value.
					boolean isArray = line.indexOf('[') != -1;
					int start = Integer.parseInt(tokenizer.nextToken(), 16);
					int end = Integer.parseInt(tokenizer.nextToken(), 16);
					int value = Integer.parseInt(tokenizer.nextToken(), isArray ? 16 : 10);
					if (start == end)
					{
						if (start >= 0 && start < _cidToGidMap.length)
							_cidToGidMap[start] = value;
					}
					else if (start >= 0)
					{
						int offset = 0;
						// Codes past the end of the table are dropped instead of failing.
						for (int code = start; code < end + 1 && code < _cidToGidMap.length; code++)
						{
							if (isArray)
							{
								if (code != start)
									value = Integer.parseInt(tokenizer.nextToken(), 16);
								_cidToGidMap[code] = value;
							}
							else
							{
								_cidToGidMap[code] = value + offset;
								offset++;
							}
						}
					}
				}
			}
			// Begin markers are checked after parsing, so the marker line itself is not parsed and
			// data starts on the next line.
			if (line.contains("begincidrange"))
			{
				inRange = true;
				continue;
			}
			// Only a begincidchar line switches to single-character mode; codespace ranges are
			// never parsed.
			if (line.contains("begincodespacerange") || !line.contains("begincidchar"))
				continue;
			inChar = true;
		}
	}

	/**
	 * Sets the CID font type from a Subtype. For CIDFontType2 it also keeps the raw CIDToGIDMap
	 * stream, and it throws if that entry is a name other than Identity.
	 */
	private final void loadCidFontType(PdfDictionary dict) throws ParseException
	{
		PdfName subtype = (PdfName) dict.getObject(PdfName.SUBTYPE);
		if (subtype == null)
			return;
		if (PdfName.CID_FONT_TYPE0.equals(subtype))
			_fontType = FontType.CIDTYPE0;
		else if (PdfName.CID_FONT_TYPE2.equals(subtype))
		{
			_fontType = FontType.CIDTYPE2;
			PdfObject map = dict.getResolved(PdfName.CID_TO_GID_MAP);
			if (map != null)
			{
				if (map instanceof PdfName)
				{ // value must be 'Identity', we do not support others
					String mapName = ((PdfName) map).getName();
					if (!"Identity".equals(mapName))
						throw new ParseException("Name value of CIDToGIDMap is " + mapName, 0);
				}
				else // store mapping from character code to font gid
					_cidToGidBytes = ((PdfDictionary) map).getDecodedBytes();
			}
		}
	}

	/**
	 * MMType1 is treated as Type1 and Type4 as Type3. Unknown names throw ParseException.
	 */
	private static FontType parseFontType(PdfName nameObj) throws ParseException
	{
		switch (nameObj.getName())
		{
			case "TrueType" :
				return FontType.TRUETYPE;
			case "Type0" :
				return FontType.TYPE0;
			case "Type1" :
			case "MMType1" :
				return FontType.TYPE1;
			case "Type1C" :
				return FontType.TYPE1C;
			case "Type3" :
			case "Type4" :
				return FontType.TYPE3;
			case "CIDFontType0" :
				return FontType.CIDTYPE0;
			case "CIDFontType0C" :
				return FontType.CIDTYPE0C;
			case "CIDFontType2" :
				return FontType.CIDTYPE2;
			case "OpenType" :
				return FontType.OPENTYPE;
			default :
				throw new ParseException("unknown type of font: " + nameObj, 0);
		}
	}

	/** Returns the PDF name of a given font type instance. */
	public static String fontTypeName(FontType fontType)
	{
		switch (fontType)
		{
			case TRUETYPE :
				return "TrueType";
			case TYPE0 :
				return "Type0";
			case TYPE1 :
				return "Type1";
			case TYPE1C :
				return "Type1C";
			case TYPE3 :
				return "Type3";
			case CIDTYPE0 :
				return "CIDFontType0";
			case CIDTYPE0C :
				return "CIDFontType0C";
			case CIDTYPE2 :
				return "CIDFontType2";
			case OPENTYPE :
				return "OpenType";
			default :
				return "Unknown Font: " + fontType;
		}
	}

	/** Returns true if the given font type might contain glyph outlines, defined as a vector graphics. */
	public static boolean hasGlyphOutlines(FontType fontType)
	{
		// Type0, Type3, OpenType and CIDFontType0 give false.
		return fontType == FontType.TYPE1 ||
			fontType == FontType.TYPE1C || fontType == FontType.TRUETYPE || fontType == FontType.CIDTYPE0C
			|| fontType == FontType.CIDTYPE2;
	}

	/**
	 * A number sets the current code, and each following name is assigned to that code and
	 * advances it. For example, [32 /space /exclam] sets codes 32 and 33. Names for codes outside
	 * 0..255 are skipped.
	 */
	private final void readDifferences(PdfDocument document) throws ParseException
	{
		PdfArray differences = _encodingDict.getTyped(PdfName.DIFFERENCES, PdfArray.class);
		if (differences != null)
		{
			_glyphNames = new String[256];
			int code = 0;
			for (PdfObject2 item : differences)
			{
				if (item instanceof PdfNumber)
					code = ((PdfNumber) item).intValue();
				else if (item instanceof PdfName)
				{
					if (code >= 0 && code < _glyphNames.length)
						_glyphNames[code] = ((PdfName) item).getName();
					code++;
				}
			}
		}
	}

	private final void loadType3CharProcs() throws ParseException
	{
		// Relies on _fontType having been set by loadFontDictionary.
		if (_fontType != FontType.TYPE3)
			return;

		PdfDictionary charProcDict = _fontDict.getTyped(PdfName.CHAR_PROCS, PdfDictionary.class);
		if (charProcDict != null)
		{
			_charProcs = new HashMap<String, byte[]>();
			for (PdfName key : charProcDict.getEntries().keySet())
			{
				PdfObject value = charProcDict.getResolved(key);
				_charProcs.put(key.getName(), ((PdfDictionary) value).getDecodedBytes());
			}
		}
	}

	private final void loadWidths(PdfDocument document) throws ParseException
	{
		// read range of defined character codes from font dictionary
		int firstChar = 1;
		PdfInteger firstCharObj = (PdfInteger) _fontDict.getObject(PdfName.FIRST_CHAR);
		if (firstCharObj != null)
			firstChar = firstCharObj.intValue();

		int lastChar = 1;
		PdfInteger lastCharObj = (PdfInteger) _fontDict.getObject(PdfName.LAST_CHAR);
		if (lastCharObj != null)
			lastChar = lastCharObj.intValue() + 1;

		// read widths directly from font dictionary
		PdfArray widthsArr = _fontDict.getTyped(PdfName.WIDTHS, PdfArray.class);
		if (widthsArr != null)
		{
			// Simple fonts use one-byte codes; -1 marks a code without a width.
			_widths = new float[256];
			Arrays.fill(_widths, -1);

			// With FontMatrix value a, Type3 widths become w * |a| and others become w * a. The
			// default 0.001 turns 500 into 0.5; a Type3 value of 0.01 turns 50 into 0.5.
			final float scale = Math.abs(1 / _fontMatrix[0]);
			int arrIndex = 0;
			for (int code = firstChar; code < lastChar && arrIndex < widthsArr.size(); code++, arrIndex++)
			{
				float w = (float) ((PdfNumber) widthsArr.get(arrIndex)).doubleValue();
				float width;
				if (_fontType == FontType.TYPE3)
					width = w / scale;
				else
					width = w * _fontMatrix[0];
				if (code >= 0 && code < _widths.length)
					_widths[code] = width;
			}

			// When Widths exists, the descendant W array is not consulted.
			return;
		}

		// otherwise read widths from /W entry in descendant font dict. (widths are in thousandths of text space)
		_widths = new float[256 * 256];
		Arrays.fill(_widths, -1);

		PdfArray descendants = _fontDict.getTyped(PdfName.DESCENDANT_FONTS, PdfArray.class);
		if (descendants == null)
			return;
		// Only the first descendant font supplies DW and W.
		PdfObject2 first = descendants.get(0);
		if (first instanceof PdfReference)
			first = document.getObject(first.getObjectNumber());
		if (!(first instanceof PdfDictionary))
			throw new ParseException("wrong type of CID dictionary: " + PdfObject2.typeName(first), 1);

		PdfDictionary cidFont = (PdfDictionary) first;

		// read entry for default char width
		PdfNumber dw = cidFont.getTyped(PdfName.DW, PdfNumber.class);
		// DW 1000 gives a default width of 1.0.
		if (null != dw)
			_defaultWidth = dw.intValue() / 1000.0f;

		// read array with char widths
		PdfArray wArr = cidFont.getTyped(PdfName.W, PdfArray.class);
		if (wArr == null)
			return;
		// W holds groups "c [w1 w2 ...]" for consecutive codes from c, or "cfirst clast w" for one
		// width over a range. [10 [500 600] 20 25 300] sets codes 10 and 11 to 0.5 and 0.6, and 20
		// through 25 to 0.3.
		int index = 0;
		while (index < wArr.size())
		{
			int start = ((PdfInteger) wArr.get(index++)).intValue();
			PdfObject2 second = wArr.get(index++);
			if (second instanceof PdfReference)
				second = document.getObject(second.getObjectNumber());
			if (second instanceof PdfInteger)
			{
				int end = ((PdfNumber) second).intValue();
				float w = (float) (((PdfNumber) wArr.get(index++)).doubleValue() / 1000.0);
				for (int code = Math.max(start, 0); code <= end && code < _widths.length; code++)
					_widths[code] = w;
			}
			else
			{
				PdfArray list = (PdfArray) second;
				for (int code = 0; code < list.size(); code++)
				{
					PdfNumber entry = (PdfNumber) list.get(code);
					int target = start + code;
					if (target >= 0 && target < _widths.length)
						_widths[target] = (float) (entry.doubleValue() / 1000.0);
				}
			}
		}
	}

	private final void loadToUnicode(PdfDocument document) throws ParseException
	{
		PdfObject toUnicodeRef = _fontDict.getObject(PdfName.TO_UNICODE);
		if (null == toUnicodeRef)
			return;
		// Only an indirect reference is accepted; an inline value is ignored with a warning.
		if (!(toUnicodeRef instanceof PdfReference))
		{
			Logger.warn("ToUnicode entry of font ignored, since it is no obj ref.");
			return;
		}

		PdfDictionary stream = (PdfDictionary) document.getObject(((PdfReference) toUnicodeRef).getObjectNumber());
		byte[] bytes;
		try
		{
			bytes = stream.getDecodedBytes();
		}
		catch (Exception ex)
		{
			// An undecodable stream leaves _toUnicode null, so getToUnicodeChar returns null.
			return;
		}
		_toUnicode = new CharMapper(bytes);
	}

	/** Returns true if the current font contains an embedded font. */
	public boolean isEmbedded()
	{
		// note: The embedded font will be loaded when accessed the first time.
		return loadEmbeddedFont() != null;
	}

	/** Parses and sets the embedded font. */
	private final EmbeddedFont loadEmbeddedFont()
	{
		// Parsing happens at most once. A successful result is kept, and a failure sets
		// _embedFailed, so later calls return null without retrying.
		if (_embeddedFont != null || _fontFileBytes == null || _embedFailed)
			return _embeddedFont;

		Logger.debug("Read embedded definition for: " + getFontName() + " in " + _descriptorKey + " of type "
			+ fontTypeName(_fontType) + " of font obj " + _fontDict.getObjectNumber());

		boolean hasEncoding = _fontDict.getObject(PdfName.ENCODING) != null
			|| _fontDict.getObject(PdfName.BASE_ENCODING) != null;

		try
		{
			_embeddedFont = EmbeddedFont.create(this, _fontType, hasEncoding, _encodingType, _symbolic, _descriptorKey,
				_fontFileBytes);
		}
		catch (Exception ex)
		{
			Logger.error(ex, "Could not parse embedded font file of type " + fontTypeName(_fontType));
			_embedFailed = true;
		}
		return _embeddedFont;
	}

	/** Returns the type of this font. */
	public FontType getFontType()
	{
		return _fontType;
	}

	/** Returns the name of this font. */
	public String getFontName()
	{
		return _fontName;
	}

	/** Returns the value with the given key from the embedded font file dictionary, or null if there is none. */
	public PdfObject2 getCidFontEntry(PdfName key)
	{
		if (_cidFontDict == null)
			return null;
		return _cidFontDict.getObject(key);
	}

	private final FontType detectFontType()
	{
		PdfName subtype = (PdfName) _fontDict.getObject(PdfName.SUBTYPE);
		if (subtype == null)
			return _fontType;
		if (PdfName.CID_FONT_TYPE0.equals(subtype))
			return FontType.CIDTYPE0;
		else if (PdfName.TYPE0.equals(subtype))
			return FontType.TYPE0;
		else if (PdfName.TYPE3.equals(subtype))
			return FontType.TYPE3;
		else
			return _fontType;
	}

	@Override
	public String toString()
	{
		// isEmbedded loads the embedded font, so printing parses it if that has not happened yet.
		return _fontName + " (type=" + fontTypeName(getFontType()) + " emb=" + isEmbedded() + ")";
	}

	/** Returns the encoding type of this font. */
	public int getEncodingType()
	{
		return _encodingType;
	}

	/** Sets the affin transformation matric that is used by Type3 fonts. */
	public void setFontMatrix(double[] values)
	{
		// Values are accepted only as a full set of six; anything else leaves the matrix
		// unchanged. The array is updated in place, so an array returned by getFontMatrix sees the
		// change.
		if (values == null || values.length != _fontMatrix.length)
			return;

		int min = Math.min(values.length, 6);
		for (int index = 0; index < min; index++)
			_fontMatrix[index] = (float) values[index];
	}

	public float getFontMatrixValue(int index)
	{
		return _fontMatrix[index];
	}

	/** Returns true if the font contains CID values. */
	public boolean isCidFont()
	{
		// Computed once. When an embedded font loads, that font decides; otherwise the three CID
		// font types decide.
		if (_cachedCidFlag == null)
		{
			EmbeddedFont embedded = loadEmbeddedFont();
			if (embedded != null)
				_cachedCidFlag = embedded.isEmbedded();
			else
				_cachedCidFlag = _fontType == FontType.CIDTYPE0 || _fontType == FontType.CIDTYPE0C
					|| _fontType == FontType.CIDTYPE2;
		}
		return _cachedCidFlag;
	}

	/** Returns true if the font encoding is a two-byte identity encoding. */
	public boolean isIdentityEncoding()
	{
		return _encodingType == 7;
	}

	/** Returns a glyph of the character with the given string code. A copy of the internal glyph description is returned,
	 * so that the returned reference can be modified. The method also returns a glyph area for TTF fonts that define the
	 * text value directly. All implemented fonts types must provide a glyph entry via &lt;AWT> API or via the font
	 * program.
	 * @param code
	 * @return A glyph area, or an empty area if the font glyph is not available. */
	public Area getGlyphOutline(int code)
	{
		// The per-thread flag is reset on every call, so isUsedJavaFont reports on this thread's
		// most recent call only.
		_usedJavaFont.set(Boolean.FALSE);

		// Lock-free lookups come first. Clones keep callers from altering cached areas.
		Area cached = _glyphCache.get(code);
		if (cached != null)
			return (Area) cached.clone();
		cached = _javaGlyphCache.get(code);
		if (cached != null)
		{
			_usedJavaFont.set(Boolean.TRUE);
			return (Area) cached.clone();
		}

		// The lock makes each glyph get built once. The caches are checked again because another
		// thread may have filled them while this one waited.
		synchronized (this)
		{
			// in case the glyph has been added while waiting for synchronization
			cached = _glyphCache.get(code);
			if (cached != null)
				return (Area) cached.clone();
			cached = _javaGlyphCache.get(code);
			if (cached != null)
			{
				_usedJavaFont.set(Boolean.TRUE);
				return (Area) cached.clone();
			}

			// The outline is looked up by glyph index, while both caches are keyed by character
			// code.
			int gid = mapCidToGid(code);
			String glyphName = getGlyphName(gid);
			String displayChar = getDisplayChar(code);
			if (displayChar == null)
			{
				Logger.warn("No display character found for character with ID '" + code + "'.");
				// The cast keeps only the low 16 bits of the code.
				displayChar = Character.toString((char) code);
			}

			EmbeddedFont embedded = loadEmbeddedFont();
			// With an embedded font there is no Java font fallback. A missing glyph gives the
			// empty area, which is not cached.
			if (embedded != null)
			{
				Area glyph = embedded.getGlyphOutline(gid, displayChar, glyphName, _glyphNames != null);
				if (glyph != null)
				{
					final Area glyphCopy = (Area) glyph.clone();
					_glyphCache.put(code, glyphCopy);
					return (Area) glyphCopy.clone();
				}
				return new Area();
			}

			if (_javaFont == null)
			{
				Logger.warn("No java font instance exists for PDF font '" + _fontName + "'.");
				return new Area();
			}

			// In ZapfDingbats the code for '4' is a check mark, so U+2714 is substituted for the
			// Java font.
			if (_javaFont.getName().equals("ZapfDingbats") && displayChar.equals("4"))
				displayChar = "\u2714";

			_usedJavaFont.set(Boolean.TRUE);
			GlyphVector vector = _javaFont.createGlyphVector(_renderContext, displayChar);

			if (vector == null)
				return new Area();

			Shape outline = vector.getOutline();
			Area glyph = new Area(outline);
			// Outlines that reach left of 0 are shifted so their left bound lies at x = 0.
			double originX = outline.getBounds2D().getX();
			if (originX < 0)
				glyph.transform(AffineTransform.getTranslateInstance(-originX, 0));

			final Area glyphCopy = (Area) glyph.clone();
			_javaGlyphCache.put(code, glyphCopy);
			return (Area) glyphCopy.clone();
		}
	}

	/** Returns the width of the embedded glyph with the given character id. */
	public float getGlyphWidth(int code)
	{
		// note: the returned width value is in text space units.
		int mapped = mapCodeToGid(code);
		// A negative glyph index from the map falls back to the code itself.
		if (mapped < 0)
			mapped = code;

		float width = -1;
		if (_widths != null && mapped < _widths.length)
			width = _widths[mapped];

		// Both -1 (unset) and 0 count as missing. CID fonts then take DW; other fonts ask the Java
		// font metrics, then MissingWidth, then 0.45.
		if (width == -1 || width == 0)
		{
			if (isCidFont())
				return _defaultWidth;

			// width of single char (use Java API for non-embedded font)
			width = FontFactory.getCharWidth(_fontName, getJavaStyle(), code);

			if (_widths != null && mapped < _widths.length)
				_widths[mapped] = width;

			// MissingWidth is scaled by FontMatrix, so 250 with the default matrix gives 0.25.
			if (width == -1)
				// return width given in font descriptor as default.
				if (_missingWidth == -1)
					return 0.45f; // define a default width if nothing else is found.
				else
				{
					// scale the width of the embedded font to default matrix applied on Td.
					width = _missingWidth * _fontMatrix[0];
					if (_widths != null && code < _widths.length)
						_widths[code] = width;
				}
		}
		return width;
	}

	/** Encodes a given string to hex, with respect to whether it is a CID font or not. */
	public String encodeString(String text)
	{
		return HexString.encodeHex(text, isCidFont());
	}

	/** Returns the glyph id of the embedded font that corresponds to the code of a character of text that is displayed.
	 * The CIDToGIDMap is used if present, else the CMap mapping, else the code itself is returned. */
	private final int mapCidToGid(int cid)
	{
		if (null != _cidToGidBytes)
		{
			// CID n uses bytes 2n and 2n+1, big-endian, so bytes 0x01 0x02 give glyph 258. CIDs
			// beyond the map give -1.
			if (2 * cid + 1 >= _cidToGidBytes.length)
			{
				Logger.warn("CID " + cid + " is too large for cidToGidMap of " + _cidToGidBytes.length + " bytes.");
				return -1;
			}
			return ((_cidToGidBytes[2 * cid] & 0xff) << 8) | (_cidToGidBytes[2 * cid + 1] & 0xff);
		}
		if (_cidToGidMap != null)
			return _cidToGidMap[cid];
		return cid;
	}

	/** Maps a code read from the pdf text to a gid by the embedded CMap, if any. Used for getGlyphWidth(). */
	public int mapCodeToGid(int code)
	{
		if (_cidToGidMap != null)
			return _cidToGidMap[code];
		return code;
	}

	/** Returns the character at the given code index that should be displayed.
	 * @param code
	 *          The code of the character that is currently processed */
	public String getDisplayChar(int code)
	{
		String cached = _charStringCache.get(code);
		if (cached != null)
			return cached;

		// For CID fonts the order is ToUnicode, then glyph names, then the mapped glyph index as a
		// character. Simple fonts convert the glyph name to text. Every result, fallbacks
		// included, is cached per code.
		if (isCidFont())
		{
			// if a toUnicode map is available, then use it
			String unicode = getToUnicodeChar(code);
			if (unicode != null)
			{
				_charStringCache.put(code, unicode);
				return unicode;
			}

			if (_glyphNames != null)
			{
				_charStringCache.put(code, _glyphNames[code]);
				return _glyphNames[code];
			}

			// use the mapped glyph index as character
			if (_cidToGidMap != null && code < _cidToGidMap.length)
			{
				_charStringCache.put(code, String.valueOf((char) _cidToGidMap[code]));
				return String.valueOf((char) _cidToGidMap[code]);
			}
		}
		else
		{
			String glyph = getGlyphName(code);
			if (glyph != null)
			{
				String converted = FontWidths.glyphNameToText(glyph);
				if (converted != null)
				{
					_charStringCache.put(code, converted);
					return converted;
				}
			}
		}

		// Codes below 32 that found no other text display as a space.
		if (code < 32)
		{
			_charStringCache.put(code, " "); // control characters are displayed as white space
			return " ";
		}

		_charStringCache.put(code, String.valueOf((char) code));
		return String.valueOf((char) code);
	}

	/** Returns a byte array with the PDF code of a single character proc. */
	public byte[] getCharProc(int code)
	{
		if (_glyphNames != null)
		{
			String name = _glyphNames[code];
			if (_charProcs != null)
				return _charProcs.get(name);
		}
		return null;
	}

	/** Returns the name of the glyph that defines the given character.
	 * @param code
	 *          The character code refers to the index in the document stream. */
	public final String getGlyphName(int code)
	{
		// try the custom glyph name array, e.g. from Differences array
		if (_glyphNames != null && code < _glyphNames.length)
		{
			String glyph = _glyphNames[code];
			if (glyph != null)
				return glyph;
		}

		String name = null;

		// if the font is embedded, then try to get the glyph name from this font.
		if (isEmbedded())
			try
			{
				// An out-of-range code is logged and falls through to the encoding table.
				name = getEmbeddedGlyphName(code);
			}
			catch (ArrayIndexOutOfBoundsException ex)
			{
				Logger.error(ex);
			}

		if (name == null) // try to get the name by the given encoding
			name = FontWidths.glyphNameForCode(code, _encodingType);

		// An unknown name or .notdef becomes "space". For WinAnsi codes above 40, code 173 gives
		// "hyphen" and every other code gives "bullet".
		if (name == null || name.equals(".notdef"))
		{
			name = "space";
			if (code > 40 && _encodingType == 2)
				if (code == 173)
					return "hyphen";
				else
					return "bullet";
		}

		return name;
	}

	/** Sets a custom glyph name for the character with the given character code, unless one is already set.
	 * @param code
	 *          The character code on which operation is performed.
	 * @param name
	 *          The new glyph name for given character.
	 * @param twoByte
	 *          Flag that indicates whether character codes are lengh of one or two bytes, i.e. maximal value of code is 256 or
	 *          65536. */
	public final void setGlyphName(int code, String name, boolean twoByte)
	{
		// The array size is fixed by the first call. The first name set for a code wins.
		if (_glyphNames == null)
			_glyphNames = new String[twoByte ? 256 * 256 : 256];
		if (_glyphNames[code] == null)
			_glyphNames[code] = name;
	}

	public String getToUnicodeChar(int code)
	{
		if (_toUnicode != null)
			return _toUnicode.lookup(code);
		return null;
	}

	/** Sets the java.awt.Font to a new instance that is derived from the current instance with additional style attribute.
	 * Can be used when Bold or Italic view of the text is required, but cannot be achieved with BaseFont alone. */
	public void applyStyleFlags(int style)
	{
		// Only BOLD or ITALIC alone is accepted, and styles accumulate, so both calls give a bold
		// italic font.
		if (_javaFont != null && (style == Font.BOLD || style == Font.ITALIC))
		{
			int newStyle = _javaFont.getStyle() | style;
			_javaFont = _javaFont.deriveFont(newStyle);
		}
	}

	/** Returns the style constants from the associated java.awt.Font instance. Used to check for Italic or Bold flags. */
	public int getJavaStyle()
	{
		if (_javaFont == null)
			return Font.PLAIN;
		return _javaFont.getStyle();
	}

	public boolean isUsedJavaFont()
	{
		return _usedJavaFont.get();
	}

	/** Returns a glyph name from the embedded font, or null if there is none. */
	public String getEmbeddedGlyphName(int code)
	{
		EmbeddedFont embedded = loadEmbeddedFont();
		// A glyph name array in the embedded font takes precedence over its glyph map.
		if (embedded != null)
			if (embedded.glyphNames != null)
				return embedded.glyphNames[code];
			else if (embedded.glyphMap != null)
				return embedded.glyphMap.get(code);
		return null;
	}

	/** Returns true if the embedded font of this font provides glyph outlines. */
	public boolean isOutlineFont()
	{
		// Computed once; false when no embedded font loads.
		if (_cachedOutlineFlag == null)
		{
			EmbeddedFont embedded = loadEmbeddedFont();
			_cachedOutlineFlag = embedded != null && hasGlyphOutlines(embedded.getType());
		}
		return _cachedOutlineFlag;
	}

	public float[] getFontMatrix()
	{
		return _fontMatrix;
	}
}
