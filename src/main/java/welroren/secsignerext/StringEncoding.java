package welroren.secsignerext;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * A String can have different encodings.
 <ul>
 <li>TEXT - if all characters can be represented with the PDFDocEncoding, they are encoded with that encoding, otherwise the text is encoded as UTF-16BE and a BOM is added if missing
 <li>ASCII - the string is encoded with US_ASCII.
 <li>BYTE - the string is encoded as UTF-8; bytes are decoded with {@link HexUtil}.
 </ul>
 */
public enum StringEncoding {
    /** general purpose string - might contain non-ASCII characters - will be encoded as UTF-16BE if necessary */
    TEXT {
        /**
         <p>
         If the characters can be represented with the PDFDocEncoding, they will be encoded with it.
         </p>
         <p>
         Otherwise the string is serialized as UTF-16BE, starting with a BOM.
         </p>
         @param s java String to serialize - may contain non-Latin-1 characters.
         @return the encoded bytes
         */
        @Override
        final byte[] encode(@NotNull String   s) {
            // Text that fits PDFDocEncoding stays single-byte. UTF-16BE is used only when some
            // character does not fit. A null string throws NullPointerException here.
            if (isPdfDocEncodable(s)) {
                return s.getBytes(new PdfCharset());
            } else {
                // UTF-16BE
                return addBomIfMissing(s.getBytes(StandardCharsets.UTF_16BE), StandardCharsets.UTF_16BE);
            }
        }

        @Override
        @NotNull
        public String decode(byte[] bytes) {
            // The leading BOM decides the charset and is stripped before decoding: 2 bytes for
            // UTF-16BE, 3 for UTF-8. Bytes without a BOM are read as PDFDocEncoding.
            final Charset charset = detectCharset(bytes);
            if (StandardCharsets.UTF_16BE.equals(charset)) {
                return new String(
                    Arrays.copyOfRange(bytes, 2, bytes.length), StandardCharsets.UTF_16BE
                );
            } else if (StandardCharsets.UTF_8.equals(charset)) {
                return new String(
                    Arrays.copyOfRange(bytes, 3, bytes.length), StandardCharsets.UTF_8
                );
            } else {
                return new String(bytes, new PdfCharset());
            }
        }
    },

    /**
     A string that is only using ASCII encoded characters while serialization.
     */
    ASCII {
        @Override
        final byte[] encode(@NotNull String s) {
            return s.getBytes(StandardCharsets.US_ASCII);
        }

        @Override
        @NotNull
        public String decode(byte[] bytes) {
            return new String(bytes, StandardCharsets.US_ASCII);
        }
    },
    /** bytes - the characters of the string will be UTF-8 encoded */
    BYTE {
        @Override
        final byte[] encode(@NotNull String s) {
            return s.getBytes(StandardCharsets.UTF_8);
        }

        @Override
        @NotNull
        public String decode(byte[] bytes) {
            // Gives the hex text of the bytes, not their UTF-8 reading, so decode(encode(s)) does
            // not return s.
            return HexUtil.toHex(bytes);
        }
    };

    abstract byte[] encode(@NotNull String s);

    /* returns the Java representation - a string - of the given bytes */
    @NotNull
    public abstract String decode(byte[] bytes);

    /**
     * Only UTF-8, UTF-16BE and PdfCharset are accepted; any other charset throws. Data already
     * starting with the matching BOM is returned unchanged, so the BOM is never doubled.
     */
    private static byte[] addBomIfMissing(byte[] data, @NotNull Charset charset) {
        if (
            !charset.equals(StandardCharsets.UTF_8) &&
            !charset.equals(StandardCharsets.UTF_16BE) &&
            !charset.equals(new PdfCharset())
        ) {
            throw new IllegalArgumentException("Invalid charset for literal string while checking for BOM: " + charset);
        }
        if (detectCharset(data).equals(charset)) {
            return data;
        }
        if (StandardCharsets.UTF_16BE.equals(charset)) {
            return ByteArrays.concat(ByteOrderMarks.UTF16_BE_BOM, data);
        }
        // Every accepted charset other than UTF-16BE gets the UTF-8 BOM.
        return ByteArrays.concat(ByteOrderMarks.UTF8_BOM, data);
    }

    /**
     * The length guards keep short arrays, including empty ones, out of the region compare. Such
     * arrays, and any data without a BOM, count as PDFDocEncoding.
     */
    @NotNull
    private static Charset detectCharset(byte[] data) {
        if (data.length >= 2 && ByteArrays.regionEquals(ByteOrderMarks.UTF16_BE_BOM, 0,2, data, 0,2)) {
            return StandardCharsets.UTF_16BE;
        }
        if (data.length >= 3 && ByteArrays.regionEquals(ByteOrderMarks.UTF8_BOM, 0,3, data, 0,3)) {
            return StandardCharsets.UTF_8;
        }
        return new PdfCharset();
    }

    /**
     * The check is per UTF-16 unit, so a surrogate pair is tested as two separate chars. An empty
     * string counts as encodable.
     */
    private static boolean allCharsPdfDocEncodable(@NotNull String value) {
        Objects.requireNonNull(value, "String value can not be null to check whether string is PDFDocEncoding compatible");
        for (char c : value.toCharArray()) {
            if (!PdfCharset.isEncodable(c)) {
                return false;
            }
        }
        return true;
    }

    static boolean isPdfDocEncodable(String value) {
        return allCharsPdfDocEncodable(value);
    }
}
