/*
 * Represents a PDF name by its decoded text: the byte constructor turns #xx escapes into single
 * bytes and reads every byte as one ISO-8859-1 character, and writeTo escapes them again when the
 * object is serialized. Because equals and hashCode use only that text, the shared constants and
 * names parsed from a file can replace each other as map keys and in comparisons. Parsing and then
 * writing reproduces the original bytes, apart from how the escapes are spelled.
 */
package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;

/**
 * A PDF name object (/Name). Names are compared by their decoded text.
 */
public final class PdfName extends PdfObject {

    /**
     * Each constant is its own instance, while parsed names are always new objects, so names must
     * be compared with equals and never with ==.
     */
    public static final PdfName ACRO_FORM = new PdfName("AcroForm");
    public static final PdfName ACTION = new PdfName("Action");
    public static final PdfName ADDITIONAL_ACTIONS = new PdfName("AA");
    public static final PdfName ALL = new PdfName("All");
    public static final PdfName ALTERNATE = new PdfName("Alternate");
    public static final PdfName ANNOT = new PdfName("Annot");
    public static final PdfName ANNOTATION_FLAGS = new PdfName("F");
    public static final PdfName ANNOTATION_NAME = new PdfName("NM");
    public static final PdfName ANNOTS = new PdfName("Annots");
    public static final PdfName ANNOT_DICT_KEY = new PdfName("Perms");
    public static final PdfName APPEARANCE = new PdfName("AP");
    public static final PdfName APPEARANCE_STATE = new PdfName("AS");
    public static final PdfName ASCII85_DECODE = new PdfName("ASCII85Decode");
    public static final PdfName ASCII_HEX_DECODE = new PdfName("ASCIIHexDecode");
    public static final PdfName BACKGROUND = new PdfName("BG");
    public static final PdfName BASE_ENCODING = new PdfName("BaseEncoding");
    public static final PdfName BASE_FONT = new PdfName("BaseFont");
    public static final PdfName BBOX = new PdfName("BBox");
    public static final PdfName BORDER_WIDTH = new PdfName("BorderWidth");
    public static final PdfName BITS_PER_COMPONENT = new PdfName("BitsPerComponent");
    public static final PdfName BITS_PER_SAMPLE = new PdfName("BitsPerSample");
    public static final PdfName BLACK_IS_1 = new PdfName("BlackIs1");
    public static final PdfName BOUNDS = new PdfName("Bounds");
    public static final PdfName BUTTON = new PdfName("Btn");
    public static final PdfName C0 = new PdfName("C0");
    public static final PdfName C1 = new PdfName("C1");
    public static final PdfName CATALOG = new PdfName("Catalog");
    public static final PdfName CCITT_FAX_DECODE = new PdfName("CCITTFaxDecode");
    public static final PdfName CHAR_PROCS = new PdfName("CharProcs");
    public static final PdfName CHOICE = new PdfName("Ch");
    public static final PdfName CID_FONT_TYPE0 = new PdfName("CIDFontType0");
    public static final PdfName CID_FONT_TYPE2 = new PdfName("CIDFontType2");
    public static final PdfName CID_TO_GID_MAP = new PdfName("CIDToGIDMap");
    public static final PdfName CMAP = new PdfName("CMap");
    public static final PdfName CMAP_NAME = new PdfName("CMapName");
    public static final PdfName COLORS = new PdfName("Colors");
    public static final PdfName COLOR_SPACE = new PdfName("ColorSpace");
    public static final PdfName COLUMNS = new PdfName("Columns");
    public static final PdfName CONTACT_INFO = new PdfName("ContactInfo");
    public static final PdfName CONTENTS = new PdfName("Contents");
    public static final PdfName COORDS = new PdfName("Coords");
    public static final PdfName COUNT = new PdfName("Count");
    public static final PdfName CREATION_DATE = new PdfName("CreationDate");
    public static final PdfName CREATOR = new PdfName("Creator");
    public static final PdfName CROP_BOX = new PdfName("CropBox");
    public static final PdfName DATA = new PdfName("Data");
    public static final PdfName DATE = new PdfName("M");
    public static final PdfName DCT_DECODE = new PdfName("DCTDecode");
    public static final PdfName DECODE = new PdfName("Decode");
    public static final PdfName DECODE_PARMS = new PdfName("DecodeParms");
    public static final PdfName DEFAULT_APPEARANCE = new PdfName("DA");
    public static final PdfName DESCENDANT_FONTS = new PdfName("DescendantFonts");
    public static final PdfName DESCRIPTION = new PdfName("TU");
    public static final PdfName DESTOUTPUTPROFILE = new PdfName("DestOutputProfile");
    public static final PdfName DEVICE_CMYK = new PdfName("DeviceCMYK");
    public static final PdfName DEVICE_GRAY = new PdfName("DeviceGray");
    public static final PdfName DEVICE_RGB = new PdfName("DeviceRGB");
    public static final PdfName DIFFERENCES = new PdfName("Differences");
    public static final PdfName DOMAIN = new PdfName("Domain");
    public static final PdfName DP = new PdfName("DP");
    public static final PdfName DR = new PdfName("DR");
    public static final PdfName DW = new PdfName("DW");
    public static final PdfName ENCODE = new PdfName("Encode");
    public static final PdfName ENCODING = new PdfName("Encoding");
    public static final PdfName ENCRYPTION_ENTRY = new PdfName("Encrypt");
    public static final PdfName EXCLUDE = new PdfName("Exclude");
    public static final PdfName EXTEND = new PdfName("Extend");
    public static final PdfName FIELDS = new PdfName("Fields");
    public static final PdfName FIELD_FLAGS = new PdfName("Ff");
    public static final PdfName FIELD_MDP = new PdfName("FieldMDP");
    public static final PdfName FIELD_NAME = new PdfName("T");
    public static final PdfName FIELD_TYPE = new PdfName("FT");
    public static final PdfName FIELD_TYPE_TEXT = new PdfName("Tx");
    public static final PdfName FILTER = new PdfName("Filter");
    public static final PdfName FIRST_CHAR = new PdfName("FirstChar");
    public static final PdfName FLAGS = new PdfName("Flags");
    public static final PdfName FLATE_DECODE = new PdfName("FlateDecode");
    public static final PdfName FONT = new PdfName("Font");
    public static final PdfName FONT_DESCRIPTOR = new PdfName("FontDescriptor");
    public static final PdfName FONT_FILE = new PdfName("FontFile");
    public static final PdfName FONT_FILE2 = new PdfName("FontFile2");
    public static final PdfName FONT_FILE3 = new PdfName("FontFile3");
    public static final PdfName FONT_MATRIX = new PdfName("FontMatrix");
    public static final PdfName FONT_NAME = new PdfName("FontName");
    public static final PdfName FONT_WEIGHT = new PdfName("FontWeight");
    public static final PdfName FORM = new PdfName("Form");
    public static final PdfName FORM_TYPE = new PdfName("FormType");
    public static final PdfName FREE_TEXT = new PdfName("FreeText");
    public static final PdfName FUNCTION = new PdfName("Function");
    public static final PdfName FUNCTIONS = new PdfName("Functions");
    public static final PdfName FUNCTION_TYPE = new PdfName("FunctionType");
    public static final PdfName GROUP = new PdfName("Group");
    public static final PdfName GTS_PDFA1 = new PdfName("GTS_PDFA1");
    public static final PdfName HEIGHT = new PdfName("Height");
    public static final PdfName HIGHLIGHT = new PdfName("Highlight");
    public static final PdfName HORIZONTAL_OFFSET = new PdfName("HorizontalOffset");
    public static final PdfName ID = new PdfName("ID");
    public static final PdfName IDENTITY = new PdfName("Identity");
    /**
     * The hyphen is not a delimiter, so writeTo outputs this name unescaped as /Identity-H.
     */
    public static final PdfName IDENTITY_H = new PdfName("Identity-H");
    public static final PdfName IMAGE = new PdfName("Image");
    public static final PdfName IMAGE_MASK = new PdfName("ImageMask");
    public static final PdfName INCLUDE = new PdfName("Include");
    public static final PdfName INDICES = new PdfName("I");
    public static final PdfName INFO = new PdfName("Info");
    public static final PdfName INHERITED = new PdfName("Inherited");
    public static final PdfName ITALIC_ANGLE = new PdfName("ItalicAngle");
    public static final PdfName JBIG2_DECODE = new PdfName("JBIG2Decode");
    public static final PdfName JBIG2_GLOBALS = new PdfName("JBIG2Globals");
    public static final PdfName JPX_DECODE = new PdfName("JPXDecode");
    public static final PdfName JUSTIFICATION = new PdfName("Q");
    public static final PdfName K = new PdfName("K");
    public static final PdfName KIDS = new PdfName("Kids");
    public static final PdfName LANG = new PdfName("Lang");
    public static final PdfName LAST_CHAR = new PdfName("LastChar");
    public static final PdfName LENGTH = new PdfName("Length");
    public static final PdfName LINE_HEIGHT = new PdfName("LineHeight");
    public static final PdfName LOCATION = new PdfName("Location");
    public static final PdfName LOCK = new PdfName("Lock");
    public static final PdfName LZW_DECODE = new PdfName("LZWDecode");
    public static final PdfName MASK = new PdfName("Mask");
    public static final PdfName MATRIX = new PdfName("Matrix");
    public static final PdfName MAX_LENGTH = new PdfName("MaxLen");
    public static final PdfName MEDIA_BOX = new PdfName("MediaBox");
    public static final PdfName METADATA = new PdfName("Metadata");
    public static final PdfName MISSING_WIDTH = new PdfName("MissingWidth");
    public static final PdfName MODIFICATION_DATE = new PdfName("ModDate");
    public static final PdfName N = new PdfName("N");
    public static final PdfName NAME = new PdfName("Name");
    public static final PdfName NEED_APPEARANCES = new PdfName("NeedAppearances");
    /**
     * N and NORMAL_APPEARANCE hold the same text, so they are equal, share a hash code and find
     * the same dictionary entry.
     */
    public static final PdfName NORMAL_APPEARANCE = new PdfName("N");
    public static final PdfName OFF = new PdfName("Off");
    public static final PdfName ON = new PdfName("On");
    public static final PdfName OPACITY = new PdfName("CA");
    public static final PdfName OPTIONS = new PdfName("Opt");
    public static final PdfName ORDER = new PdfName("Order");
    public static final PdfName OUTPUTCONDITIONIDENTIFIER = new PdfName("OutputConditionIdentifier");
    public static final PdfName OUTPUTINTENT = new PdfName("OutputIntent");
    public static final PdfName OUTPUTINTENTS = new PdfName("OutputIntents");
    public static final PdfName PADDING = new PdfName("Padding");
    public static final PdfName PAGE = new PdfName("Page");
    public static final PdfName PAGES = new PdfName("Pages");
    public static final PdfName PARENT = new PdfName("Parent");
    public static final PdfName PARENT_PAGE = new PdfName("P");
    public static final PdfName PREDICTOR = new PdfName("Predictor");
    public static final PdfName PREV = new PdfName("Prev");
    public static final PdfName PRODUCER = new PdfName("Producer");
    public static final PdfName PROP_BUILD = new PdfName("Prop_Build");
    public static final PdfName QUAD_POINTS = new PdfName("QuadPoints");
    public static final PdfName RANGE = new PdfName("Range");
    public static final PdfName REASON = new PdfName("Reason");
    public static final PdfName RECT = new PdfName("Rect");
    public static final PdfName REFERENCE = new PdfName("Reference");
    public static final PdfName RESOURCES = new PdfName("Resources");
    public static final PdfName ROOT = new PdfName("Root");
    public static final PdfName ROTATE = new PdfName("Rotate");
    public static final PdfName ROWS = new PdfName("Rows");
    public static final PdfName RUN_LENGTH_DECODE = new PdfName("RunLengthDecode");
    public static final PdfName S = new PdfName("S");
    public static final PdfName SHADING_TYPE = new PdfName("ShadingType");
    public static final PdfName SIG_FIELD_KEY = new PdfName("DocMDP");
    public static final PdfName SIG_FLAGS = new PdfName("SigFlags");
    public static final PdfName SIG_REF = new PdfName("SigRef");
    public static final PdfName SIZE = new PdfName("Size");
    public static final PdfName SMASK = new PdfName("SMask");
    public static final PdfName SQUIGGLY = new PdfName("Squiggly");
    public static final PdfName STRIKE_OUT = new PdfName("StrikeOut");
    public static final PdfName STRUCT_PARENT = new PdfName("StructParent");
    public static final PdfName SUBTYPE = new PdfName("Subtype");
    public static final PdfName SUBTYPE1 = new PdfName("Text");
    public static final PdfName SUBTYPE10 = new PdfName("Ink");
    public static final PdfName SUBTYPE11 = new PdfName("Widget");
    public static final PdfName SUBTYPE12 = new PdfName("Caret");
    public static final PdfName SUBTYPE13 = new PdfName("Highlight");
    public static final PdfName SUBTYPE14 = new PdfName("Underline");
    public static final PdfName SUBTYPE15 = new PdfName("Squiggly");
    public static final PdfName SUBTYPE16 = new PdfName("StrikeOut");
    public static final PdfName SUBTYPE17 = new PdfName("Popup");
    public static final PdfName SUBTYPE18 = new PdfName("FileAttachment");
    public static final PdfName SUBTYPE19 = new PdfName("Sound");
    public static final PdfName SUBTYPE2 = new PdfName("Link");
    public static final PdfName SUBTYPE20 = new PdfName("Movie");
    public static final PdfName SUBTYPE21 = new PdfName("Screen");
    public static final PdfName SUBTYPE22 = new PdfName("PrinterMark");
    public static final PdfName SUBTYPE23 = new PdfName("TrapNet");
    public static final PdfName SUBTYPE24 = new PdfName("Watermark");
    /**
     * Digits are written unchanged, so this name is serialized as /3D.
     */
    public static final PdfName SUBTYPE25 = new PdfName("3D");
    public static final PdfName SUBTYPE26 = new PdfName("Redact");
    public static final PdfName SUBTYPE27 = new PdfName("RichMedia");
    public static final PdfName SUBTYPE28 = new PdfName("Projection");
    public static final PdfName SUBTYPE3 = new PdfName("FreeText");
    public static final PdfName SUBTYPE4 = new PdfName("Line");
    public static final PdfName SUBTYPE5 = new PdfName("Square");
    public static final PdfName SUBTYPE6 = new PdfName("Circle");
    public static final PdfName SUBTYPE7 = new PdfName("Polygon");
    public static final PdfName SUBTYPE8 = new PdfName("PolyLine");
    public static final PdfName SUBTYPE9 = new PdfName("Stamp");
    public static final PdfName TEMPLATE = new PdfName("Template");
    public static final PdfName TITLE = new PdfName("Title");
    public static final PdfName TO_UNICODE = new PdfName("ToUnicode");
    public static final PdfName TRANSFORM_METHOD = new PdfName("TransformMethod");
    public static final PdfName TRANSFORM_PARAMS = new PdfName("TransformParams");
    /**
     * The text holds only digits and a period, none of which writeTo escapes, so it is written as
     * /1.2.
     */
    public static final PdfName TRANSFORM_VERSION = new PdfName("1.2");
    public static final PdfName TYPE = new PdfName("Type");
    public static final PdfName TYPE0 = new PdfName("Type0");
    public static final PdfName TYPE3 = new PdfName("Type3");
    public static final PdfName UNDERLINE = new PdfName("Underline");
    public static final PdfName UNENCRYPTED_TYPE = new PdfName("XRef");
    public static final PdfName VALUE = new PdfName("V");
    public static final PdfName VALUES = new PdfName("Values");
    public static final PdfName VERTICAL_OFFSET = new PdfName("VerticalOffset");
    public static final PdfName W = new PdfName("W");
    /**
     * WIDGET and SUBTYPE11 hold the same text, so either one matches a parsed /Widget subtype.
     */
    public static final PdfName WIDGET = new PdfName("Widget");
    public static final PdfName WIDTH = new PdfName("Width");
    public static final PdfName WIDTHS = new PdfName("Widths");
    public static final PdfName XML = new PdfName("XML");
    public static final PdfName XOBJECT = new PdfName("XObject");

