/*
 * Implements PDFDocEncoding as a java.nio Charset, so text can go through String.getBytes and new
 * String. Both directions map one byte to one char through toChar and toByte. These consult HIGH
 * and LOW for the two remapped ranges and pass every other value below 256 through unchanged. The
 * encoder reports a character without a byte as unmappable, so String.getBytes writes the '?'
 * replacement for it.
 */
package welroren.secsignerext;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;

/**
 * The PDFDocEncoding of PDF text strings: Latin-1 with its own characters at 0x18-0x1F and
 * 0x80-0xA0.
 */
public class PdfCharset extends Charset {

    /** Characters of the bytes 0x80 to 0xA0; 0x9F is undefined */
    private static final String HIGH = "\u2022\u2020\u2021\u2026\u2014\u2013\u0192\u2044\u2039\u203a\u2212\u2030\u201e\u201c\u201d\u2018"
            + "\u2019\u201a\u2122\ufb01\ufb02\u0141\u0152\u0160\u0178\u017d\u0131\u0142\u0153\u0161\u017e\ufffd\u20ac";
    /** Characters of the bytes 0x18 to 0x1F */
    private static final String LOW = "\u02d8\u02c7\u02c6\u02d9\u02dd\u02db\u02da\u02dc";

    public PdfCharset() {
        // The null alias set registers no alternative names; callers create the charset directly.
        super("PDFDocEncoding", null);
    }

    static char toChar(int b) {
        if (b >= 0x80 && b <= 0xa0)
            return HIGH.charAt(b - 0x80);
        if (b >= 0x18 && b <= 0x1f)
            return LOW.charAt(b - 0x18);
        return (char) b;
    }

    /**
     * @return the byte of the character, or -1 if PDFDocEncoding has none
     */
    static int toByte(char c) {
        int i = HIGH.indexOf(c);
        // The HIGH slot for 0x9F holds U+FFFD, so without this check encoding U+FFFD would yield
        // 0x9F, a byte that has no character.
        if (i >= 0 && c != '\ufffd')
            return 0x80 + i;
        i = LOW.indexOf(c);
        if (i >= 0)
            return 0x18 + i;
        // A char below 256 maps to itself only outside the remapped ranges; e.g. U+00E9 gives
        // 0xE9, while U+0080 gives -1 because byte 0x80 stands for another character.
        if (c < 256 && !(c >= 0x80 && c <= 0xa0) && !(c >= 0x18 && c <= 0x1f))
            return c;
        return -1;
    }

    public static boolean isEncodable(char c) {
        return toByte(c) >= 0;
    }

    @Override
    public boolean contains(Charset cs) {
        return cs instanceof PdfCharset;
    }

    @Override
    public CharsetDecoder newDecoder() {
        return new CharsetDecoder(this, 1, 1) {
            @Override
            protected CoderResult decodeLoop(ByteBuffer in, CharBuffer out) {
                while (in.hasRemaining()) {
                    if (!out.hasRemaining())
                        return CoderResult.OVERFLOW;
                    // Masking with 0xff turns the signed byte into 0 to 255 before the lookup;
                    // without it, bytes above 0x7F would be negative.
                    out.put(toChar(in.get() & 0xff));
                }
                return CoderResult.UNDERFLOW;
            }
        };
    }

    @Override
    public CharsetEncoder newEncoder() {
        return new CharsetEncoder(this, 1, 1, new byte[] {'?'}) {
            @Override
            protected CoderResult encodeLoop(CharBuffer in, ByteBuffer out) {
                while (in.hasRemaining()) {
                    if (!out.hasRemaining())
                        return CoderResult.OVERFLOW;
                    char c = in.get();
                    int b = toByte(c);
                    if (b < 0) {
                        // Stepping back leaves the unmappable char unconsumed, as the
                        // CharsetEncoder contract requires, so the caller can replace or report
                        // it.
                        in.position(in.position() - 1);
                        return CoderResult.unmappableForLength(1);
                    }
                    out.put((byte) b);
                }
                return CoderResult.UNDERFLOW;
            }
        };
    }
}
