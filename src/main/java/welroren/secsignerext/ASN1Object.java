package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.text.ParseException;
import java.util.HexFormat;

/**
 * Base of all ASN.1 values: DER encoding, lengths and a printable form.
 */
public abstract class ASN1Object {

    /** Writes the DER encoding (identifier, length, content) to the stream. */
    public abstract void encode(OutputStream out) throws IOException;

    /** Returns the DER encoding. */
    public byte[] getEncoded() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            encode(bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    /** Returns the length of the whole DER encoding. */
    public long getEncodedLength() {
        return getEncoded().length;
    }

    /** Returns the length of the content octets. */
    public long getContentLength() {
        return getContentBytes().length;
    }

    /** Returns the content octets, without identifier and length. */
    public byte[] getContentBytes() {
        byte[] der = getEncoded();
        int pos = headerLength(der);
        byte[] content = new byte[der.length - pos];
        System.arraycopy(der, pos, content, 0, content.length);
        return content;
    }

    /** Returns true for character string values. */
    public boolean isTextual() {
        return false;
    }

    /**
     * Returns a readable form.
     *
     * @param indent indentation of this value's lines
     * @param first true if the first line is indented as well
     */
    public String toDisplayString(String indent, boolean first) throws ParseException {
        return (first ? indent : "") + getClass().getSimpleName() + " " + HexFormat.of().formatHex(getContentBytes());
    }

    @Override
    public String toString() {
        try {
            return toDisplayString("", false);
        } catch (ParseException e) {
            return getClass().getSimpleName();
        }
    }

    /** Writes one DER value: identifier octets with the given class/constructed bits, length and content. */
    static void writeTlv(OutputStream out, int identBits, int tagNo, byte[] content) throws IOException {
        if (tagNo < 31) {
            out.write(identBits | tagNo);
        } else {
            out.write(identBits | 0x1f);
            int shift = 28;
            while (shift > 0 && (tagNo >>> shift) == 0) {
                shift -= 7;
            }
            for (; shift > 0; shift -= 7) {
                out.write(0x80 | ((tagNo >>> shift) & 0x7f));
            }
            out.write(tagNo & 0x7f);
        }
        int len = content.length;
        if (len < 0x80) {
            out.write(len);
        } else {
            int n = (32 - Integer.numberOfLeadingZeros(len) + 7) / 8;
            out.write(0x80 | n);
            for (int i = n - 1; i >= 0; i--) {
                out.write(len >>> (8 * i));
            }
        }
        out.write(content);
    }

    /** Returns the number of identifier and length octets at the start of a DER value. */
    static int headerLength(byte[] der) {
        int pos = 1;
        if ((der[0] & 0x1f) == 0x1f) {
            while ((der[pos++] & 0x80) != 0) {
                // skip high tag number octets
            }
        }
        int len = der[pos++] & 0xff;
        return len < 0x80 ? pos : pos + (len & 0x7f);
    }
}
