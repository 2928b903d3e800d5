/*
 * Decodes BER or DER bytes into ASN.1 objects. Every public read method goes through readValue,
 * which parses the identifier and length octets. It then hands universal content to create,
 * context-specific content to ASN1TaggedObject and other classes to Raw. create and readValue call
 * each other to decode the elements of sequences, sets and constructed strings. Indefinite-length
 * values are rebuilt by encoding each part again until an end-of-contents marker appears. Runtime
 * failures, such as empty boolean content, are turned into a ParseException with offset 0.
 */
package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;

/**
 * Reads ASN.1 values from BER/DER encodings into {@link ASN1Object}s.
 */
public final class AsnReader {

    private AsnReader() {
    }

    /** Reads the value at the start of the bytes; bytes after it are ignored. */
    public static ASN1Object read(byte[] encoded) throws ParseException {
        try {
            // The array length caps the declared length, so a header that claims more bytes than
            // the array holds fails at once. An IOException becomes a ParseException.
            return read(new ByteArrayInputStream(encoded), encoded.length);
        } catch (IOException e) {
            throw new ParseException(e.getMessage(), 0);
        }
    }

    /** Reads one value from the stream. */
    public static ASN1Object read(InputStream in) throws IOException, ParseException {
        // The cap is the largest int, and a truncated stream is still caught by the length check
        // in readValue.
        return read(in, Integer.MAX_VALUE);
    }

    /**
     * Reads one value from the stream.
     *
     * @param maxLength the most bytes the value may take
     */
    public static ASN1Object read(InputStream in, int maxLength) throws IOException, ParseException {
        try {
            return readValue(in, maxLength);
        } catch (RuntimeException e) {
            throw new ParseException("Invalid ASN.1 encoding: " + e, 0);
        }
    }

    private static ASN1Object readValue(InputStream in, int maxLength) throws IOException, ParseException {
        int ident = in.read();
        if (ident < 0) {
            throw new ParseException("Unexpected end of ASN.1 data", 0);
        }
        // The low five bits hold the tag number. The value 0x1f means the number follows in
        // high-tag form, seven bits per byte, with bit 8 set on every byte but the last. For
        // example, 0x1f 0x81 0x01 gives 1, then 1<<7|1 = 129.
        int tagNo = ident & 0x1f;
        if (tagNo == 0x1f) {
            tagNo = 0;
            int b;
            do {
                b = readByte(in);
                tagNo = (tagNo << 7) | (b & 0x7f);
            } while ((b & 0x80) != 0);
        }
        int len = readByte(in);
        byte[] content;
        boolean constructed = (ident & 0x20) != 0;
        // The length byte 0x80 marks the indefinite form. Parts are read recursively until
        // readValue returns null for end-of-contents, and each part is encoded into content again.
        // Every part gets the same maxLength.
        if (len == 0x80) {
            if (!constructed) {
                throw new ParseException("Indefinite length on a primitive value", 0);
            }
            ByteArrayOutputStream parts = new ByteArrayOutputStream();
            while (true) {
                ASN1Object part = readValue(in, maxLength);
                if (part == null) {
                    break;
                }
                part.encode(parts);
            }
            content = parts.toByteArray();
        } else {
            // In the long form, the low seven bits count the length bytes that follow. For
            // example, 0x82 0x01 0x00 gives 256. More than four bytes cannot fit in an int.
            if (len > 0x80) {
                int n = len & 0x7f;
                if (n > 4) {
                    throw new ParseException("ASN.1 length too large", 0);
                }
                len = 0;
                for (int i = 0; i < n; i++) {
                    len = (len << 8) | readByte(in);
                }
            }
            // A four-byte length whose top bit is set wraps to a negative value, which is rejected
            // here along with any length above maxLength.
            if (len < 0 || len > maxLength) {
                throw new ParseException("ASN.1 length " + len + " exceeds the data", 0);
            }
            // readNBytes returns fewer bytes at the end of the stream, so the length comparison
            // below detects truncated input.
            content = in.readNBytes(len);
            if (content.length != len) {
                throw new ParseException("Unexpected end of ASN.1 data", 0);
            }
        }
        // Identifier 0 with empty content is the end-of-contents marker, and returning null ends
        // the indefinite loop. At top level, the public read methods then return null.
        if (ident == 0 && content.length == 0) {
            return null; // end-of-contents of an indefinite length
        }
        // Bits 7 and 8 give the class: universal goes to create, context-specific (0x80) to a
        // tagged object, and application or private to Raw.
        switch (ident & 0xc0) {
            case 0x00:
                return create(tagNo, constructed, content);
            case 0x80:
                return new ASN1TaggedObject(tagNo, constructed, content);
            default:
                return new Raw(ident, tagNo, content);
        }
    }