    /**
     * Holds the decoded text and never the escaped form, so "A#20B" read from a file is stored as
     * "A B".
     */
    @NotNull
    private final String name;

    /**
     * Creates a name from the bytes following the slash; #xx escapes are decoded.
     */
    public PdfName(byte[] raw) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(raw.length);
        for (int i = 0; i < raw.length; i++) {
            // Decodes an escape only when two hex digits follow the '#'; the i + 2 < length test
            // keeps the lookahead inside the array, and a '#' at the end or followed by non-hex
            // bytes is copied as it stands.
            if (raw[i] == '#' && i + 2 < raw.length && isHex(raw[i + 1]) && isHex(raw[i + 2])) {
                // The two digit bytes are ASCII, so parsing them in base 16 gives one byte value
                // from 0 to 255; "#E9" gives 233.
                out.write(Integer.parseInt(new String(raw, i + 1, 2, StandardCharsets.US_ASCII), 16));
                i += 2;
            } else {
                out.write(raw[i]);
            }
        }
        // ISO-8859-1 turns each byte into exactly one character with the same value, so no byte is
        // lost or merged, and writeTo can recover the same bytes.
        this.name = new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    public PdfName(@NotNull String name) {
        this.name = name;
    }

    private static boolean isHex(byte b) {
        return Character.digit(b, 16) >= 0;
    }