    private static int readByte(InputStream in) throws IOException, ParseException {
        int b = in.read();
        if (b < 0) {
            throw new ParseException("Unexpected end of ASN.1 data", 0);
        }
        return b;
    }

    /** Builds the universal type with the given tag number from its content octets. */
    static ASN1Object create(int tagNo, boolean constructed, byte[] content) throws ParseException {
        try {
            // A constructed encoding of any tag other than SEQUENCE (16) or SET (17) is read as a
            // segmented string. The content bytes of each segment are joined and then decoded in
            // primitive form.
            if (constructed && tagNo != 16 && tagNo != 17) {
                // constructed form of a string type: concatenate the segments
                ByteArrayInputStream in = new ByteArrayInputStream(content);
                ByteArrayOutputStream joined = new ByteArrayOutputStream();
                while (in.available() > 0) {
                    joined.write(readValue(in, content.length).getContentBytes());
                }
                return create(tagNo, false, joined.toByteArray());
            }
            switch (tagNo) {
                case 1:
                    // Any nonzero first byte means true. Empty content throws, and the catch below
                    // turns that into a ParseException.
                    return ASN1Boolean.valueOf(content[0] != 0);
                case 2:
                    // The content is read as a big-endian two's-complement number, so the single
                    // byte 0xff gives -1.
                    return new ASN1Integer(new BigInteger(content));
                case 3:
                    return new ASN1BitString(content);
                case 4:
                    return new ASN1OctetString(content);
                case 5:
                    return ASN1Null.INSTANCE;
                case 6:
                    return ObjectIdentifier.fromContent(content);
                case 10:
                    return new ASN1Enumerated(new BigInteger(content));
                case 12:
                    return new Asn1Utf8String(new String(content, StandardCharsets.UTF_8));
                case 16:
                case 17:
                    // Elements are parsed one after another until the content is used up, and each
                    // is limited to the content length. The argument is true for SEQUENCE and
                    // false for SET.
                    ASN1Sequence seq = new ASN1Sequence(tagNo == 16);
                    ByteArrayInputStream in = new ByteArrayInputStream(content);
                    while (in.available() > 0) {
                        seq.add(readValue(in, content.length));
                    }
                    return seq;
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 26:
                    // These one-byte string types keep their own tag, so they encode back under
                    // the tag they were read with.
                    return new Asn1Ia5Text(content, (byte) tagNo);
                case 23:
                case 24:
                    // Tag 23 is UTCTime and tag 24 is GeneralizedTime.
                    return Asn1Time.parse(content, tagNo == 23);
                default:
                    // An unknown universal tag keeps class bits 0 and its content exactly as read.
                    return new Raw(0, tagNo, content);
            }
        } catch (IOException | RuntimeException e) {
            throw new ParseException("Invalid ASN.1 value with tag " + tagNo + ": " + e, 0);
        }
    }

    /** A value of a type without its own class, kept as read. */
    private static final class Raw extends ASN1Object {

        private final int ident;

        private final int tagNo;

        private final byte[] content;

        Raw(int ident, int tagNo, byte[] content) {
            // Only the class and constructed bits are kept. The tag number is stored separately,
            // and both are passed to writeTlv when encoding.
            this.ident = ident & 0xe0;
            this.tagNo = tagNo;
            this.content = content;
        }

        @Override
        public void encode(OutputStream out) throws IOException {
            writeTlv(out, ident, tagNo, content);
        }
    }
}