    @NotNull
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        // Equality depends only on the decoded text, so a name parsed from "/A#42" equals new
        // PdfName("AB").
        return o instanceof PdfName && ((PdfName) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        // Escapes are not applied here, so a name containing a space prints as "/A B", while
        // writeTo writes "/A#20B".
        return "/" + name;
    }

    /**
     * Writes the name with a leading slash; delimiters, whitespace, '#' and non-ASCII bytes are
     * written as #xx.
     */
    @Override
    public void writeTo(@NotNull ByteArrayOutputStream ba, EncryptionHandler encryptionHandler) {
        ba.write('/');
        // Text that fits ISO-8859-1 gives one byte per character, which keeps the round trip with
        // the byte constructor exact; other text, which only the String constructor can produce,
        // is written as UTF-8 bytes, and each of these bytes is then escaped.
        for (byte b : name.getBytes(StandardCharsets.ISO_8859_1.newEncoder().canEncode(name)
                ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8)) {
            int c = b & 0xff;
            // Escapes whitespace, control bytes, bytes of 127 and above, '#' itself and the PDF
            // delimiters, so the written name cannot end early or be read as another token; "é"
            // (0xE9) becomes #E9.
            if (c <= 32 || c >= 127 || c == '#' || "()<>[]{}/%".indexOf(c) >= 0) {
                ba.write('#');
                // Character.forDigit returns lowercase letters, so they are made uppercase, giving
                // "#E9" rather than "#e9".
                ba.write(Character.toUpperCase(Character.forDigit(c >> 4, 16)));
                ba.write(Character.toUpperCase(Character.forDigit(c & 15, 16)));
            } else {
                ba.write(c);
            }
        }
    }

    @Override
    public PdfName copy() {
        // The copy holds the same text, so it is equal to the original but is a separate object.
        return new PdfName(name);
    }
}
